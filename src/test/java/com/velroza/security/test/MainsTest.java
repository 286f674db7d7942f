/*
 * Runs the command-line mains of the test package with their console output captured, and checks
 * what they print and the files they write. The signing test signs invoice.xml, verifies the
 * result, tampers with one amount and verifies again, then repeats signing with the invoice nested
 * one level deeper to check where the signature is placed.
 */
package com.velroza.security.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainsTest {

	static final String R = "src/test/resources/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the main with System.out (or System.err) captured, and returns what it printed. */
	static String run(boolean err, Runnable main) {
		// The original stream is saved so that finally can restore it even when main throws;
		// otherwise later output would keep going into this buffer.
		PrintStream old = err ? System.err : System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before it is read.
		PrintStream ps = new PrintStream(bos, true);
		if (err) System.setErr(ps); else System.setOut(ps);
		try {
			main.run();
		} finally {
			if (err) System.setErr(old); else System.setOut(old);
		}
		// Decodes with the platform default charset, the same one PrintStream used to encode.
		return bos.toString();
	}

	@Test
	public void cipherTestPrintsDecipheredMessage() throws Exception {
		String out = run(false, () -> CipherTest.main(new String[] {R + "message.cms", "DEC", R + "signPri.key", "test1234"}));
		// DEC decrypts message.cms with the PKCS#8 key, and the output must contain message.txt
		// word for word.
		assertTrue(out, out.contains(new String(Files.readAllBytes(new File(R + "message.txt").toPath()))));
	}

	@Test
	public void signThenVerifyAndTamper() throws Exception {
		String signed = tmp.getRoot() + "/signed.xml";
		String out = run(false, () -> TestSecurityInit.main(new String[] {"SIGN", R + "invoice.xml", R + "signPri.key", "test1234", R + "signCert.der", signed}));
		assertTrue(out, out.contains("Verify xml :true"));
		String xml = new String(Files.readAllBytes(new File(signed).toPath()), "UTF-8");
		// The signature must sit directly before TaxInvoiceDocument as its preceding sibling.
		assertTrue(xml, xml.indexOf("</ds:Signature><TaxInvoiceDocument>") > 0);

		out = run(false, () -> TestSecurityInit.main(new String[] {"VERIFY", signed}));
		assertTrue(out, out.contains("Verify xml :true"));

		// Changing one amount from 1000 to 9000 after signing must break the digest, so
		// verification now prints false.
		Files.write(new File(signed).toPath(), xml.replace(">1000<", ">9000<").getBytes("UTF-8"));
		out = run(false, () -> TestSecurityInit.main(new String[] {"VERIFY", signed}));
		assertTrue(out, out.contains("Verify xml :false"));

		// a TaxInvoiceDocument below a child of the root gets the signature beside it
		File nested = tmp.newFile("nested.xml");
		// Wrapping pushes TaxInvoiceDocument one level below the root's child.
		Files.write(nested.toPath(), new String(Files.readAllBytes(new File(R + "invoice.xml").toPath()), "UTF-8")
				.replace("<TaxInvoiceDocument>", "<Wrap><TaxInvoiceDocument>").replace("</TaxInvoiceDocument>", "</TaxInvoiceDocument></Wrap>").getBytes("UTF-8"));
		out = run(false, () -> TestSecurityInit.main(new String[] {"SIGN", nested.getPath(), R + "signPri.key", "test1234", R + "signCert.der", signed}));
		assertTrue(out, out.contains("Verify xml :true"));
		xml = new String(Files.readAllBytes(new File(signed).toPath()), "UTF-8");
		// The signature then lands inside Wrap, directly before TaxInvoiceDocument.
		assertTrue(xml, xml.indexOf("<Wrap><ds:Signature") > 0);
	}

	@Test
	public void classTestReportsOnlyMissingClass() {
		// Loading a class that exists prints nothing to System.err; a missing one prints the
		// ClassNotFoundException with the class name.
		assertEquals("", run(true, () -> ClassTest.main(new String[] {"com.velroza.security.pkcs.KeyLoader"})));
		String err = run(true, () -> ClassTest.main(new String[] {"com.velroza.security.Missing"}));
		assertTrue(err, err.contains("ClassNotFoundException: com.velroza.security.Missing"));
	}
}
