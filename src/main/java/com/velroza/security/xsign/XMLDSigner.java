/*
 * Builds an enveloped RSA-SHA256 signature over a DOM document, can add further references whose
 * bytes come from streams the caller supplies, and checks such a signature later. Signing needs a
 * fixed order of calls: setEnvelope creates the ds:Signature for the document, the caller places
 * getElement() into the tree, setKeyInfo records the key and certificate, and signXml adds the
 * references and computes the digests and the signature value. The envelope and signature fields
 * carry state between these steps. verifyWS reads only the envelope, so a verifier needs nothing
 * but setEnvelope.
 */
package com.velroza.security.xsign;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Enveloped XML signature (RSA-SHA256, SHA-256 digests) over a document, and its verification.
 */
public class XMLDSigner {

	static {
		// Registers the library's algorithms, transforms and resolvers once, when the class loads;
		// it must run before any XMLSignature or Transforms is built.
		Init.init();
	}

	/**
	 * Set by setEnvelope; every other method reads envelope or signature, so calling one of them
	 * first throws NullPointerException.
	 */
	private Document envelope = null;
	private XMLSignature signature = null;
	/**
	 * Stays null until setKeyInfo is called; signXml signs with whatever key is here.
	 */
	private PrivateKey privateKey = null;

	public XMLDSigner() {
	}

	/**
	 * The document to sign, or to verify. A new, not yet placed ds:Signature is made for it.
	 */
	public void setEnvelope(Document doc) throws Exception {
		this.envelope = doc;
		// The empty base URI lets the Reference URI="" added in signXml name this whole document.
		// Calling setEnvelope again replaces the signature and drops any KeyInfo already added to
		// it.
		this.signature = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);
	}

	/**
	 * The ds:Signature element; the caller places it in the envelope before signXml.
	 */
	public Element getElement() {
		return signature.getElement();
	}

	/**
	 * The signing key, and the certificate carried in KeyInfo as X509Data.
	 */
	public void setKeyInfo(PrivateKey pk, X509Certificate cert) throws Exception {
		this.privateKey = pk;
		// Adds the certificate to the KeyInfo of the current signature object, so setKeyInfo must
		// come after setEnvelope.
		signature.addKeyInfo(cert);
	}

	/**
	 * One Reference URI="" (enveloped-signature, then each transform URI in transforms), then one
	 * Reference per DocumentDetail in documents, whose bytes come from its stream.
	 */
	public Document signXml(ArrayList transforms, ArrayList documents) throws Exception {
		Transforms trans = new Transforms(envelope);
		// Enveloped-signature goes first so that the ds:Signature element is removed from the
		// digested content before the caller's transforms, such as canonicalization, run. Without
		// it the digest would cover the signature value that is still being written.
		trans.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
		for (int i = 0; i < transforms.size(); i++) {
			// Each entry must be a transform algorithm URI String; any other type throws
			// ClassCastException.
			trans.addTransform((String)transforms.get(i));
		}
		signature.addDocument("", trans, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);

		// The resolver is registered before the detail references are added, so signing can fetch
		// their bytes by URI. For a URI not found in documents it declines, and engineResolve is
		// reached only for URIs that find accepted.
		signature.addResourceResolver(new ResourceResolverSpi() {
			public boolean engineCanResolve(Attr uri, String baseURI) {
				return find(uri) != null;
			}

			public XMLSignatureInput engineResolve(Attr uri, String baseURI) {
				DocumentDetail detail = find(uri);
				// The digest of a detail reference is taken over the bytes read from its stream.
				XMLSignatureInput input = new XMLSignatureInput(detail.stream);
				input.setSourceURI(detail.uri);
				input.setMIMEType(detail.contentType);
				return input;
			}

			// Linear search by exact string match on the URI attribute value; if two details share
			// a URI, the first one wins.
			private DocumentDetail find(Attr uri) {
				for (int i = 0; i < documents.size(); i++) {
					DocumentDetail detail = (DocumentDetail)documents.get(i);
					if (uri.getNodeValue().equals(detail.uri))
						return detail;
				}
				return null;
			}
		});
		for (int i = 0; i < documents.size(); i++) {
			// Null transforms means the resolved bytes are digested exactly as read.
			signature.addDocument(((DocumentDetail)documents.get(i)).uri, null, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
		}

		// Digests every Reference and signs SignedInfo with the key from setKeyInfo. The signature
		// element must already be placed in the envelope.
		signature.sign(privateKey);
		// Returns the same Document passed to setEnvelope, now holding the digest and signature
		// values.
		return envelope;
	}

	/**
	 * Checks the first ds:Signature of the envelope. With a null resolver the certificate in its
	 * KeyInfo is used; otherwise the resolver is handed the KeyInfo, and one of the certificates
	 * it returns must check.
	 */
	public boolean verifyWS(CertResolver resolver) throws Exception {
		// Only the first ds:Signature in document order is checked, wherever it sits in the tree.
		Element sigElement = (Element)envelope.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNATURE).item(0);
		XMLSignature sig = new XMLSignature(sigElement, "");
		if (resolver == null) {
			return sig.checkSignatureValue(sig.getKeyInfo().getX509Certificate());
		}
		Certificate[] certs = resolver.resolve(sig.getKeyInfo());
		// A null or empty array from the resolver skips the loop and gives false.
		for (int i = 0; certs != null && i < certs.length; i++) {
			try {
				// Candidates are tried in order, and the first public key that verifies ends the
				// search.
				if (sig.checkSignatureValue(certs[i].getPublicKey()))
					return true;
			} catch (XMLSignatureException ex) {
				// a key that cannot check this signature at all (another size, say) does not verify it
			}
		}
		return false;
	}
}
