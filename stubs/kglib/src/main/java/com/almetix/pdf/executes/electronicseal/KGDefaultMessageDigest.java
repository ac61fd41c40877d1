package com.almetix.pdf.executes.electronicseal;

import org.kg.bouncycastle.crypto.digests.SM3Digest;

/**
 * Stand-in for the maker's default e-seal digest: SM3.
 */
public class KGDefaultMessageDigest implements KGMessageDigest {
    private final SM3Digest sm3 = new SM3Digest();

    @Override
    public void update(byte[] data) {
        sm3.update(data, 0, data.length);
    }

    @Override
    public byte[] digest() {
        byte[] out = new byte[sm3.getDigestSize()];
        sm3.doFinal(out, 0);
        return out;
    }
}
