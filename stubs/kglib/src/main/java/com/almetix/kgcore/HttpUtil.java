package com.almetix.kgcore;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the maker's JSON-over-HTTP client.
 */
public class HttpUtil {
    public String getResult(String url, JSONObject json) {
        throw new UnsupportedOperationException();
    }
}
