package com.almetix.kgcore;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's MsgServer packet: named values sent to and read back from the iSignature server
 * (KGHttpUtils.sendPacktToServer), their text in the packet's charset.
 */
public class IMsgServer {
    String charset = "GBK";
    final Map<String, String> values = new LinkedHashMap<String, String>();

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void SetMsgByName(String name, String value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    public String GetMsgByName(String name) {
        return values.get(name);
    }

    public String DecodeBase64(String value) {
        return new String(Base64.getDecoder().decode(value), Charset.forName(charset));
    }
}
