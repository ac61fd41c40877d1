package com.almetix.pdf;

/**
 * Stand-in for the maker's second step of an SM2 (GM.PkiLite) signature made by the client's key.
 */
public class DigitalSignatureByKeySM2 {
    public void setSigKeepData(String sigKeepData) {
        throw new UnsupportedOperationException();
    }

    public int getSealVersion() {
        throw new UnsupportedOperationException();
    }

    public void write(String preFile, byte[] contents) throws Exception {
        throw new UnsupportedOperationException();
    }
}
