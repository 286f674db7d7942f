/*
 * Wraps BouncyCastle CMS enveloped data: doCipher encrypts bytes for the key-transport recipient
 * of one certificate, using the content cipher named by algo, and deCipher opens the result with a
 * private key, either from bytes or from a file read fully into memory. Both directions name the
 * "BC" provider, so it must already be registered before either is called.
 */
package com.velroza.security.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;

public class CMSCryptoHelper {

	public CMSCryptoHelper() {
	}
	/**
	 * DeCipher data using CMS
	 * @param encCmsFile
	 * @param pk
	 * @return
	 * @throws java.lang.Exception
	 */
	public byte[] deCipher(File encCmsFile, PrivateKey pk) throws Exception{
		// The whole file is buffered in memory because the byte[] overload parses one complete
		// array.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		FileInputStream fis = new FileInputStream(encCmsFile);
		byte[] buf = new byte[1024];
		int iread = 0;
		try{
			// Each chunk is written with the count actually read, so a short last chunk adds no
			// stale bytes; for example, a 2500-byte file gives chunks of 1024, 1024 and 452.
			while (( iread = fis.read(buf)) > -1){
				bos.write(buf,0,iread);
			}
		}finally{
			fis.close();
		}
		bos.close();
		return deCipher( bos.toByteArray(), pk);
	}
	/**
	 * DeCipher data using CMS
	 * @param encCmsData   Encrypted CMS data - must not be null
	 * @param pk           Private key - must not be null
	 * @return             original data of type byte[]
	 * @throws java.lang.Exception
	 */
	public byte[] deCipher(byte[] encCmsData, PrivateKey pk) throws Exception {
		CMSEnvelopedDataParser parser = new CMSEnvelopedDataParser(encCmsData);
		RecipientInformationStore recipients = parser.getRecipientInfos();
		Collection recipientCollection = recipients.getRecipients();
		Iterator iterator = recipientCollection.iterator();
		byte[] recData = null;
		// the content of the first recipient that the key opens is returned
		while(recData == null && iterator.hasNext()){
			RecipientInformation recipient = (RecipientInformation)iterator.next();
			try{
				// The provider is looked up by the name "BC", and this class never registers it.
				recData =  recipient.getContent( pk, "BC");
			}catch(CMSException ex){
				// another recipient's key; only the last recipient's failure is thrown
				if(!iterator.hasNext()) throw ex;
			}
		}

		// This is null only when the envelope lists no recipients, since a failure on the last
		// recipient is rethrown.
		return recData;

	}
	/**
	 * Cipher data using CMS
	 * @param cmsData   byte[] - must not be null
	 * @return   encoded data of type byte[]
	 */
	public byte[] doCipher( byte[] cmsData, X509Certificate encCert, String algo) throws Exception {
		// A new generator and random source are made on every call; getSecureRandom returns null
		// if it fails.
		CMSEnvelopedDataGenerator edGen = new CMSEnvelopedDataGenerator( getSecureRandom() );
		edGen.addKeyTransRecipient( encCert );
		CMSEnvelopedData ed = edGen.generate(
				new CMSProcessableByteArray(cmsData),
				algo,
				"BC"
		);
		// The encoded ContentInfo is the form that deCipher(byte[]) parses, so the output opens
		// with the certificate's private key.
		return ed.getContentInfo().getEncoded();
	}
	private SecureRandom getSecureRandom(){

		try{
			SecureRandom rand = null;
			Calendar cal = Calendar.getInstance();
			int hash = cal.get(Calendar.MILLISECOND);
			String seed  = String.valueOf(hash);
			cal.set(cal.YEAR, cal.MONTH, cal.DAY_OF_MONTH, cal.HOUR, cal.MINUTE, cal.SECOND);
			Date date = cal.getTime();
			// For example, millisecond 42 gives the text "42" followed by date.toString().
			seed = new StringBuffer(seed).append(date.toString()).toString();
			try{
				rand = SecureRandom.getInstance("SHA1PRNG");
			}catch(NoSuchAlgorithmException e){
				System.out.println(e);
				try{
			System.out.println("calling SecureRandom.getInstance with IBMSecureRandom");
					rand=SecureRandom.getInstance("SecureRandom");
				}catch(NoSuchAlgorithmException ex){
					System.out.println(ex);
				}
			}
			// force self-seeding first so the seed below only supplements it
			rand.nextBytes(new byte[1]);
			rand.setSeed(seed.getBytes());
			return rand;
		} catch (Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
}
