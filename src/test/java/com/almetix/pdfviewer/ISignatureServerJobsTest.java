/*
 * Checks the user and seal lookup jobs (getSeals, getUser, getPhone, sendCaptcha, getPrepareSeal
 * and handleCilentSeal) against the users, seals and captchas that StandInData holds, including
 * refusals for a wrong password, an unknown user and an empty name list. Each test builds its own
 * request bodies and reads no document.
 */
package com.almetix.pdfviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.stubs.server.StandInData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ISignatureServerJobsTest extends TestSupport {

    private static JSONObject getSeals(String json) throws Exception {
        // Sets action and keySN on top of the parsed JSON, so a keySN in the text is always
        // replaced by T001.
        JSONObject body = JSONObject.parseObject(json);
        body.put("action", "getSeals");
        body.put("keySN", "T001");
        return postJson(body);
    }

    @Test
    public void getSealsPtAndGmFilteredAndRefused() throws Exception {
        JSONArray pt = getSeals("{password:'123456',sealType:'PT'}").getJSONArray("seals");
        // T001 has two PT seals; the second is the unit seal.
        assertEquals(2, pt.size());
        assertEquals("测试单位公章", pt.getJSONObject(1).getString("signName"));
        assertEquals("PT", pt.getJSONObject(1).getString("sealtag"));
        assertEquals("张三", pt.getJSONObject(1).getString("userName"));
        // The expected height is 2 × 28.346457 ≈ 56.693, within a tolerance of 0.001.
        assertEquals(2 * 28.346457F, pt.getJSONObject(0).getFloatValue("height"), 0.001);
        JSONObject gm = getSeals("{password:'123456',sealType:'GM'}").getJSONArray("seals").getJSONObject(0);
        assertEquals("GM", gm.getString("sealtag"));
        assertEquals(2, gm.getIntValue("version"));
        assertEquals("测试单位合同章", gm.getString("signName"));
        // filterSealNames is a JSON array written inside a string and keeps only the named seals.
        JSONArray one = getSeals("{password:'123456',sealType:'PT',filterSealNames:'[\"测试单位公章\"]'}").getJSONArray("seals");
        assertEquals(1, one.size());
        assertEquals("测试单位公章", one.getJSONObject(0).getString("signName"));
        JSONObject wrong = getSeals("{password:'000000',sealType:'PT'}");
        assertFalse(wrong.getBooleanValue("status"));
        assertEquals("密码错误！", wrong.getString("message"));
    }

    @Test
    public void getUserAndRefusal() throws Exception {
        JSONObject user = postJson(JSONObject.parseObject("{action:'getUser',keySN:'T002',password:'654321'}"));
        assertTrue(user.getBooleanValue("status"));
        assertEquals("T002", user.getString("keySN"));
        assertEquals("李四", user.getString("userName"));
        assertEquals("测试单位", user.getString("unitName"));
        assertFalse(postJson(JSONObject.parseObject("{action:'getUser',keySN:'T002',password:'1'}")).getBooleanValue("status"));
    }

    @Test
    public void getPhoneAndSendCaptcha() throws Exception {
        assertEquals("13800000002", postJson(JSONObject.parseObject("{action:'getPhone',keySN:'T002'}")).getString("phone"));
        assertTrue(postJson(JSONObject.parseObject("{action:'sendCaptcha',keySN:'T002'}")).getBooleanValue("status"));
        // sendCaptcha stores a six-digit code for the user.
        assertTrue(StandInData.get().captcha("T002").matches("\\d{6}"));
        JSONObject unknown = postJson(JSONObject.parseObject("{action:'sendCaptcha',keySN:'T009'}"));
        assertEquals("用户[T009]不存在！", unknown.getString("message"));
    }

    @Test
    public void getPrepareSealGivesGreyTransparentImages() throws Exception {
        // Seal names are given as one comma-separated string, and the reply keeps that order, so
        // T002's seal comes second.
        JSONArray seals = postJson(JSONObject.parseObject("{action:'getPrepareSeal',sealNames:'张三签名,李四签名'}")).getJSONArray("seals");
        assertEquals(2, seals.size());
        JSONObject seal = seals.getJSONObject(1);
        assertEquals("T002", seal.getString("keysn"));
        // 4 × 28.346457 ≈ 113.386.
        assertEquals(4 * 28.346457F, seal.getFloatValue("width"), 0.001);
        // substring(22) removes the 22-character "data:image/png;base64," prefix before decoding.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(seal.getString("imgdata").substring(22))));
        // The top-left pixel has alpha 0, so the image background is transparent.
        assertEquals(0, image.getRGB(0, 0) >>> 24);
        int grey = 0;
        // Counts opaque 0x696969 grey pixels along the middle row; at least one shows the name was
        // drawn in grey.
        for (int x = 0; x < image.getWidth(); x++) {
            grey += image.getRGB(x, image.getHeight() / 2) == 0xff696969 ? 1 : 0;
        }
        assertTrue(grey > 0);
        try {
            // An empty name list makes post throw instead of returning a refusal.
            post(JSONObject.parseObject("{action:'getPrepareSeal',sealNames:''}"));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("印章名称列表为空！", e.getMessage());
        }
    }

    @Test
    public void handleCilentSealReadsGmSealDataAndClientTableImages() throws Exception {
        // stampType 2 makes the seals entries Base64 GM seal data.
        JSONObject body = JSONObject.parseObject("{action:'handleCilentSeal',keySN:'T001',unitName:'U',stampType:'2'}");
        byte[] sealData = StandInData.get().gmSealData("T001", "测试单位合同章");
        body.put("seals", new String[] {Base64.getEncoder().encodeToString(sealData)});
        JSONObject gm = postJson(body).getJSONArray("seals").getJSONObject(0);
        assertEquals("测试单位合同章", gm.getString("signName"));
        // 40 × 2.8346457 ≈ 113.386.
        assertEquals(40 * 2.8346457F, gm.getFloatValue("width"), 0.001);
        assertTrue(gm.getString("imgdata").startsWith("data:image/png;base64,iVBOR"));

        // A 65-character custom Base64 table; the client's image text is this table followed by
        // the data encoded with it.
        String table = "zyxwvutsrqponmlkjihgfedcbaZYXWVUTSRQPONMLKJIHGFEDCBA9876543210/+*";
        KGBase64 own = new KGBase64();
        own.setBase64Table(table);
        byte[] img = {1, 2, 3, 4, 5};
        JSONObject seal = JSONObject.parseObject("{username:'张三',signsn:'S1',signname:'N',width:4,height:2,imgext:'.png',sealtag:'PT'}");
        seal.put("imgdata", table + own.encode(img));
        // With stampType 0 the seals are client objects with lower-case keys, which the reply
        // returns in camel case.
        body.put("stampType", "0");
        body.put("seals", new JSONObject[] {seal});
        JSONObject client = postJson(body).getJSONArray("seals").getJSONObject(0);
        // The five image bytes must come back unchanged, re-encoded in standard Base64 as a PNG
        // data URL.
        assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(img), client.getString("imgdata"));
        assertEquals("S1", client.getString("signSN"));
    }
}
