package com.almetix.encrypt;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the maker's signature check with a certificate's public key (JCA, e.g. SHA256withRSA).
 */
public class KGSignature {
    public static boolean verify(X509Certificate cert, byte[] signature, byte[] data, String digestAlgorithm) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance(digestAlgorithm);
        verifier.initVerify(cert.getPublicKey());
        verifier.update(data);
        return verifier.verify(signature);
    }
}
