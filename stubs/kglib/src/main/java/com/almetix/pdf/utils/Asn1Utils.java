package com.almetix.pdf.utils;

/**
 * Stand-in for the maker's ASN.1 helpers.
 */
public class Asn1Utils {
    public static byte[] sigData64bit2Ans1(byte[] signData) {
        throw new UnsupportedOperationException();
    }
}
