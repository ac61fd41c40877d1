/*
 * Posts a JSON body over HttpURLConnection and returns the response body as a UTF-8 string.
 * checkSealStats uses this to call the seal server's checkSealStats endpoint and reduce the reply
 * to its code and message. Both methods are instance methods and the class holds no state.
 */
package com.almetix.pdfviewer;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class PVHttpUtil {
    /**
     * The value is in milliseconds and is used for both the connect timeout and the read timeout.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    public String getResult(String url, JSONObject json) throws IOException {
        return getResult(url, json, DEFAULT_TIMEOUT);
    }

    public String getResult(String url, JSONObject json, int timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        try {
            out.write(json.toJSONString().getBytes("UTF-8"));
        } finally {
            // The request body stream is closed before the response code is read.
            IOUtils.closeQuietly(out);
        }
        // Status codes of 400 and above read the error stream, so an error body comes back as a
        // normal string instead of an exception.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        try {
            return new String(IOUtils.toByteArray(in), "UTF-8");
        } finally {
            IOUtils.closeQuietly(in);
            conn.disconnect();
        }
    }

    /**
     * 到签章服务器验证印章状态（是否吊销）
     *
     * @param sealData 签章数据（Base64）
     * @return code（"0"为有效）及message
     */
    public Map<String, Object> checkSealStats(String url, String sealData) throws IOException {
        JSONObject jObject = new JSONObject();
        jObject.put("sealData", sealData);
        // The service path is appended directly, so a url ending in "/" produces a double slash. A
        // reply that is not JSON makes the parse throw.
        JSONObject retObj = JSONObject.parseObject(getResult(url + "/checkSealStats", jObject));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("code", retObj.getString("code"));
        map.put("message", retObj.getString("message"));
        return map;
    }
}
