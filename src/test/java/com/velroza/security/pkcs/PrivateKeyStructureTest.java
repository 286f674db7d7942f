/*
 * Checks that PrivateKeyStructure reads a PKCS#8 PrivateKeyInfo: its key length, its algorithm
 * identifier, and the optional attribute returned as the R value. The key with the attribute is
 * rebuilt from a real key using Bouncy Castle ASN.1 classes, so the two inputs differ only in
 * their attribute set.
 */
package com.velroza.security.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.junit.Test;

public class PrivateKeyStructureTest {

	@Test
	public void readsKeyLengthAlgorithmAndRValue() throws Exception {
		PrivateKey pk = new KeyLoader().getPrivateKeyFromPKCS8("src/test/resources/seedcbc.key", "test1234");
		PrivateKeyStructure plain = new PrivateKeyStructure();
		plain.loadKey(pk.getEncoded());
		// 2048 is the modulus length in bits of the key in seedcbc.key.
		assertEquals(2048, PrivateKeyStructure.getPkLen(plain.getPrivateKey()));
		assertEquals("1.2.840.113549.1.1.1", plain.getAlgoId());
		// A key with no attributes has no R value, so the result is null.
		assertNull(plain.getRValue());

		// Twenty bytes with a nonzero first byte, so a shifted or truncated read would fail the
		// array comparison.
		byte[] r = new byte[20];
		r[0] = 7;
		PrivateKeyInfo info = new PrivateKeyInfo((ASN1Sequence)ASN1Object.fromByteArray(pk.getEncoded()));
		// A single attribute: the OID followed by a SET holding a BIT STRING of r; getRValue must
		// return exactly the bytes of r.
		DERSequence attr = new DERSequence(new ASN1Object[] {new DERObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(r))});
		PrivateKeyStructure withR = new PrivateKeyStructure();
		withR.loadKey(new PrivateKeyInfo(info.getAlgorithmId(), info.getPrivateKey(), new DERSet(attr)).getEncoded());
		assertArrayEquals(r, withR.getRValue());
	}
}
