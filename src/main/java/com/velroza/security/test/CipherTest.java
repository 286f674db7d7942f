/*
 * Command-line driver that exercises the crypto helpers on files named in its arguments. main runs
 * only execute3, which decrypts a CMS file with a PKCS#8 private key. execute2 encrypts or
 * decrypts an XML file with XmlCryptoHelper, and execute loads a PKCS#8 key and prints its length.
 * Each method reads its inputs by position from args and lets exceptions reach main, which prints
 * the stack trace.
 */
package com.velroza.security.test;

import com.velroza.security.crypto.CMSCryptoHelper;
import com.velroza.security.crypto.XmlCryptoHelper;
import com.velroza.security.pkcs.KeyLoader;
import com.velroza.security.pkcs.PrivateKeyStructure;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivateKey;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class CipherTest {

	public CipherTest(){
	}
	
	public static void main(String[] args) {
		CipherTest ct=new CipherTest();
		try{
			ct.execute3(args);
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}
	
	
	/**
	 * Expects args as file, mode, PKCS#8 key path, key password. Decryption runs only when the
	 * mode is not "ENC"; in "ENC" mode nothing happens.
	 */
	private void execute3(String[] args)throws Exception{
		String fname=args[0];
		String ctype=args[1];
		String certpath=args[2];
		CMSCryptoHelper helper=new CMSCryptoHelper();
		KeyLoader kl=new KeyLoader();
		byte[] docbytes=null;
		if(!ctype.equals("ENC")){
			docbytes=helper.deCipher(new File(fname), kl.getPrivateKeyFromPKCS8(args[2], args[3] ));
			// Decrypted bytes are turned into text with the platform's default charset.
			System.out.println(new String(docbytes));
		}
	}
	
	
	
	private void execute2(String[] args)throws Exception{
		String fname=args[0];
		String ctype=args[1];
		String certpath=args[2];
		XmlCryptoHelper helper=new XmlCryptoHelper();
		KeyLoader kl=new KeyLoader();
		Document doc=null;
		Transformer transformer=TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// "ENC" encrypts for the public key of the DER certificate in args[2] using the SEED
		// constant; any other mode decrypts with the PKCS#8 key at args[2] and password args[3].
		if(ctype.equals("ENC")){
			doc=helper.encrypt(new File(fname),kl.getCertFromDer(certpath).getPublicKey(), XmlCryptoHelper.ALGO_SEED); 
			// Output goes to encrypteddata.txt in the working directory, indented because of the
			// INDENT property set above.
			transformer.transform(new DOMSource(doc), new StreamResult(new FileOutputStream("encrypteddata.txt"))); 
		}else{
			doc=helper.decrypt(new File(fname), kl.getPrivateKeyFromPKCS8(args[2], args[3] ));
			transformer.transform(new DOMSource(doc), new StreamResult( System.out ));
		}
		
	}
	
	private void execute(String[] args)throws Exception{
		String type=args[0];
		String prifile=args[1];
		String passwd=args[2];
		KeyLoader kl=new KeyLoader();
		PrivateKey pk=kl.getPrivateKeyFromPKCS8(prifile,passwd);
		// Prints "OK ," followed by the length PrivateKeyStructure reports for the loaded key.
		int pklen=PrivateKeyStructure.getPkLen(pk);
		System.out.println("OK ,"+pklen);
	}

}
