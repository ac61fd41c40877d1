package com.almetix.encrypt;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the maker's KGBase64: Base64 over a settable 65-character table
 * (64 alphabet characters, then the padding character).
 */
public class KGBase64 {
    private static final String DEFAULT_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    private String table = DEFAULT_TABLE;

    public void setBase64Table(String table) {
        this.table = table;
    }

    public String encode(byte[] data) {
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        char pad = table.charAt(64);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xff;
            sb.append(table.charAt(n >> 18 & 63)).append(table.charAt(n >> 12 & 63));
            sb.append(i + 1 < data.length ? table.charAt(n >> 6 & 63) : pad);
            sb.append(i + 2 < data.length ? table.charAt(n & 63) : pad);
        }
        return sb.toString();
    }

    public byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        char pad = table.charAt(64);
        int n = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == pad) {
                break;
            }
            int v = table.indexOf(c);
            if (v < 0 || v > 63) {
                continue;
            }
            n = n << 6 | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write(n >> bits & 0xff);
            }
        }
        return out.toByteArray();
    }
}
