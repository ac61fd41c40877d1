package com.almetix.pdf.signinter;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the maker's interface of a signer the server side holds.
 */
public interface DigitalSignatureByServer {
    X509Certificate[] getCertificate();

    String getEncryptionAlgorithm();

    String getHashAlgorithm();

    byte[] sign(byte[] message) throws GeneralSecurityException;
}
