package com.kgofd.encrypt;

import java.util.Base64;

/**
 * Stand-in for the maker's OFD KGBase64: standard Base64.
 */
public class KGBase64 {
    public String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
