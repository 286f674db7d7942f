/*
 * Tests KeyLoader from end to end: PKCS#8 keys under each encryption scheme it reads, DER
 * certificates from a path and from a stream, generated JKS stores, PKCS#12 stores, and the hex
 * and PBKDF1 helpers. Keys and certificates are compared against one another rather than against
 * fixed values, so every loading path must yield the same key material as signPri.key and
 * signCert.der.
 */
package com.velroza.security.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.velroza.security.util.CertTargetInfo;

public class KeyLoaderTest {

	static final String R = "src/test/resources/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	KeyLoader kl = new KeyLoader();

	@Test
	public void loadsEverySupportedPkcs8Scheme() throws Exception {
		// signPri.key, seedcbc.key and pbes2.key hold one key under different PKCS#8 encryption,
		// so equal results show that each decryption path recovers identical key material.
		PrivateKey seed15 = kl.getPrivateKeyFromPKCS8(R + "signPri.key", "test1234");
		PrivateKey seed4 = kl.getPrivateKeyFromPKCS8(R + "seedcbc.key", "test1234");
		PrivateKey pbes2 = kl.getPrivateKeyFromPKCS8(R + "pbes2.key", "test1234");
		RSAPublicKey pub = (RSAPublicKey)kl.getCertFromDer(R + "signCert.der").getPublicKey();
		// A matching modulus ties the decrypted key to the public key in signCert.der.
		assertEquals(pub.getModulus(), ((RSAPrivateKey)seed15).getModulus());
		assertEquals(seed15, seed4);
		assertEquals(seed15, pbes2);
	}

	@Test
	public void wrongPasswordFails() {
		// Any exception passes; a wrong password must never return a key.
		assertThrows(Exception.class, () -> kl.getPrivateKeyFromPKCS8(R + "signPri.key", "wrong"));
		assertThrows(Exception.class, () -> kl.getPrivateKeyFromPKCS8(R + "pbes2.key", "wrong"));
	}

	@Test
	public void certFromFileAndStreamAgree() throws Exception {
		X509Certificate cert = kl.getCertFromDer(R + "signCert.der");
		assertTrue(cert.getSubjectDN().getName().contains("CN=Test Signer"));
		// Loading from a path and from a stream must give equal certificates.
		assertEquals(cert, kl.getCertFromDer(new FileInputStream(R + "signCert.der")));
	}

	@Test
	public void generatedStoreHoldsKeyAndCertValidForExpireDays() throws Exception {
		String store = tmp.getRoot() + "/ks.jks";
		CertTargetInfo info = new CertTargetInfo();
		info.setCommonName("Store Test");
		info.setCountry("KR");
		info.setExpireDay(400);
		assertTrue(kl.generateKeyStore(store, "1024", "secret", info));

		X509Certificate cert = (X509Certificate)kl.getCertificateFromKeyStore(store, null, "secret");
		assertTrue(cert.getSubjectDN().getName().contains("CN=Store Test"));
		// Issuer equal to subject shows that the generated certificate is self-signed.
		assertEquals(cert.getIssuerX500Principal(), cert.getSubjectX500Principal());
		// 400 days in milliseconds is 400 × 86,400,000 = 34,560,000,000; the delta of 5000 allows
		// up to five seconds of difference between notAfter minus notBefore and that figure.
		long days400 = 400L * 24 * 60 * 60 * 1000;
		assertEquals(days400, cert.getNotAfter().getTime() - cert.getNotBefore().getTime(), 5000);
		// The generated entry sits under the alias MyCert; an unknown alias yields null rather
		// than an exception.
		RSAPrivateKey pk = (RSAPrivateKey)kl.getPrivateKeyFromKeyStore(store, "MyCert", "secret");
		assertEquals(((RSAPublicKey)cert.getPublicKey()).getModulus(), pk.getModulus());
		assertNull(kl.getPrivateKeyFromKeyStore(store, "other", "secret"));
	}

	@Test
	public void generateKeyStoreReportsFailureAsFalse() throws Exception {
		// A key size of "big" is not a number, so generation fails, and that failure comes back as
		// false rather than as an exception.
		assertFalse(kl.generateKeyStore(tmp.getRoot() + "/bad.jks", "big", "secret", new CertTargetInfo()));
	}

	@Test
	public void pkcs12StoreGivesFirstKeyEntry() throws Exception {
		// The PKCS#12 store holds the same key and certificate as the PKCS#8 and DER files, and
		// the getters that take no alias return the first key entry.
		KeyStore ks = kl.loadPKCS12KeyStore(R + "keystore.p12", "test1234".toCharArray());
		assertEquals(kl.getPrivateKeyFromPKCS8(R + "signPri.key", "test1234"), kl.getPrivateKeyFromKeyStore(ks, "test1234"));
		assertEquals(kl.getCertFromDer(R + "signCert.der"), kl.getCertificateFromKeyStore(ks, "test1234"));
	}

	@Test
	public void derivationHelpers() throws Exception {
		// Lowercase with two digits per byte, so 0x0A stays 0a and 0xFF becomes ff; null input
		// gives null.
		assertEquals("0aff", KeyLoader.toHexString(new byte[] {0x0A, (byte)0xFF}));
		assertNull(KeyLoader.toHexString(null));
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
		md.update("pw".getBytes());
		// One PBKDF1 round computed by hand: SHA-1 over the password bytes followed by the salt.
		byte[] once = md.digest(salt);
		assertArrayEquals(once, kl.pbkdf1("pw", salt, 1));
		// Three iterations equal two more getHash passes over the first digest, so each extra
		// iteration hashes only the previous output.
		assertArrayEquals(kl.getHash(kl.getHash(once)), kl.pbkdf1("pw", salt, 3));
	}
}
