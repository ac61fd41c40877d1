package com.almetix.pdf.executes.customize;

import com.almetix.encrypt.KGBase64;

/**
 * Stand-in for the maker's packing of a client signature with its certificate:
 * base64("certificate base64" + "@" + base64(signature)); dismantleSigndata takes the signature back out.
 */
public class DisposeSigndataToClient {
    public static byte[] spellSignadata(String cert, byte[] signData) {
        KGBase64 base64 = new KGBase64();
        return base64.encode((cert + "@" + base64.encode(signData)).getBytes()).getBytes();
    }

    public static byte[] dismantleSigndata(byte[] data) {
        KGBase64 base64 = new KGBase64();
        String text = new String(base64.decode(new String(data)));
        return base64.decode(text.substring(text.lastIndexOf('@') + 1));
    }
}
