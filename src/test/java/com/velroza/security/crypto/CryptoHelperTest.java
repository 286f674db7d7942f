/*
 * Round-trip tests for the CMS and XML encryption helpers, using the test signing certificate and
 * its PKCS#8 key from the test resources. The CMS test also builds an envelope with two
 * recipients, a freshly generated key listed first, and expects deCipher to still recover the data
 * with the signing key. The XML test encrypts with SEED and with Triple DES, checks the serialized
 * output for the expected algorithm URIs, then decrypts.
 */
package com.velroza.security.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.junit.Test;
import org.w3c.dom.Document;

import com.velroza.security.pkcs.KeyLoader;
import com.velroza.security.util.CertTargetInfo;

public class CryptoHelperTest {

	static final String R = "src/test/resources/";
	/**
	 * The root has a default namespace; after decryption each case is checked by its text content,
	 * "secret".
	 */
	static final String XML = "<a xmlns=\"urn:t\"><b>secret</b></a>";

	KeyLoader kl = new KeyLoader();

	@Test
	public void cmsRoundTrip() throws Exception {
		CMSCryptoHelper helper = new CMSCryptoHelper();
		byte[] data = "CMS round trip".getBytes("UTF-8");
		// The AES128-CBC content key is wrapped for the signing certificate, and the matching
		// PKCS#8 key must give back the same bytes.
		byte[] enc = helper.doCipher(data, kl.getCertFromDer(R + "signCert.der"), CMSEnvelopedDataGenerator.AES128_CBC);
		PrivateKey pk = kl.getPrivateKeyFromPKCS8(R + "signPri.key", "test1234");
		assertArrayEquals(data, helper.deCipher(enc, pk));

		// addressed to another key first, then to ours
		File store = File.createTempFile("other", ".jks");
		store.deleteOnExit();
		// A newly generated 1024-bit store supplies a certificate whose key does not match
		// signPri.key, so it serves as the other recipient.
		assertTrue(kl.generateKeyStore(store.getPath(), "1024", "secret", new CertTargetInfo()));
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addKeyTransRecipient((X509Certificate)kl.getCertificateFromKeyStore(store.getPath(), null, "secret"));
		gen.addKeyTransRecipient(kl.getCertFromDer(R + "signCert.der"));
		// Built directly with the BC generator rather than doCipher so that two RecipientInfos
		// exist; deCipher must succeed even though its key matches only the second one.
		enc = gen.generate(new CMSProcessableByteArray(data), CMSEnvelopedDataGenerator.AES128_CBC, "BC").getEncoded();
		assertArrayEquals(data, helper.deCipher(enc, pk));
	}

	@Test
	public void xmlEncryptChoosesAlgorithmAndDecrypts() throws Exception {
		XmlCryptoHelper helper = new XmlCryptoHelper();
		X509Certificate cert = kl.getCertFromDer(R + "signCert.der");
		PrivateKey pk = kl.getPrivateKeyFromPKCS8(R + "signPri.key", "test1234");

		Document seed = helper.encrypt(XML.getBytes("UTF-8"), cert.getPublicKey(), XmlCryptoHelper.ALGO_SEED);
		String seedXml = serialize(seed);
		// The XML is passed as the assertion message so that a failure shows what was produced.
		assertTrue(seedXml, seedXml.contains(XmlCryptoHelper.SEED));
		assertTrue(seedXml, seedXml.contains("http://www.w3.org/2001/04/xmlenc#rsa-1_5"));
		// The SEED case decrypts from serialized bytes and the Triple DES case from the DOM
		// itself, so both decrypt inputs are covered.
		assertEquals("secret", helper.decrypt(seedXml.getBytes("UTF-8"), pk).getDocumentElement().getTextContent());

		Document des = helper.encrypt(XML.getBytes("UTF-8"), cert.getPublicKey(), XmlCryptoHelper.ALGO_TRIPLEDES);
		assertTrue(serialize(des).contains("http://www.w3.org/2001/04/xmlenc#tripledes-cbc"));
		assertEquals("secret", helper.decrypt(des, pk).getDocumentElement().getTextContent());
	}

	/**
	 * Writes the document through an identity transform as UTF-8 text so the tests can search it
	 * as a string.
	 */
	static String serialize(Document doc) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(bos));
		return bos.toString("UTF-8");
	}
}
