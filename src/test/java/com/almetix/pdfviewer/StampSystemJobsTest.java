package com.almetix.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class StampSystemJobsTest extends TestSupport {

    @Test
    public void getSealsGbFromTheStampSystem() throws Exception {
        JSONObject ret = postJson(JSONObject.parseObject("{action:'getSeals',sealType:'GB'}"));
        assertTrue(ret.getBooleanValue("status"));
        JSONArray seals = ret.getJSONArray("seals");
        // Two GB seals are listed; the second, of esid 11010000000002, is checked field by field.
        assertEquals(2, seals.size());
        JSONObject seal = seals.getJSONObject(1);
        assertEquals("11010000000002", seal.getString("esid"));
        assertEquals("测试单位财务章", seal.getString("signName"));
        assertEquals("T001", seal.getString("keySN"));
        assertEquals("GB", seal.getString("sealType"));
        // 2.8346457 is 72/25.4, points per millimetre, so 38 gives about 107.72.
        assertEquals(38 * 2.8346457F, seal.getFloatValue("width"), 0.001);
        assertTrue(seal.getString("imgdata").startsWith("data:image/png;base64,iVBOR"));
    }

    @Test
    public void verifyBlockChainReadsTheRecordsOfTwoStamps() throws Exception {
        JSONArray ids = new JSONArray();
        for (String text : new String[] {"first", "second"}) {
            // Each text is stamped with seal 11010000000001 and order id o-first or o-second, and
            // stampDataID names the record made.
            SignatureStampUtils stamp = new SignatureStampUtils(Contants.STAMP_SYSTEM_URL, Contants.SALT, Contants.APPID, "11010000000001", "o-" + text, "t");
            ids.add(stamp.textDigitalSign(text.getBytes("UTF-8")).getString("stampDataID"));
        }
        JSONObject body = new JSONObject();
        body.put("action", "verifyBlockChain");
        body.put("stampDataIDs", ids);
        // verifyBlockChain answers with a bare JSON array, one record per id in request order.
        JSONArray records = JSONArray.parseArray(post(body).getContentAsString());
        assertEquals(2, records.size());
        assertEquals(ids.get(1), records.getJSONObject(1).getString("stampDataID"));
        assertEquals("o-second", records.getJSONObject(1).getString("orderId"));
        SM3Digest sm3 = new SM3Digest();
        // dataHash is the hex SM3 digest of the stamped text; 6 is the byte length of "second".
        sm3.update("second".getBytes("UTF-8"), 0, 6);
        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);
        assertEquals(Hex.toHexString(hash), records.getJSONObject(1).getString("dataHash"));
        // One unknown id makes the whole request fail: post throws a RuntimeException ending with
        // the stamp system's message.
        ids.add("nosuch");
        try {
            post(body);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("message:存证数据[nosuch]不存在！"));
        }
    }

    @Test
    public void qrCodeImageDecodesToItsCodeAndScanGivesTheUser() throws Exception {
        JSONObject ret = postJson(JSONObject.parseObject("{action:'getQrCodeImage',way:'android'}"));
        assertTrue(ret.getBooleanValue("status"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(ret.getString("qrCodeImg"))));
        // Reads all pixels as ARGB, row by row with a stride of the image width, as
        // RGBLuminanceSource expects.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        String qrcode = ret.getString("qrcode");
        // ZXing must read the image back to the same qrcode string the answer carries.
        assertEquals(qrcode, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText());

        JSONObject query = new JSONObject();
        query.put("action", "getQrCodeUserInfo");
        query.put("qrcode", qrcode);
        // Before any scan, the stamp system answers code 1.
        JSONObject none = postJson(query);
        assertEquals(1, none.getIntValue("code"));
        assertEquals("用户未扫码！", none.getString("message"));

        JSONObject scan = new JSONObject();
        scan.put("qrcode", qrcode);
        scan.put("userUid", "U1001");
        // Simulates the phone scan by posting qrcode and userUid straight to the stamp system's
        // /qrcode/api/scan.
        new PVHttpUtil().getResult(Contants.STAMP_SYSTEM_URL + "/qrcode/api/scan", scan);
        // The same query now returns code 0 with the scanning user's name and seals.
        JSONObject user = postJson(query);
        assertEquals(0, user.getIntValue("code"));
        assertEquals("U1001", user.getString("qrCodeUserUid"));
        assertEquals("王五", user.getString("qrCodeUserName"));
        JSONObject seal = user.getJSONArray("seal").getJSONObject(0);
        assertEquals("测试单位电子公章", seal.getString("signName"));
        assertEquals("GB", seal.getString("sealtag"));
        assertEquals(4, seal.getIntValue("version"));
    }
}
