/*
 * Loads certificates and private keys from DER files, encrypted PKCS#8 files, JKS stores and
 * PKCS12 stores, and can create a JKS store holding a new RSA key with a self-signed certificate.
 * The static block registers the Bouncy Castle provider as "BC", which the SEED cipher, RSA
 * generator, certificate factory and PKCS12 store all request by name. Encrypted PKCS#8 keys are
 * decrypted with a SEED key and IV derived from the password, and the plain bytes go to
 * PrivateKeyStructure to build the key. The store generator and the JKS readers share the default
 * alias MyCert and use one password for both the store and its key entry.
 */
package com.velroza.security.pkcs;

import com.velroza.security.util.CertTargetInfo;

import de.rtner.security.auth.spi.PBKDF2Engine;
import de.rtner.security.auth.spi.PBKDF2Parameters;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertParser;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class KeyLoader
{
    static
    {
		// Adds the provider only when none named BC is registered, so it is never registered
		// twice.
		if (Security.getProvider("BC") == null)
    		Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Reads the first certificate from a DER file and closes the stream even if parsing fails; a
     * file holding no certificate reads as null and is reported as a FileNotFoundException.
     */
    public X509Certificate getCertFromDer(String certfile) throws Exception
    {
        X509CertParser certParser = new X509CertParser();

        InputStream stream = new FileInputStream(certfile);
        X509Certificate encCert;
        try {
            certParser.engineInit(stream);
            encCert = (X509Certificate)certParser.engineRead();
        } finally {
            stream.close();
        }

        if (encCert == null) {
            throw new FileNotFoundException("FileNotFoundException : "+certfile);
        }
        return encCert;
    }

    /**
     * This method closes the caller's stream after reading, so the caller must not reuse it.
     */
    public X509Certificate getCertFromDer(InputStream is) throws Exception
    {
        X509CertParser certParser = new X509CertParser();

        certParser.engineInit(is);
        X509Certificate encCert = (X509Certificate)certParser.engineRead();
        is.close();

        if (encCert == null) {
            throw new FileNotFoundException("failt to load certificate ");
        }
        return encCert;
    }

    /**
     * Decrypts a password-protected EncryptedPrivateKeyInfo file and returns the RSA private key
     * inside it. The algorithm identifier decides how the 16-byte SEED key and the 16-byte IV are
     * derived, and every branch then uses the same SEED/CBC decryption.
     */
    public PrivateKey getPrivateKeyFromPKCS8(String prifile, String passwd)
    throws Exception
    {
        ASN1InputStream asnparser = new ASN1InputStream(new FileInputStream(prifile));
        DERSequence bseq;
        try {
            bseq = (DERSequence)asnparser.readObject();
        } finally {
            asnparser.close();
        }

        // read encrypted info from given file
        EncryptedPrivateKeyInfo pInfo = new EncryptedPrivateKeyInfo(bseq);

        // get data
        AlgorithmIdentifier algo = pInfo.getEncryptionAlgorithm();
        String algoId = algo.getObjectId().toString();

        byte[] iv = null;
        byte[] keyData = null;
        if (algoId.equals("1.2.410.200004.1.15") || algoId.equals("1.2.410.200004.1.4")) {
            // SEED PBE Data 구성
            DERSequence dseq = (DERSequence)algo.getParameters();
            // getOctets returns the DER encoding of the first parameter, tag and length included.
            // Offset 2 therefore skips a one-byte tag and a one-byte length and takes the 8 salt
            // bytes that follow.
            DEROctetString doct = new DEROctetString(dseq.getObjectAt(0));
            byte[] tmp4Bytes = doct.getOctets();	// contains salt value
            byte[] salt = new byte [8];
            System.arraycopy(tmp4Bytes, 2, salt, 0, 8);
            int iterationCount = ((DERInteger)dseq.getObjectAt(1)).getValue().intValue();

            // pbkdf1 yields 20 bytes. The first 16 become the SEED key, and for the other
            // identifier below, bytes 16 to 19 feed the IV.
            byte[] dk = pbkdf1(passwd, salt, iterationCount);

            keyData = new byte[16];
            System.arraycopy(dk, 0, keyData, 0, 16);

            // This identifier uses a fixed 16-byte ASCII IV. The other one hashes dk[16..19] with
            // SHA-1 and keeps the first 16 of the 20 digest bytes.
            if (algoId.equals("1.2.410.200004.1.4")) {
                iv = ("0123456789012345").getBytes();
            } else {
                tmp4Bytes = new byte[4];
                System.arraycopy(dk, 16, tmp4Bytes, 0, 4);

                byte[] div = getHash(tmp4Bytes);
                iv = new byte[16];
                System.arraycopy(div, 0, iv, 0, 16);
            }
        } else if (algoId.equals("1.2.840.113549.1.5.13")) {
            // Type 2 PKCS#5 Data 구성
            PBES2Parameters pbes2al = new PBES2Parameters((DERSequence)algo.getParameters());
            AlgorithmIdentifier keyalgo = pbes2al.getKeyDerivationFunc();
            // The encryption-scheme parameter is an OCTET STRING used as the IV exactly as stored,
            // so it must be 16 bytes, the SEED block size.
            DEROctetString dero =(DEROctetString)pbes2al.getEncryptionScheme().getObject();
            iv = dero.getOctets();
            PBKDF2Params keyseq = (PBKDF2Params)keyalgo.getParameters();
            byte[] salt = keyseq.getSalt();
            int iterationCount = keyseq.getIterationCount().intValue();

            // Runs PBKDF2 with HMAC-SHA1 over the password encoded as ISO-8859-1, using the salt
            // and iteration count read from the file; only the first 16 derived bytes are kept.
            PBKDF2Parameters p = new PBKDF2Parameters("HmacSHA1", "ISO-8859-1", salt, iterationCount);
            PBKDF2Engine e = new PBKDF2Engine(p);
            byte[] dk = e.deriveKey(passwd);

            keyData = new byte[16];
            System.arraycopy(dk, 0, keyData, 0, 16);
        }

        // create cipher
        Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "BC");
        Key key = new SecretKeySpec(keyData, "SEED");

        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] output = cipher.doFinal(pInfo.getEncryptedData());

        // The decrypted bytes are a plain PKCS#8 PrivateKeyInfo, which PrivateKeyStructure parses
        // into the key.
        PrivateKeyStructure pks = new PrivateKeyStructure();
        pks.loadKey(output);

        PrivateKey pk = pks.getPrivateKey();
  
        if (pk == null)    
            throw new Exception("Encryption KeyFile DecryptByBase64 Failed : "+prifile);
        return pk;
    }

    /**
     * Hashes the password's default-charset bytes followed by the salt with SHA-1, then rehashes
     * the 20-byte result iterationCount - 1 more times. An iterationCount of 1 or less skips the
     * loop and returns the first digest.
     */
    public byte[] pbkdf1(String password, byte[] salt, int iterationCount)
    throws NoSuchAlgorithmException
    {
        byte[] dk = new byte[20];
        MessageDigest md = MessageDigest.getInstance("SHA1");

        md.update(password.getBytes());
        md.update(salt);

        dk = md.digest();

        for (int i = 1; i < iterationCount; i++) {
            dk = md.digest(dk);
        }

        return dk;
    }

    /**
     * Returns the 20-byte SHA-1 digest of input and rethrows NoSuchAlgorithmException unchanged.
     */
    public byte[] getHash(byte[] input) throws Exception
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            return md.digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw e;
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. null gives null, and an
     * empty array gives an empty string.
     */
    public static String toHexString(byte[] bytes)
    {
        if(bytes == null) return null;

        StringBuffer result = new StringBuffer();

        int nsize = bytes.length;

        for(int i=0;i< nsize;i++) {
            byte b = bytes[i];
            // Masking with 0xF0 before the shift drops the sign bits the byte gains when widened
            // to int. For byte 0xA3 (value -93), (b & 0xF0) >> 4 is 10, printed as a, and b & 0x0F
            // is 3, giving a3.
            result.append(Integer.toString((b & 0xF0) >> 4, 16));
            result.append(Integer.toString((b & 0x0F) , 16));
        }
        return result.toString();
    }

    /**
     * Generates an RSA key pair, builds a self-signed certificate from info, and writes the key
     * with a one-certificate chain to a new JKS file under alias MyCert. Any exception, such as a
     * non-numeric keysize or an unwritable path, is printed and returned as false instead of
     * thrown.
     */
    public boolean generateKeyStore(String storefile, String keysize, String passwd, CertTargetInfo info) throws Exception
    {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "BC");
            // A null keysize keeps the 2048-bit default; any other value must parse as an int.
            int keylen = 2048;
            if (keysize != null) {
                keylen = Integer.parseInt(keysize);
            }
            gen.initialize(keylen, new SecureRandom());
            KeyPair pair = gen.generateKeyPair();
    
            RSAPrivateKey privKey = (RSAPrivateKey)pair.getPrivate();
            RSAPublicKey pubKey = (RSAPublicKey)pair.getPublic();
    
            Hashtable attrs = new Hashtable();
    
            attrs.put(X509Principal.CN, info.getCommonName());
            attrs.put(X509Principal.C, info.getCountry());
            attrs.put(X509Principal.O, info.getOrganization());
            attrs.put(X509Principal.OU, info.getOrganizationUnit());
            attrs.put(X509Principal.L, info.getLocation());
            attrs.put(X509Principal.ST, info.getState());
            attrs.put(X509Principal.EmailAddress, info.getEmail());
    
            Vector order = new Vector();
    
            order.addElement(X509Principal.CN);
            order.addElement(X509Principal.C);
            order.addElement(X509Principal.O);
            order.addElement(X509Principal.OU);
            order.addElement(X509Principal.L);
            order.addElement(X509Principal.ST);
            order.addElement(X509Principal.E);
    
            X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
    
            certGen.setSerialNumber(BigInteger.valueOf(1));
            // Issuer and subject use the same attributes and order, and the certificate is signed
            // with its own private key, so it is self-signed with serial number 1.
            certGen.setIssuerDN(new X509Principal(order, attrs));

	    // Converts days to milliseconds. The 24L makes the product long, so 365 days gives
	    // 31,536,000,000 ms, a value too large for an int.
	    long expired = info.getExpireDay()*24L*60*60*1000;

            certGen.setNotBefore(new Date(System.currentTimeMillis()));
            certGen.setNotAfter(new Date(System.currentTimeMillis() + expired));
            certGen.setSubjectDN(new X509Principal(order, attrs));
            certGen.setPublicKey(pubKey);
            certGen.setSignatureAlgorithm("SHA256WithRSAEncryption");

            Certificate[] chain = new Certificate[1];
            X509Certificate cert = certGen.generateX509Certificate(privKey);
            // These throw if the new certificate is not yet valid or its signature fails against
            // the public key; the catch turns either into false.
            cert.checkValidity(new Date());
            cert.verify(pubKey);
            ByteArrayInputStream bIn = new ByteArrayInputStream(cert.getEncoded());
            // Re-parses the encoded bytes through the BC certificate factory, so the chain holds a
            // factory-built X509Certificate.
            CertificateFactory fact = CertificateFactory.getInstance("X.509","BC");
    
            cert = (X509Certificate)fact.generateCertificate(bIn);
    
            chain[0] = cert;
    
            KeyStore store = KeyStore.getInstance("JKS");
            // Loading with null creates an empty store, which must happen before an entry can be
            // set.
            store.load(null, null);
            // The same password protects the key entry and the store file, which is how this
            // class's JKS readers open it.
            store.setKeyEntry("MyCert", privKey, passwd.toCharArray(), chain);
            FileOutputStream fo = new FileOutputStream(storefile);
            store.store(fo, passwd.toCharArray());
            fo.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the key under keyName, or under MyCert when keyName is null, using the store
     * password as the key password. An absent alias yields null, and the file is closed on every
     * path.
     */
    public PrivateKey getPrivateKeyFromKeyStore(String prifile, String keyName, String passwd) throws Exception
    {
        FileInputStream fin = new FileInputStream(prifile);
        try {
            KeyStore store = KeyStore.getInstance("JKS");
            store.load(fin, passwd.toCharArray());
            PrivateKey privKey = (PrivateKey)store.getKey((keyName == null? "MyCert" : keyName), passwd.toCharArray());
            return privKey;
        } catch (Exception ex) {
            throw ex;
        } finally {
            fin.close();
        }
    }

    /**
     * Returns the key of the first key entry in alias enumeration order and skips certificate-only
     * entries; returns null if the store has no key entry.
     */
    public PrivateKey getPrivateKeyFromKeyStore(KeyStore ks, String passwd) throws Exception
    {
        PrivateKey privKey = null;
        try {
            for (Enumeration en = ks.aliases(); en.hasMoreElements();) {
                String strAlias = (String)en.nextElement();            
    
                if (!ks.isKeyEntry(strAlias)) {
                    continue;
                }
    
                privKey = (PrivateKey)ks.getKey(strAlias, passwd.toCharArray());
                break;
            }
        } catch (Exception ex) {
            throw ex; 
        }
        return privKey;
    }

    /**
     * Returns the certificate under certName, or under MyCert when certName is null, or null if
     * the alias is absent. Close errors are swallowed so they cannot replace the result or the
     * original exception.
     */
    public Certificate getCertificateFromKeyStore(String prifile, String certName, String passwd) throws Exception
    {
        FileInputStream fin = null;
        try {
            KeyStore store = KeyStore.getInstance("JKS");
            fin = new FileInputStream(prifile);
            store.load(fin, passwd.toCharArray());
            Certificate cert = store.getCertificate((certName == null? "MyCert" : certName));
            return cert;
        } catch (Exception ex) {
            throw ex; 
        } finally {
            try { if (fin != null) fin.close(); } catch (Exception ex) {}
        }
    }

    /**
     * Uses the same first-key-entry rule as the store-based key reader, but returns that entry's
     * certificate, or null if there is no key entry.
     */
    public Certificate getCertificateFromKeyStore(KeyStore ks, String passwd) throws Exception
    {
        Certificate cert = null;
        try {
            for (Enumeration en = ks.aliases(); en.hasMoreElements();) {
                String strAlias = (String)en.nextElement();            
    
                if (!ks.isKeyEntry(strAlias)) {
                    continue;
                }
    
                cert = ks.getCertificate(strAlias);
                break;
            }
        } catch (Exception ex) {
            throw ex; 
        }
        return cert;
    }

    public KeyStore getPKCS12KeyStore()
            throws    KeyStoreException, NoSuchProviderException {
        // Takes the PKCS12 implementation from the BC provider registered in the static block.
        return KeyStore.getInstance("PKCS12", "BC");
    }

    public KeyStore loadPKCS12KeyStore(InputStream in, char[] password)
        throws Exception {
        KeyStore ks = getPKCS12KeyStore();
        ks.load(in, password);
        return ks;
    }

    /**
     * Delegates to the stream overload and closes the file even when loading fails, for example on
     * a wrong password.
     */
    public KeyStore loadPKCS12KeyStore(String filename, char[] password)
        throws Exception {
        FileInputStream fIn = new FileInputStream(filename);
        try {
            return loadPKCS12KeyStore(fIn, password);
        } finally {
            fIn.close();
        }
    }
}
