package com.almetix.kgcore;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's JSON-over-HTTP client: POSTs the JSON, returns the reply's body.
 */
public class HttpUtil {
    public String getResult(String url, JSONObject json) {
        return new String(post(url, "application/json;charset=UTF-8", json.toJSONString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    static byte[] post(String url, String contentType, byte[] body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
