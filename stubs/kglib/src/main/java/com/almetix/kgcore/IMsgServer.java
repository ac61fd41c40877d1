package com.almetix.kgcore;

/**
 * Stand-in for the maker's MsgServer packet: named values sent to and read back from the iSignature server.
 */
public class IMsgServer {
    public void setCharset(String charset) {
        throw new UnsupportedOperationException();
    }

    public void SetMsgByName(String name, String value) {
        throw new UnsupportedOperationException();
    }

    public String GetMsgByName(String name) {
        throw new UnsupportedOperationException();
    }

    public String DecodeBase64(String value) {
        throw new UnsupportedOperationException();
    }
}
