package com.almetix.pdf.executes.signature.sm2;

import java.io.IOException;

import org.kg.bouncycastle.asn1.ASN1Sequence;

/**
 * Stand-in for the maker's GB/T 38540 v4 SES_Signature builder.
 */
public class SesSignature {
    public static SesSignature getSesSignature(ASN1Sequence toSign, byte[] cert, byte[] signature, String timeStamp) {
        throw new UnsupportedOperationException();
    }

    public byte[] getEncoded() throws IOException {
        throw new UnsupportedOperationException();
    }
}
