package com.almetix.pdf.executes.electronicseal;

/**
 * Stand-in for the maker's digest interface used for e-seal hashes.
 */
public interface KGMessageDigest {
    void update(byte[] data);

    byte[] digest();
}
