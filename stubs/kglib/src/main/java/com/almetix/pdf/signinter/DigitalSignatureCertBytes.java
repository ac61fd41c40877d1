package com.almetix.pdf.signinter;

/**
 * Stand-in for the maker's interface of a server signer whose certificate comes as bytes with the signature.
 */
public interface DigitalSignatureCertBytes extends DigitalSignatureByServer {
    byte[] getCert();
}
