/*
 * Command-line check of XML signing and verification built on XMLDSigner and the Apache XML
 * Security library. main sends "SIGN" to sign, which parses the input file, inserts a signature
 * element, signs it with a PKCS#8 key and DER certificate, verifies the in-memory result and
 * writes the signed document to a file. "VERIFY" parses a signed file and prints the verification
 * result. securityInit shows the library's initialization and transform setup on its own.
 */
package com.velroza.security.test;

import com.velroza.security.pkcs.KeyLoader;
import com.velroza.security.xsign.XMLDSigner;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML signature test: first argument SIGN or VERIFY, second argument the XML file.
 */
public class TestSecurityInit {

	public TestSecurityInit() {
		
	}
	
	public static void main(String[] args) {
		TestSecurityInit ts=new TestSecurityInit();
		try{
			// Any first argument other than "SIGN" or "VERIFY" makes the program exit without
			// output.
			if(args[0].equals("SIGN")){
				ts.sign(args);
			}else if(args[0].equals("VERIFY")){
				ts.verify(args);
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Initializes the library, prints whether initialization succeeded and the resource config
	 * system property, then parses args[1] and builds an enveloped-signature plus C14N transform
	 * chain on that document.
	 */
	private void securityInit(String[] args)throws Exception{
		try {
	         Init.init();
	         System.out.println("Init :"+Init.isInitialized()); 
	         DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
	         // XML signature processing matches elements by namespace, so the parser must be
	         // namespace-aware.
	         documentbuilderfactory.setNamespaceAware(true);		         
	         documentbuilderfactory.setValidating(false);
	         DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
	         InputStream inputstream=new FileInputStream(args[1]);
	         Document document = documentbuilder.parse(inputstream);
	         inputstream.close();
	         System.out.println("config:"+System.getProperty("org.apache.xml.security.resource.config"));
	         Transforms transforms = new Transforms(document);
	         transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
	         transforms.addTransform(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);		
		} catch (Exception ex) {	

			throw ex;
		}		
	}
	/**
	 * Expects args as mode, input XML, PKCS#8 key path, key password, DER certificate path, output
	 * path.
	 */
	private void sign(String[] args)throws Exception{
		System.out.println("Test sign xml");
        DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
        documentbuilderfactory.setNamespaceAware(true);		         
        documentbuilderfactory.setValidating(false);
        DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
        InputStream inputstream=new FileInputStream(args[1]);
        Document document = documentbuilder.parse(inputstream);
        inputstream.close();
        XMLDSigner sign=new XMLDSigner();
        // The signer is bound to the parsed document before its signature element is taken and
        // placed in the tree.
        sign.setEnvelope(document);
        // The signature goes before the first TaxInvoiceDocument under the root, in that element's
        // parent. If none exists, item(0) is null and it is appended as the root's last child instead.
        Element exele=(Element)document.getDocumentElement().getElementsByTagName("TaxInvoiceDocument").item(0);
        (exele == null ? document.getDocumentElement() : exele.getParentNode()).insertBefore(sign.getElement(), exele);
        KeyLoader kl=new KeyLoader();
        PrivateKey pk=kl.getPrivateKeyFromPKCS8(args[2],args[3]);
        X509Certificate cert=kl.getCertFromDer(args[4]);

        sign.setKeyInfo(pk, cert);
        // Transform list given to signXml holds only C14N without comments; the second list passed
        // is empty.
        ArrayList tranAl=new ArrayList();
        tranAl.add(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
        ArrayList al=new ArrayList();
        Document signedDoc=sign.signXml(tranAl,al);		        
		// verify 도 해보자..
        XMLDSigner versign=new XMLDSigner();
        // A second signer checks the same in-memory document that was just signed, without
        // reparsing it.
        versign.setEnvelope(document);
        System.out.println("Verify xml :"+versign.verifyWS(null));
		        

        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        // The signed document is serialized in canonical form with comments kept.
        bos.write(Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS).canonicalizeSubtree(signedDoc));		        
        FileOutputStream fos=new FileOutputStream(args[5]);
        fos.write(bos.toByteArray());
        fos.flush();
        fos.close();
        
		        Transformer transformer = TransformerFactory.newInstance().newTransformer();
		        // Opening args[5] again truncates it, so the file ends up holding the
		        // transformer's serialization of signedDoc, not the canonical bytes written above.
		        fos=new FileOutputStream(args[5]);
		        transformer.transform(new DOMSource(signedDoc), new StreamResult(fos));		        
		        fos.close();
	}
	
	private void verify(String[] args)throws Exception{
		System.out.println("Test signed xml verify");
        DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
        documentbuilderfactory.setNamespaceAware(true);		         
        documentbuilderfactory.setValidating(false);
        DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
        InputStream inputstream=new FileInputStream(args[1]);
        Document document = documentbuilder.parse(inputstream);
        inputstream.close();
        XMLDSigner sign=new XMLDSigner();
        sign.setEnvelope(document);
        // Prints the boolean result of verifyWS for the signature in the parsed file.
        System.out.println("Verify xml :"+sign.verifyWS(null));
	}
}
