package com.almetix.pdf.utils;

import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.kgcore.gm.SealGM;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

/**
 * Stand-in for the maker's check that a signer's certificate is one the seal lists.
 */
public class VerifyCertUtils {
    public static void verifySignCert(SealGM sealGM, Certificate[] chain) throws CertificateEncodingException {
        for (byte[] cert : sealGM.getCertList()) {
            if (Arrays.equals(cert, chain[0].getEncoded())) {
                return;
            }
        }
        throw new KGErrorSm2VerifyException("签章证书不在印章[" + sealGM.getName() + "]的证书列表中！");
    }
}
