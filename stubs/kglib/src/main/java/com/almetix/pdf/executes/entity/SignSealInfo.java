package com.almetix.pdf.executes.entity;

/**
 * Stand-in for the maker's parsed SES_Signature.
 */
public class SignSealInfo {
    public byte[] getSignData() {
        throw new UnsupportedOperationException();
    }

    public byte[] getTosignData() {
        throw new UnsupportedOperationException();
    }

    public byte[] getCert() {
        throw new UnsupportedOperationException();
    }

    public String getSignDate() {
        throw new UnsupportedOperationException();
    }

    public byte[] getHash() {
        throw new UnsupportedOperationException();
    }

    public String getEsId() {
        throw new UnsupportedOperationException();
    }

    public byte[] getSesSignature() {
        throw new UnsupportedOperationException();
    }
}
