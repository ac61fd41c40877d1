package com.almetix.pdf.utils;

import com.alibaba.fastjson.JSONObject;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.HttpUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the maker's stamp-system client: a seal by its esid ({code, sealData, keySn, orgName}),
 * after /api/randomN, with checkCode = base64(hex(SHA-256(randomN + salt))).
 */
public class ConnectStampSystemUtil {
    private final String url;
    private final String salt;
    private final String appid;
    private final String esid;

    public ConnectStampSystemUtil(String url, String salt, String appid, String esid) {
        this.url = url;
        this.salt = salt;
        this.appid = appid;
        this.esid = esid;
    }

    public JSONObject getSealByEsid() throws NoSuchAlgorithmException {
        JSONObject query = new JSONObject();
        query.put("appid", appid);
        String randomN = call("/api/randomN", query).getString("randomN");
        query.put("randomN", randomN);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((randomN + salt).getBytes(StandardCharsets.UTF_8));
        query.put("checkCode", Base64.getEncoder().encodeToString(Hex.toHexString(hash).getBytes(StandardCharsets.UTF_8)));
        query.put("esid", esid);
        return call("/api/getSealByEsid", query);
    }

    private JSONObject call(String api, JSONObject query) {
        JSONObject ret = JSONObject.parseObject(new HttpUtil().getResult(url + api, query));
        if (!"0".equals(ret.getString("code"))) {
            throw new KGServerInterfaceErrorException("从电子印章系统获取印章数据异常, code=" + ret.getString("code") + ", message:" + ret.getString("message"));
        }
        return ret;
    }
}
