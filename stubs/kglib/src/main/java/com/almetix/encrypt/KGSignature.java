package com.almetix.encrypt;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the maker's signature check with a certificate's public key.
 */
public class KGSignature {
    public static boolean verify(X509Certificate cert, byte[] signature, byte[] data, String digestAlgorithm) {
        throw new UnsupportedOperationException();
    }
}
