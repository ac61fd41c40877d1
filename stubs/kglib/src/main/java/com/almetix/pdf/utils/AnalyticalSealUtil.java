package com.almetix.pdf.utils;

import com.almetix.pdf.executes.entity.SignSealInfo;

import org.kg.bouncycastle.asn1.ASN1Sequence;

/**
 * Stand-in for the maker's SES_Signature parser.
 */
public class AnalyticalSealUtil {
    public static SignSealInfo sealinfo(ASN1Sequence sesSignature) {
        throw new UnsupportedOperationException();
    }
}
