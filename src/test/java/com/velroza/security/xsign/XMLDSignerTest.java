/*
 * Signs invoice.xml through XMLDSigner and checks two things: the digest of an extra
 * DocumentDetail reference, and how verifyWS uses the certificates a CertResolver returns. The
 * sign helper follows the call order the signer needs, and verification runs on a second
 * XMLDSigner given only the signed document.
 */
package com.velroza.security.xsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.keys.KeyInfo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.velroza.security.pkcs.KeyLoader;
import com.velroza.security.util.CertTargetInfo;

public class XMLDSignerTest {

	static final String R = "src/test/resources/";
	static final String DS = "http://www.w3.org/2000/09/xmldsig#";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	KeyLoader kl = new KeyLoader();

	/**
	 * Sets the envelope, appends the signature element as the root's last child, sets the key and
	 * certificate, then calls signXml with comment-free inclusive C14N as the one extra transform.
	 */
	Document sign(ArrayList documents) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(R + "invoice.xml");
		XMLDSigner signer = new XMLDSigner();
		signer.setEnvelope(doc);
		doc.getDocumentElement().appendChild(signer.getElement());
		signer.setKeyInfo(kl.getPrivateKeyFromPKCS8(R + "signPri.key", "test1234"), kl.getCertFromDer(R + "signCert.der"));
		ArrayList transforms = new ArrayList();
		transforms.add(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
		return signer.signXml(transforms, documents);
	}

	@Test
	public void documentDetailIsDigestedFromItsStream() throws Exception {
		byte[] attachment = "attached bytes".getBytes("UTF-8");
		DocumentDetail detail = new DocumentDetail();
		detail.uri = "urn:attachment";
		detail.stream = new ByteArrayInputStream(attachment);
		detail.contentType = "text/plain";
		ArrayList documents = new ArrayList();
		documents.add(detail);

		Document doc = sign(documents);
		// Reference 0 is the enveloped URI=""; index 1 is the first DocumentDetail.
		Element ref = (Element)doc.getElementsByTagNameNS(DS, "Reference").item(1);
		assertEquals("urn:attachment", ref.getAttribute("URI"));
		String digest = ref.getElementsByTagNameNS(DS, "DigestValue").item(0).getTextContent().trim();
		// The digest is plain SHA-256 of the attachment bytes in Base64, because detail references
		// carry no transforms.
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(attachment)), digest);
	}

	@Test
	public void verifyChecksAgainstResolvedCertificates() throws Exception {
		Document doc = sign(new ArrayList());
		X509Certificate signCert = kl.getCertFromDer(R + "signCert.der");
		String store = tmp.getRoot() + "/other.jks";
		// An unrelated certificate, to show that a wrong key on its own does not verify.
		assertTrue(kl.generateKeyStore(store, "1024", "secret", new CertTargetInfo()));
		Certificate other = kl.getCertificateFromKeyStore(store, null, "secret");

		XMLDSigner verifier = new XMLDSigner();
		verifier.setEnvelope(doc);
		// The wrong certificate comes first, so verifyWS must go on to the next one; the
		// instanceof test checks that the resolver is handed the KeyInfo.
		assertTrue(verifier.verifyWS(resolvee -> resolvee instanceof KeyInfo ? new Certificate[] {other, signCert} : null));
		// With only the unrelated certificate the result must be false, whether the check rejects
		// the signature or throws XMLSignatureException.
		assertFalse(verifier.verifyWS(resolvee -> new Certificate[] {other}));
	}
}
