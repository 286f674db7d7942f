/*
 * Parses decrypted PKCS#8 PrivateKeyInfo bytes twice: as ASN.1, to keep the structure and a bit
 * string from its first attribute, and through the RSA KeyFactory, to build the key. Call loadKey
 * before the getters; until then they return null, and getAlgoId throws NullPointerException.
 */
package com.velroza.security.pkcs;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

public class PrivateKeyStructure
{
    byte[] rvalue;
    PrivateKey prikey;
    PrivateKeyInfo pinfo;

    /**
     * Non-RSA key data makes generatePrivate throw. rvalue is set only when attributes exist, from
     * the first value of the first attribute, which must be a bit string.
     */
    public void loadKey(byte[] keybytes) throws Exception
    {
        ASN1Sequence seq = (ASN1Sequence)ASN1Object.fromByteArray(keybytes);
        pinfo = new PrivateKeyInfo(seq);

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keybytes);
        KeyFactory kFact = KeyFactory.getInstance("RSA");
        prikey = kFact.generatePrivate(keySpec);

        ASN1Set set = pinfo.getAttributes();
        if (set != null) {
            ASN1Sequence as = (ASN1Sequence)set.getObjectAt(0);
            
            set = ASN1Set.getInstance(as.getObjectAt(1));
            
            DERBitString oct = (DERBitString)(set.getObjectAt(0));
            rvalue = oct.getBytes();
        }
    }

    public PrivateKey getPrivateKey()
    {
        return prikey;
    }

    public String getAlgoId()
    {
        return pinfo.getAlgorithmId().getObjectId().toString();
    }

    public byte[] getRValue()
    {
        return rvalue;
    }

    /**
     * Returns the modulus size in bits, such as 2048 for a 2048-bit key; getKeySpec throws for a
     * non-RSA key.
     */
    public static int getPkLen(PrivateKey pk) throws Exception {
        KeyFactory fact = KeyFactory.getInstance("RSA");
        RSAPrivateKeySpec priv = fact.getKeySpec(pk, RSAPrivateKeySpec.class);
        return priv.getModulus().bitLength();
    }
}
