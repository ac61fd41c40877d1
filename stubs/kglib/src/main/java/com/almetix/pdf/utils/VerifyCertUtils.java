package com.almetix.pdf.utils;

import com.almetix.kgcore.gm.SealGM;

import java.security.cert.Certificate;

/**
 * Stand-in for the maker's check that a signer's certificate is one the seal lists.
 */
public class VerifyCertUtils {
    public static void verifySignCert(SealGM sealGM, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }
}
