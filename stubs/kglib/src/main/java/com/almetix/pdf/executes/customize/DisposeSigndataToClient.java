package com.almetix.pdf.executes.customize;

/**
 * Stand-in for the maker's packing of a client signature with its certificate.
 */
public class DisposeSigndataToClient {
    public static byte[] spellSignadata(String cert, byte[] signData) {
        throw new UnsupportedOperationException();
    }

    public static byte[] dismantleSigndata(byte[] data) {
        throw new UnsupportedOperationException();
    }
}
