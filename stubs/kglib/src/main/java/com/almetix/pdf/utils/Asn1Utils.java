package com.almetix.pdf.utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.DERSequence;

/**
 * Stand-in for the maker's ASN.1 helpers.
 */
public class Asn1Utils {
    /** An SM2 signature r || s (64 bytes) as DER SEQUENCE { r INTEGER, s INTEGER }. */
    public static byte[] sigData64bit2Ans1(byte[] signData) throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signData, 0, 32))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signData, 32, 64))));
        return new DERSequence(v).getEncoded("DER");
    }
}
