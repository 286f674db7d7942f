/*
 * Tests the small utilities: the static KeyCache maps, SecUtil.readStream, and
 * ByteArrayDataSource. Each test checks one behavior that is easy to break, such as ignoring null
 * arguments, reading past the first buffer, closing the input, and giving a fresh stream on each
 * call.
 */
package com.velroza.security.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.velroza.security.pkcs.KeyLoader;

public class UtilTest {

	@Test
	public void keyCacheKeepsKeysAndIgnoresNulls() throws Exception {
		KeyLoader kl = new KeyLoader();
		PrivateKey pk = kl.getPrivateKeyFromPKCS8("src/test/resources/seedcbc.key", "test1234");
		Certificate cert = kl.getCertFromDer("src/test/resources/signCert.der");
		SecretKey sk = new SecretKeySpec(new byte[16], "SEED");
		KeyCache.putPrivateKey("k", pk);
		KeyCache.putCertificate("k", cert);
		KeyCache.putSecretKey("k", sk);
		// Puts with a null value or a null name are ignored, so the entries stored above survive
		// unchanged.
		KeyCache.putPrivateKey("k", null);
		KeyCache.putSecretKey(null, sk);
		// assertSame checks that the cache hands back the same object, not an equal copy.
		assertSame(pk, KeyCache.getPrivateKey("k"));
		assertSame(cert, KeyCache.getCertificate("k"));
		assertSame(sk, KeyCache.getSecretKey("k"));
		assertNull(KeyCache.getSecretKey(null));
	}

	@Test
	public void readStreamReadsAllAndCloses() throws Exception {
		// 3000 bytes with a nonzero last byte, so a read that stops early or drops the final
		// partial buffer would give a different array.
		byte[] data = new byte[3000];
		data[2999] = 9;
		boolean[] closed = {false};
		// Overriding close records that readStream closes its input after reading.
		InputStream in = new ByteArrayInputStream(data) {
			public void close() { closed[0] = true; }
		};
		assertArrayEquals(data, SecUtil.readStream(in));
		assertTrue(closed[0]);
	}

	@Test
	public void dataSourceRereadsFromFirstByte() throws Exception {
		ByteArrayDataSource ds = new ByteArrayDataSource(new byte[] {1, 2, 3}, "application/octet-stream");
		ds.setName("bytes");
		// Reading from one stream must not advance the next one; each getInputStream call starts
		// again at byte 1.
		ds.getInputStream().read();
		assertEquals(1, ds.getInputStream().read());
		assertEquals("application/octet-stream", ds.getContentType());
		assertEquals("bytes", ds.getName());
	}
}
