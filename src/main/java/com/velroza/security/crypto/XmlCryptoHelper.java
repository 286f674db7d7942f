/*
 * Encrypts and decrypts whole XML documents using XML Encryption. encrypt makes a fresh SEED or
 * Triple-DES session key, wraps it with RSA v1.5 for the recipient's public key, and replaces the
 * root element with an EncryptedData element whose KeyInfo carries the wrapped key. decrypt takes
 * the first EncryptedData element, unwraps the session key with the given key-encryption key and
 * restores the content. The File and byte[] overloads only parse into a Document through parseXml
 * and delegate. A static initialiser sets up the library, the BouncyCastle provider and the
 * algorithm mappings in algoConfig, which add SEED-CBC.
 */
package com.velroza.security.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.PublicKey;
import java.security.Security;

import javax.crypto.KeyGenerator;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.utils.EncryptionConstants;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper class to Encrypt / Decrypt XML
 */

public class XmlCryptoHelper {

	/**
	 * encrypt compares encType only with ALGO_SEED, so this value and any other value except 2
	 * take the Triple-DES path.
	 */
	public static int ALGO_TRIPLEDES = 1;
	/**
	 * Passed as encType to encrypt to choose a SEED session key and the SEED-CBC content cipher;
	 * the comparison is by value.
	 */
	public static int ALGO_SEED = 2;
	/**
	 * This algorithm URI is handed to XMLCipher.getInstance for the SEED path. It must equal the
	 * URI of the SEED-CBC entry in algoConfig, which JCEMapper maps to SEED/CBC/PKCS5Padding with
	 * a 128-bit SEED key; if the two differ, the SEED path has no JCE mapping.
	 */
	public static final String SEED = "http://www.w3.org/2001/04/xmlenc#seed-cbc";
	// algorithm mappings for JCEMapper, including SEED-CBC
    private static String algoConfig = "<?xml version=\"1.0\"?>"+
            "<Configuration target=\"org.apache.xml.security\" "+
            "xmlns=\"http://www.xmlsecurity.org/NS/#configuration\">"+
            "<JCEAlgorithmMappings>"+
            "   <Algorithms>"+
            "\t\t\t\t\t\t\t\t\t\t\t\t\t\t"+
            "      <!-- MessageDigest Algorithms -->"+
            "                                                                                           <Algorithm URI=\"http://www.w3.org/2001/04/xmldsig-more#md5\""+
            "                                                                          Description=\"MD5 message digest from RFC 1321\""+
            "                                                                            AlgorithmClass=\"MessageDigest\""+
            "                                                                            RequirementLevel=\"NOT RECOMMENDED\""+
            "                                                                        SpecificationURL=\"http://www.ietf.org/internet-drafts/draft-eastlake-xmldsig-uri-02.txt\"                                  JCEName=\"MD5\"/>                                                                                                                                                                                                                            <Algorithm URI=\"http://www.w3.org/2001/04/xmlenc#ripemd160\""+
            "                                                                          Description=\"RIPEMD-160 message digest\""+
            "                                                                                   AlgorithmClass=\"MessageDigest\""+
            "                                                                                            RequirementLevel=\"OPTIONAL\""+
            "                                                                                               JCEName=\"RIPEMD160\"/>                                                                                                                                                                                                                      <Algorithm URI=\"http://www.w3.org/2000/09/xmldsig#sha1\""+
            "                                                                              Description=\"SHA-1 message digest\""+
            "                                                                                        AlgorithmClass=\"MessageDigest\""+
            "                                                                                            RequirementLevel=\"REQUIRED\""+
            "                                                                                               JCEName=\"SHA-1\"/>                                                                                                                                                                                                                          <Algorithm URI=\"http://www.w3.org/2001/04/xmlenc#sha256\""+
            "                                                                             Description=\"SHA-1 message digest with 256 bit\""+
            "                                                                           AlgorithmClass=\"MessageDigest\""+
            "                                                                                            RequirementLevel=\"RECOMMENDED\""+
            "                                                                                           JCEName=\"SHA-256\"/>                                                                                                                                                                                                                        <Algorithm URI=\"http://www.w3.org/2001/04/xmldsig-more#sha384\""+
            "                                                                       Description=\"SHA message digest with 384 bit\""+
            "                                                                             AlgorithmClass=\"MessageDigest\""+
            "                                                                                            RequirementLevel=\"OPTIONAL\""+
            "                                                                        SpecificationURL=\"http://www.ietf.org/internet-drafts/draft-eastlake-xmldsig-uri-02.txt\"                                  JCEName=\"SHA-384\"/>                                                                                                                                                                                                                        <Algorithm URI=\"http://www.w3.org/2001/04/xmlenc#sha512\""+
            "                                                                             Description=\"SHA-1 message digest with 512 bit\""+
            "                                                                           AlgorithmClass=\"MessageDigest\""+
            "                                                                                            RequirementLevel=\"OPTIONAL\""+
            "                                                                                           JCEName=\"SHA-512\"/>                                                                                                                                                                                                                        <!-- Signature Algorithms -->                                                                                               <Algorithm URI=\"http://www.w3.org/2000/09/xmldsig#dsa-sha1\""+
            "                                                                          Description=\"Digital Signature Algorithm with SHA-1 message digest\""+
            "                                                        AlgorithmClass=\"Signature\""+
            "                                                                                            RequirementLevel=\"REQUIRED\""+
            "                                                                                           JCEName=\"SHA1withDSA\"/>                                                                                                                                                                                                                    <Algorithm URI=\"http://www.w3.org/2001/04/xmldsig-more#rsa-md5\""+
            "                                                                         Description=\"RSA Signature with MD5 message digest\""+
            "                                                                       AlgorithmClass=\"Signature\""+
            "                                                                                            RequirementLevel=\"NOT RECOMMENDED\""+
            "                                                                        SpecificationURL=\"http://www.ietf.org/internet-drafts/draft-eastlake-xmldsig-uri-02.txt\"                                  JCEName=\"MD5withRSA\"/>                                                                                                                                                                                                                     <Algorithm URI=\"http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160\""+
            "                                                                Description=\"RSA Signature with RIPEMD-160 message digest\""+
            "                                                                AlgorithmClass=\"Signature\""+
            "                                                                                            RequirementLevel=\"OPTIONAL\""+
            "                                                                        SpecificationURL=\"http://www.ietf.org/internet-drafts/draft-eastlake-xmldsig-uri-02.txt\"                                  JCEName=\"RIPEMD160withRSA\"/>                                                                                                                                                                                                               <Algorithm URI=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\""+
            "                                                                          Description=\"RSA Signature with SHA-1 message digest\""+
            "                                                                     AlgorithmClass=\"Signature\""+
            "                                                                                            RequirementLevel=\"RECOMMENDED\""+
            "                                                                                           JCEName=\"SHA1withRSA\"/>                                                                                                                                                                                                                    <Algorithm URI=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\""+
            "                                                                   Description=\"RSA Signature with SHA-256 message digest\""+
            "                                                                   AlgorithmClass=\"Signature\""+
            "                                                                                            RequirementLevel=\"OPTIONAL\""+
            "                                                            SpecificationURL=\"http://www.ietf.org/internet-drafts/draft-eastlake-xmldsig-uri-02.txt\"                                  JCEName=\"SHA256withRSA\"/>                                                                                                                                                                                                                  <Algorithm URI=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha384\""+
            "                                                                   Description=\"RSA Signature with SHA-384 message digest\""+
            "                                                                   AlgorithmClass=\"Signature\""+
            "                                                                                            RequirementLevel=\"OPTIONAL\""+
            "                                                                                SpecificationURL=\"http://www.ietf.org/internet-drafts/draft-eastlake-xmldsig-uri-02.txt\"                                  JCEName=\"SHA384withRSA\"/>                                                                                                                                                                                                                  <Algorithm URI=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512\""+
            "                                                                   Description=\"RSA Signature with SHA-512 message digest\""+
            "                                                                   AlgorithmClass=\"Signature\""+
            "                                                                                            RequirementLevel=\"OPTIONAL\""+
            "                                                            SpecificationURL=\"http://www.ietf.org/internet-drafts/draft-eastlake-xmldsig-uri-02.txt\"                                  JCEName=\"SHA512withRSA\"/>                                                                                                                                                                                                                  <Algorithm URI=\"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1\""+
            "                                                                   Description=\"ECDSA Signature with SHA-1 message digest\""+
            "                                                                   AlgorithmClass=\"Signature\""+
            "                                                    RequirementLevel=\"OPTIONAL\""+
            "                                                                                SpecificationURL=\"http://www.ietf.org/internet-drafts/draft-eastlake-xmldsig-uri-02.txt\"                                  JCEName=\"ECDSAwithSHA1\"/>                                                                                                                                                                                                                  <!-- MAC Algorithms -->                                                                                                     <Algorithm URI=\"http://www.w3.org/2001/04/xmldsig-more#hmac-md5\""+
            "                                                                     Description=\"Message Authentication code using MD5\""+
            "                                                                       AlgorithmClass=\"Mac\""+
            "                                                                                            RequirementLevel=\"NOT RECOMMENDED\""+
            "                                                        SpecificationURL=\"http://www.ietf.org/internet-drafts/draft-eastlake-xmldsig-uri-02.txt\"                                  JCEName=\"HmacMD5\"/>                                                                                                                                                                                                                        <Algorithm URI=\"http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160\""+
            "                                                               Description=\"Message Authentication code using RIPEMD-160\""+
            "                                                                AlgorithmClass=\"Mac\""+
            "                                                                                            RequirementLevel=\"OPTIONAL\""+
            "                                                               SpecificationURL=\"http://www.ietf.org/internet-drafts/draft-eastlake-xmldsig-uri-02.txt\"                                  JCEName=\"HMACRIPEMD160\"/>                                                                                                                                                                                                                  <Algorithm URI=\"http://www.w3.org/2000/09/xmldsig#hmac-sha1\""+
            "                                                                         Description=\"Message Authentication code using SHA1\""+
            "                                                                      AlgorithmClass=\"Mac\""+
            "                                                                                            RequirementLevel=\"REQUIRED\""+
            "                                                                                           JCEName=\"HmacSHA1\"/>                                                                                                                                                                                                                       <Algorithm URI=\"http://www.w3.org/2001/04/xmldsig-more#hmac-sha256\""+
            "                                                                  Description=\"Message Authentication code using SHA-256\""+
            "                                                                   AlgorithmClass=\"Mac\""+
            "                                                                                            RequirementLevel=\"OPTIONAL\""+
            "                                                              SpecificationURL=\"http://www.ietf.org/internet-drafts/draft-eastlake-xmldsig-uri-02.txt\"                                  JCEName=\"HmacSHA256\"/>                                                                                                                                                                                                                     <Algorithm URI=\"http://www.w3.org/2001/04/xmldsig-more#hmac-sha384\""+
            "                                                                  Description=\"Message Authentication code using SHA-384\""+
            "                                                                   AlgorithmClass=\"Mac\""+
            "                                                                                            RequirementLevel=\"OPTIONAL\""+
            "                                                              SpecificationURL=\"http://www.ietf.org/internet-drafts/draft-eastlake-xmldsig-uri-02.txt\"                                  JCEName=\"HmacSHA384\"/>                                                                                                                                                                                                                     <Algorithm URI=\"http://www.w3.org/2001/04/xmldsig-more#hmac-sha512\""+
            "                                                                  Description=\"Message Authentication code using SHA-512\""+
            "                                                                   AlgorithmClass=\"Mac\""+
            "                                                                                            RequirementLevel=\"OPTIONAL\""+
            "                                                             SpecificationURL=\"http://www.ietf.org/internet-drafts/draft-eastlake-xmldsig-uri-02.txt\"                                  JCEName=\"HmacSHA512\"/>                                                                                                                                                                                                                     <!-- Block encryption Algorithms -->                                                                                        <Algorithm URI=\"http://www.w3.org/2001/04/xmlenc#tripledes-cbc\""+
            "                                                                     Description=\"Block encryption using Triple-DES\""+
            "                                                                   AlgorithmClass=\"BlockEncryption\""+
            "                                                                                     RequirementLevel=\"REQUIRED\""+
            "                                                                                 KeyLength=\"192\""+
            "                                                                                   RequiredKey=\"DESede\""+
            "                                                                                     JCEName=\"DESede/CBC/ISO10126Padding\"/>                                                                                                                                                                                                     <Algorithm URI=\"http://www.w3.org/2001/04/xmlenc#aes128-cbc\""+
            "                                                                      Description=\"Block encryption using AES with a key length of 128 bit\""+
            "                                                             AlgorithmClass=\"BlockEncryption\""+
            "                                                                                     RequirementLevel=\"REQUIRED\""+
            "                                                                                 KeyLength=\"128\""+
            "                                                                                     RequiredKey=\"AES\""+
            "                                                                                   JCEName=\"AES/CBC/ISO10126Padding\"/>                                                                                                                                                                                                        <Algorithm URI=\"http://www.w3.org/2001/04/xmlenc#aes192-cbc\""+
            "                                                                      Description=\"Block encryption using AES with a key length of 192 bit\""+
            "                                                             AlgorithmClass=\"BlockEncryption\""+
            "                                                                                     RequirementLevel=\"OPTIONAL\""+
            "                                                                                 KeyLength=\"192\""+
            "                                                                                     RequiredKey=\"AES\""+
            "                                                                                   JCEName=\"AES/CBC/ISO10126Padding\"/>                                                                                                                                                                                                        <Algorithm URI=\"http://www.w3.org/2001/04/xmlenc#aes256-cbc\""+
            "                                                                      Description=\"Block encryption using AES with a key length of 256 bit\""+
            "                                                             AlgorithmClass=\"BlockEncryption\""+
            "                                                                                     RequirementLevel=\"REQUIRED\""+
            "                                                                                 KeyLength=\"256\""+
            "                                                                                     RequiredKey=\"AES\""+
            "                                                                                   JCEName=\"AES/CBC/ISO10126Padding\"/>                                                                                                                                                                                                        <Algorithm URI=\"http://www.w3.org/2001/04/xmlenc#rsa-1_5\""+
            "                                                                         Description=\"Key Transport RSA-v1.5\""+
            "                                                                                   AlgorithmClass=\"KeyTransport\""+
            "                                                                                          RequirementLevel=\"REQUIRED\""+
            "                                                                                            RequiredKey=\"RSA\""+
            "                                                                                              JCEName=\"RSA/ECB/PKCS1Padding\"/>                                                                                                                                                                                                           <Algorithm URI=\"http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p\""+
            "                                                                  Description=\"Key Transport RSA-OAEP\""+
            "                                                                                   AlgorithmClass=\"KeyTransport\""+
            "                                                                                          RequirementLevel=\"REQUIRED\""+
            "                                                                                            RequiredKey=\"RSA\""+
            "                                                                                              JCEName=\"RSA/ECB/OAEPWithSHA1AndMGF1Padding\"/>                                                                                                                                                                                             <Algorithm URI=\"http://www.w3.org/2001/04/xmlenc#dh\""+
            "                                                                              Description=\"Key Agreement Diffie-Hellman\""+
            "                                                                             AlgorithmClass=\"KeyAgreement\""+
            "                                                                                          RequirementLevel=\"OPTIONAL\"/>                                                                                                                                                                                                              <Algorithm URI=\"http://www.w3.org/2001/04/xmlenc#kw-tripledes\""+
            "                                                                    Description=\"Symmetric Key Wrap using Triple DES\""+
            "                                                                      AlgorithmClass=\"SymmetricKeyWrap\""+
            "                                                                                     RequirementLevel=\"REQUIRED\""+
            "                                                                                 KeyLength=\"192\""+
            "                                                                                   RequiredKey=\"DESede\""+
            "                                                                                         JCEName=\"DESedeWrap\"/>                                                                                                                                                                                                                     <Algorithm URI=\"http://www.w3.org/2001/04/xmlenc#kw-aes128\""+
            "                                                                         Description=\"Symmetric Key Wrap using AES with a key length of 128 bit\""+
            "                                                                 AlgorithmClass=\"SymmetricKeyWrap\""+
            "                                                                                     RequirementLevel=\"REQUIRED\""+
            "                                                                                 KeyLength=\"128\""+
            "                                                                                     RequiredKey=\"AES\""+
            "                                                                                   JCEName=\"AESWrap\"/>                                                                                                                                                                                                                        <Algorithm URI=\"http://www.w3.org/2001/04/xmlenc#kw-aes192\""+
            "                                                                         Description=\"Symmetric Key Wrap using AES with a key length of 192 bit\""+
            "                                                                 AlgorithmClass=\"SymmetricKeyWrap\""+
            "                                                                                     RequirementLevel=\"OPTIONAL\""+
            "                                                                                 KeyLength=\"192\""+
            "                                                                                     RequiredKey=\"AES\""+
            "                                                                                   JCEName=\"AESWrap\"/>                                                                                                                                                                                                                        <Algorithm URI=\"http://www.w3.org/2001/04/xmlenc#kw-aes256\""+
            "                                                                         Description=\"Symmetric Key Wrap using AES with a key length of 256 bit\""+
            "                                                                 AlgorithmClass=\"SymmetricKeyWrap\""+
            "                                                                                     RequirementLevel=\"REQUIRED\""+
            "                                                                                 KeyLength=\"256\""+
            "                                                                                     RequiredKey=\"AES\""+
            "                                                                                   JCEName=\"AESWrap\"/>"+
            "                                            <Algorithm URI=\"http://www.w3.org/2001/04/xmlenc#seed-cbc\""+
            "                                                                         Description=\"Block encryption using SEED-CBC\""+
            "                                                 AlgorithmClass=\"BlockEncryption\""+
            "                                                                                        RequirementLevel=\"OPTIONAL\""+
            "                                                                                 KeyLength=\"128\""+
            "                                                                                     RequiredKey=\"SEED\""+
            "                                                                                   JCEName=\"SEED/CBC/PKCS5Padding\"/>                                                                                                                                                                                                                    </Algorithms>"+
            "                                                                                                </JCEAlgorithmMappings></Configuration>";

	static{
		// The static block runs once, when the class is first initialised and before any instance
		// method can run. Every call therefore finds the library initialised, BC registered and
		// the custom mappings loaded. Init.init comes first so the library is set up before
		// JCEMapper.init reads the configuration below.
		Init.init();

		// BouncyCastle is added only when no provider named BC is present, so a registration made
		// elsewhere is kept and no second instance is appended. encrypt names BC for its key
		// generators, and SEED is not offered by the standard JDK providers.
		if (Security.getProvider("BC") == null ) {
			Security.addProvider(new BouncyCastleProvider() );
		}
		
		// A failure to load the mappings is printed and swallowed, so the class still loads. The
		// problem then shows up later, when an XMLCipher is created or used with an algorithm that
		// has no mapping, rather than at startup.
		try{
			// loadConfig parses the algoConfig text into its Configuration root element, which is
			// the form JCEMapper.init reads.
			JCEMapper.init(loadConfig());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The file is only read, never written; parseXml closes the stream it opens, and the parsed
	 * tree is what gets encrypted and returned.
	 */
	public Document encrypt( File xmlDoc, PublicKey pkey, int encType) throws Exception {
		Document document = parseXml( new FileInputStream( xmlDoc ) );
		return encrypt(document, pkey, encType);
	}
	/**
	 * The byte array is parsed as a complete XML document; the array itself is left unchanged, and
	 * the new Document tree is what gets encrypted.
	 */
	public Document encrypt( byte[] xmlDoc, PublicKey pkey, int encType) throws Exception {
		Document document =  parseXml( new ByteArrayInputStream( xmlDoc ));
		return encrypt(document, pkey, encType);
	}
	/**
	 * Encrypts XML document with tripledes-cbc or seed-cbc and encrypts the actual key with
	 * given public key.
	 *
	 * @param xmlDoc       XML document to encrypt - must not be null
	 * @param pkey         Public key of the recepient to be used to encrypt the key
	 * @param encType      ALGO_SEED for seed-cbc, anything else for tripledes-cbc
	 * @return             Encrypted XML document as a Document object
	 * @throws             Exception when encryption fails
	 *
	 * @see org.apache.xml.security.encryption.XMLCipher
	 * @see java.security.PublicKey
	 * @see org.w3c.dom.Document
	 */
	//method to encrypt XML
	public Document encrypt( Document xmlDoc, PublicKey pkey, int encType) throws Exception {
		//get the key to encrypt

		KeyGenerator keyGen = null;
	    Document doc = null;
		try{
			// encType 2 (ALGO_SEED) gives a SEED key from BC; 1, 0 or any other value gives a
			// DESede key. The same test is repeated below to pick the matching content cipher.
			if ( encType == ALGO_SEED)
				keyGen = KeyGenerator.getInstance("SEED", "BC");
			else
				keyGen = KeyGenerator.getInstance("DESede", "BC");
	    	// A new random session key is made on every call. It leaves this method only in
	    	// wrapped form inside the EncryptedKey.
	    	Key encKey = keyGen.generateKey();

	    	//create encryptedKey and set keyCipher with recipient's public key for encoding
	    	XMLCipher keyCipher = XMLCipher.getInstance(XMLCipher.RSA_v1dot5);
	    	// RSA v1.5 key transport wraps the session key with the recipient's public key; in
	    	// algoConfig its URI maps to RSA/ECB/PKCS1Padding. Only the holder of the matching
	    	// private key can unwrap it in decrypt.
	    	keyCipher.init(XMLCipher.WRAP_MODE, pkey);
	    	// The EncryptedKey is built in xmlDoc, the same document that is encrypted below, so
	    	// it can be placed in that document's KeyInfo.
	    	EncryptedKey encryptedKey = keyCipher.encryptKey(xmlDoc, encKey);

		    //create XMLCipher and set cipher to encrypt any data - given xml document
	    	XMLCipher xcipher = null;
		    // This must stay in step with the key generator choice above: the cipher is
		    // initialised with encKey, so a SEED key needs the SEED cipher and a DESede key needs
		    // Triple-DES.
		    if ( encType == ALGO_SEED)
		    	xcipher = XMLCipher.getInstance(SEED);
		    else
		    	xcipher = XMLCipher.getInstance(XMLCipher.TRIPLEDES);

		    // The data is encrypted with the same session key that was wrapped above, which is the
		    // key the recipient recovers from the EncryptedKey.
		    xcipher.init(XMLCipher.ENCRYPT_MODE, encKey);

			// doFinal serialises this EncryptedData object, so its KeyInfo must be set before
			// doFinal runs. Without it, the output would carry no wrapped key, and decrypt, which
			// is given only the key-encryption key, would have no session key to recover.
			EncryptedData encryptedData = xcipher.getEncryptedData();
			// set key info to encoding key
			KeyInfo keyInfo = new KeyInfo(xmlDoc);
			// Putting the EncryptedKey inside KeyInfo means the wrapped key travels within the
			// EncryptedData element rather than as a separate element.
			keyInfo.add(encryptedKey);
			encryptedData.setKeyInfo(keyInfo);
		    //perform actual encryption
			doc = xcipher.doFinal(xmlDoc, xmlDoc.getDocumentElement());
		}catch(Exception ex){
			// The exception is rethrown unchanged, so callers see the original type from key
			// generation, key wrapping or encryption; nothing is handled here.
			throw ex;
		}
		// The root element itself was passed to doFinal, so the whole element, tags included, is
		// encrypted and replaced by the EncryptedData element, and that is what the returned
		// document holds.
		return doc;
	}
	/**
	 * Decrypts XML document
	 *
	 * @param encryptedXml   Encrypted XML document as a File object
	 * @param key            Private key to decode the key
	 * @return               Decrypted XML document as a Document object
	 * @throws               Exception if decryption failed
	 *
	 * @see org.apache.xml.security.encryption.XMLCipher
	 * @see org.w3c.dom.Document
	 * @see java.io.File
	 */
	//method to decrypt EncryptedData
	public Document decrypt(File encryptedXml, Key key) throws Exception {
			// parseXml closes the stream opened here, whether or not parsing succeeds, before the
			// Document is handed to decrypt(Document, Key).
			Document doc = parseXml( new FileInputStream( encryptedXml ) );
			return decrypt(doc, key);
	}
		/**
		 * Decrypts XML document
		 *
		 * @param encryptedXml   Encrypted XML document as an array of bytes
		 * @param key            Private key to decode the key
		 * @return               Decrypted XML document as a Document object
		 * @throws               Exception if decryption failed
		 *
		 * @see org.apache.xml.security.encryption.XMLCipher
		 * @see org.w3c.dom.Document
		 */
		public Document decrypt(byte[] encryptedXml, Key key) throws Exception {
			// The bytes must form a complete XML document; the parsed tree goes to
			// decrypt(Document, Key).
			Document doc = parseXml( new ByteArrayInputStream( encryptedXml ) );

			return decrypt(doc, key );

		}
	/**
	 * Decrypts XML document
	 *
	 * @param encryptedXml   Encrypted XML document as a Document object
	 * @param key            Private key to decode the key
	 * @return               Decrypted XML document as a Document object
	 * @throws               Exception if decryption failed
	 *
	 * @see org.apache.xml.security.encryption.XMLCipher
	 * @see org.w3c.dom.Document
	 */
	public Document decrypt(Document encryptedXml, Key key) throws Exception{

		// getElementsByTagNameNS searches the whole tree in document order, and item(0) takes the
		// first match. Only one EncryptedData element is decrypted per call, and any further ones
		// stay encrypted. For output of encrypt, this is the element that replaced the root.
		Element encryptedDataElement =
			(Element) encryptedXml.getElementsByTagNameNS(EncryptionConstants.EncryptionSpecNS, EncryptionConstants._TAG_ENCRYPTEDDATA).item(0);
		Document decryptedXml = null;
		//create XMLCipher
		XMLCipher xcipher = XMLCipher.getInstance();
		// No data key is supplied, because the session key is not known until the wrapped key in
		// the element's KeyInfo has been unwrapped.
		xcipher.init(XMLCipher.DECRYPT_MODE, null);
		// The key-encryption key unwraps the EncryptedKey to recover the session key. It must be
		// the private key matching the public key given to encrypt, even though the parameter
		// accepts any Key.
		xcipher.setKEK(key);
		//doFinal
		decryptedXml = xcipher.doFinal(encryptedXml, encryptedDataElement);

		// doFinal puts the decrypted content in place of the EncryptedData element; for output of
		// encrypt, that content is the original root element.
		return decryptedXml;
	}


	/**
	 * Parses algoConfig with the same parser settings used for user input. getBytes uses the
	 * platform default charset, which leaves this plain ASCII text unchanged.
	 */
	private static Element loadConfig() throws Exception {
		try{
			return parseXml( new ByteArrayInputStream( algoConfig.getBytes() )).getDocumentElement();
		}catch(Exception ex){
			// The exception is rethrown as it is; the static initialiser, which is this method's
			// only caller, prints it and continues.
			throw ex;
		}
	}

	/**
	 * Shared by every parsing overload and by loadConfig, so any change to the parser settings
	 * here affects both user documents and the mapping configuration.
	 */
	private static Document parseXml(InputStream is) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required: decrypt finds EncryptedData with
		// getElementsByTagNameNS, and the configuration and encryption elements are recognised by
		// namespace. With it off, the nodes carry no namespace and those lookups would find
		// nothing.
		factory.setNamespaceAware(true);
		// There is no DTD or schema validation; input is only checked for well-formedness.
		factory.setValidating(false);
		// no external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// setFeature throws ParserConfigurationException when the parser does not recognise a
		// feature name. This one is specific to Xerces-based parsers such as the JDK default, so a
		// parser that rejects it makes every parse fail, including the static configuration load.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// A new factory and builder are made on every call, so no parser state is shared between
		// calls or threads.
		DocumentBuilder builder = factory.newDocumentBuilder();
		try{
			return builder.parse(is);
		}finally{
			// The stream is closed after parsing, whether parsing succeeds or throws, so callers
			// that open a FileInputStream hand it over here and do not close it themselves.
			is.close();
		}
	}

}
