package com.almetix.pdf.executes.signature.sm2;

import java.io.IOException;

import org.kg.bouncycastle.asn1.ASN1Sequence;

/**
 * Stand-in for the maker's GM/T 0031 v2 SES_Signature builder.
 */
public class GMSesSignature {
    public static GMSesSignature getGMSesSignature(ASN1Sequence toSign, byte[] signature) {
        throw new UnsupportedOperationException();
    }

    public byte[] getEncoded() throws IOException {
        throw new UnsupportedOperationException();
    }
}
