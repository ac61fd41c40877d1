/*
 * Turns seals supplied by the client into the JSON entries the viewer uses, then replies with
 * them, plus appKey when it is configured. With stampType "2", each array element is a base64 GM
 * seal structure parsed for name, size and picture. Otherwise each element is an object of image
 * fields, and its imgdata is re-encoded from a custom base64 alphabet to the standard one. The
 * class also holds a two-step exchange with the service at yypt.url, where each request wraps its
 * JSON as base64 in a data field.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PVHttpUtil;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.kg.bouncycastle.util.encoders.Hex;

public class HandleCilentSealAction implements PdfActionInter {
    private static final boolean CHECKAUTHORIZATION = false;

    public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
        JSONObject retObj = new JSONObject();
        if (pdfFileResource == null) {
            pdfFileResource = PdfFileResourceManager.getPdfFileResource();
        }

        String keySN = pdfFileResource.getkeySN(params.getString("keySN"));
        JSONArray clientSeals = params.getJSONArray("seals");
        String unitName = params.getString("unitName");
        String stampType = params.getString("stampType");
        KGBase64 base64 = new KGBase64();
        JSONArray seals = new JSONArray();

        // stampType does not change inside the loop, so every element of one request is handled
        // the same way.
        for (int i = 0; i < clientSeals.size(); ++i) {
            if ("2".equals(stampType)) {
                String clientSeal = clientSeals.getString(i);
                byte[] seal = base64.decode(clientSeal);
                SealGM sealObject = SealUtil.getSealInfo(seal);
                JSONObject sealObj = new JSONObject();
                // keySN and unitName for every entry come from the request, not from the seal.
                sealObj.put("keySN", keySN);
                sealObj.put("unitName", unitName);
                sealObj.put("signName", sealObject.getName());
                // The GM branch scales by 2.8346457 and the other branch by 28.346457, so 40 here
                // becomes about 113.39.
                sealObj.put("width", sealObject.getWidth() * 2.8346457F);
                sealObj.put("height", sealObject.getHeight() * 2.8346457F);
                String imgType = sealObject.getPicType();
                sealObj.put("imgExt", imgType);
                sealObj.put("signSN", "");
                byte[] imgdata = sealObject.getPicData();
                sealObj.put("imgdata", "data:image/" + imgType + ";base64," + base64.encode(imgdata));
                // The client's base64 string is kept as sealData, and this branch sets no sealtag.
                sealObj.put("sealData", clientSeal);
                seals.add(sealObj);
            } else {
                JSONObject client_seal = clientSeals.getJSONObject(i);
                JSONObject sealObj = new JSONObject();
                sealObj.put("keySN", keySN);
                sealObj.put("userName", client_seal.getString("username"));
                sealObj.put("unitName", unitName);
                sealObj.put("signSN", client_seal.getString("signsn"));
                sealObj.put("signName", client_seal.getString("signname"));
                sealObj.put("width", client_seal.getFloat("width") * 28.346457F);
                sealObj.put("height", client_seal.getFloat("height") * 28.346457F);
                // imgext is expected with one leading character, so ".gif" gives gif.
                String imgType = client_seal.getString("imgext").substring(1);
                sealObj.put("imgExt", imgType);
                String imgdata = client_seal.getString("imgdata");
                // The first 65 characters carry the base64 alphabet used for the rest of the data
                String imgdataTable = imgdata.substring(0, 65);
                // The same base64 instance decodes with the client's alphabet and then encodes the
                // output, so the table must be reset before encode and before the next element.
                // For imgdata 65+n characters long, the first 65 form the table and the remaining
                // n are decoded.
                base64.setBase64Table(imgdataTable);
                byte[] imgb = base64.decode(imgdata.substring(65));
                String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
                // Restores the standard 64 characters plus the padding character.
                base64.setBase64Table(table);
                sealObj.put("imgdata", "data:image/" + imgType + ";base64," + base64.encode(imgb));
                sealObj.put("sealtag", client_seal.getString("sealtag"));
                seals.add(sealObj);
            }
        }

        retObj.put("status", true);
        retObj.put("seals", seals);
        // appKey from configuration is added only when it is set.
        if (Contants.getProperty("appKey") != null) {
            retObj.put("appKey", Contants.getProperty("appKey"));
        }

        response.getWriter().println(retObj.toJSONString());
    }

    /**
     * Sends {appKey, randomA} as UTF-8 JSON, base64 encoded in a data field, to the getRandomN
     * endpoint and returns the parsed reply.
     */
    private JSONObject getRandomN(String randomA) throws Exception {
        String url = Contants.getProperty("yypt.url") + "/api/auth/jwt/getRandomN";
        JSONObject queryJson = new JSONObject();
        queryJson.put("appKey", Contants.getProperty("appKey"));
        queryJson.put("randomA", randomA);
        KGBase64 base64 = new KGBase64();
        String data = base64.encode(queryJson.toString().getBytes("UTF-8"));
        JSONObject dataObj = new JSONObject();
        dataObj.put("data", data);
        PVHttpUtil httpUtil = new PVHttpUtil();
        String result = httpUtil.getResult(url, dataObj);
        return JSONObject.parseObject(result);
    }

    /**
     * Makes a randomA, fetches randomN, and returns that reply unchanged when its code is not "0".
     * Otherwise it decodes the data, computes the MD5 hex of randomN followed by appSalt, and
     * posts appKey, randomA, checkCode and keySn to the second endpoint.
     */
    private JSONObject authKeySnByAppkey(String keysn) throws Exception {
        String url = Contants.getProperty("yypt.url") + "/api/auth/jwt/authKeySnByAppkey";
        String randomA = this.getRandomNumber();
        JSONObject retObj = this.getRandomN(randomA);
        if (!"0".equals(retObj.getString("code"))) {
            return retObj;
        } else {
            KGBase64 base64 = new KGBase64();
            // new String without a charset decodes with the platform default charset.
            String dataStr = new String(base64.decode(retObj.getString("data")));
            String checkCode = this.md5Hex(JSONObject.parseObject(dataStr).getString("randomN") + Contants.getProperty("appSalt"));
            JSONObject queryJson = new JSONObject();
            queryJson.put("appKey", Contants.getProperty("appKey"));
            queryJson.put("randomA", randomA);
            queryJson.put("checkCode", checkCode);
            queryJson.put("keySn", keysn);
            String data = base64.encode(queryJson.toString().getBytes("UTF-8"));
            JSONObject dataObj = new JSONObject();
            dataObj.put("data", data);
            PVHttpUtil httpUtil = new PVHttpUtil();
            String result = httpUtil.getResult(url, dataObj);
            return JSONObject.parseObject(result);
        }
    }

    /**
     * Hashes the UTF-8 bytes and returns the 16-byte digest as 32 hex characters.
     */
    private String md5Hex(String inputStr) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(inputStr.getBytes("utf-8"));
        byte[] result = md5.digest();
        return new String(Hex.encode(result));
    }

    /**
     * Builds 16 decimal digits from java.util.Random, with leading zeros allowed, for example
     * "0384172659012345".
     */
    public String getRandomNumber() {
        Random random = new Random();
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < 16; ++i) {
            builder.append(random.nextInt(10));
        }

        return builder.toString();
    }
}
