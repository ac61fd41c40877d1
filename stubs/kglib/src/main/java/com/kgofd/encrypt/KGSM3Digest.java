package com.kgofd.encrypt;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * Stand-in for the maker's SM3 digest of a stream (BouncyCastle's SM3Digest).
 */
public class KGSM3Digest {
    public static byte[] getSm3Digest(InputStream in) throws IOException {
        SM3Digest sm3 = new SM3Digest();
        byte[] buff = new byte[8192];
        int len;
        try {
            while ((len = in.read(buff)) != -1) {
                sm3.update(buff, 0, len);
            }
        } finally {
            in.close();
        }
        byte[] out = new byte[sm3.getDigestSize()];
        sm3.doFinal(out, 0);
        return out;
    }
}
