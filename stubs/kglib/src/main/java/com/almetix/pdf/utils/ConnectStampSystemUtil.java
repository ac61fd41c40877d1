package com.almetix.pdf.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the maker's stamp-system client.
 */
public class ConnectStampSystemUtil {
    public ConnectStampSystemUtil(String url, String salt, String appid, String esid) {
    }

    public JSONObject getSealByEsid() {
        throw new UnsupportedOperationException();
    }
}
