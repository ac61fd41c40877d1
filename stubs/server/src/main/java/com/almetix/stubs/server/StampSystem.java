/*
 * Dispatches JSON POSTs on the part of the path after its first segment, and reports any exception
 * as code 1 with its message. Each call except randomN and scan goes through check, which removes
 * the randomN from the in-memory map, so a client must fetch a fresh one from /api/randomN for
 * each request. The QR login needs its calls in this order: get issues a code, scan binds a
 * qrUsers entry to it, and user/get polls for that binding up to 20 times at 100 ms, about two
 * seconds. deleteQrUid then drops the code. textDigitalSign stores a record under a
 * timestamp-plus-counter id, which getBlockChainData returns later.
 */
package com.almetix.stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the e-seal (stamp) system: JSON POST API. Every call but /api/randomN and the phone's
 * /qrcode/api/scan carries randomN + checkCode = base64(hex(SHA-256(randomN + salt))); a randomN serves once.
 * GB seals, text signing (GB/T 38540 v4 SES_Signature, made with the seal's own key) with stamp-data records,
 * and QR-scan logins.
 */
class StampSystem implements HttpHandler {
    private final StandInData data;
    private final Map<String, String> randoms = new ConcurrentHashMap<String, String>();
    private final Map<String, JSONObject> records = new ConcurrentHashMap<String, JSONObject>();
    private final Set<String> qrcodes = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> scans = new ConcurrentHashMap<String, JSONObject>();
    private final AtomicInteger count = new AtomicInteger();

    StampSystem(StandInData data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject ret = new JSONObject();
        try {
            JSONObject in = JSONObject.parseObject(new String(StandInServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (!path.endsWith("/api/randomN") && !path.endsWith("/qrcode/api/scan")) {
                check(in);
            }
            call(path.substring(path.indexOf("/", 1)), in, ret);
            ret.put("code", "0");
        } catch (Exception e) {
            ret.put("code", "1");
            ret.put("message", StandInServer.message(e));
        }
        StandInServer.reply(exchange, "application/json;charset=UTF-8", ret.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private void check(JSONObject in) throws Exception {
        String randomN = in.getString("randomN");
        String appid = randomN == null ? null : randoms.remove(randomN);
        if (appid == null) {
            throw new IllegalArgumentException("随机数无效或已使用！");
        }
        String hex = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest((randomN + data.data.getJSONObject("apps").getString(appid)).getBytes(StandardCharsets.UTF_8)));
        if (!Base64.getEncoder().encodeToString(hex.getBytes(StandardCharsets.UTF_8)).equals(in.getString("checkCode"))) {
            throw new IllegalArgumentException("校验码错误！");
        }
    }

    private void call(String api, JSONObject in, JSONObject ret) throws Exception {
        if (api.equals("/api/randomN")) {
            String appid = in.getString("appid");
            if (appid == null || !data.data.getJSONObject("apps").containsKey(appid)) {
                throw new IllegalArgumentException("应用[" + appid + "]不存在！");
            }
            String randomN = Long.toString(StandInData.RANDOM.nextLong() & Long.MAX_VALUE);
            randoms.put(randomN, appid);
            ret.put("randomN", randomN);
        } else if (api.equals("/api/getSealByEsid")) {
            JSONObject seal = data.gbSeal(in.getString("esid"));
            ret.put("sealData", Base64.getEncoder().encodeToString((byte[]) seal.get("sealData")));
            ret.put("keySn", seal.getString("keySn"));
            ret.put("orgName", seal.getString("orgName"));
        } else if (api.equals("/api/textDigitalSign")) {
            JSONObject seal = data.gbSeal(in.getString("sealCode"));
            Date now = new Date();
            String id = new SimpleDateFormat("yyyyMMddHHmmss").format(now) + String.format("%04d", count.incrementAndGet());
            byte[] digest = MessageDigest.getInstance("SM3", StandInData.BC).digest(Base64.getDecoder().decode(in.getString("base64Content")));
            DERSequence toSign = StandInData.seq(new ASN1Integer(4), ASN1Primitive.fromByteArray((byte[]) seal.get("sealData")),
                    new DERGeneralizedTime(now), new DERBitString(digest), new DERIA5String(id));
            byte[] ses = StandInData.seq(toSign, new DEROctetString(((X509Certificate) seal.get("cert")).getEncoded()),
                    new ASN1ObjectIdentifier("1.2.156.10197.1.501"), new DERBitString(StandInData.sign(((KeyPair) seal.get("key")).getPrivate(), toSign.getEncoded()))).getEncoded();
            JSONObject record = new JSONObject(true);
            record.put("stampDataID", id);
            record.put("sealCode", in.getString("sealCode"));
            record.put("sealName", seal.getString("name"));
            record.put("orderId", in.getString("orderId"));
            record.put("title", in.getString("title"));
            record.put("dataHash", Hex.toHexString(digest));
            record.put("signatureHash", Hex.toHexString(MessageDigest.getInstance("SM3", StandInData.BC).digest(ses)));
            record.put("signTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
            records.put(id, record);
            ret.put("stampDataID", id);
            ret.put("signedValue", Base64.getEncoder().encodeToString(ses));
        } else if (api.equals("/api/getBlockChainData")) {
            JSONArray list = new JSONArray();
            for (Object id : in.getJSONArray("stampDataIDs")) {
                if (!records.containsKey(id)) {
                    throw new IllegalArgumentException("存证数据[" + id + "]不存在！");
                }
                list.add(records.get(id));
            }
            ret.put("blockChainDatas", list);
        } else if (api.equals("/qrcode/api/get")) {
            String qrcode = Long.toHexString(StandInData.RANDOM.nextLong());
            qrcodes.add(qrcode);
            BitMatrix matrix = new QRCodeWriter().encode(qrcode, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 200; y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            ret.put("img", Base64.getEncoder().encodeToString(png.toByteArray()));
            ret.put("qrcode", qrcode);
        } else if (api.equals("/qrcode/api/scan")) {
            String qrcode = qrcode(in.getString("qrcode"));
            for (Object o : data.data.getJSONArray("qrUsers")) {
                if (((JSONObject) o).getString("userUid").equals(in.getString("userUid"))) {
                    scans.put(qrcode, (JSONObject) o);
                    return;
                }
            }
            throw new IllegalArgumentException("用户[" + in.getString("userUid") + "]不存在！");
        } else if (api.equals("/qrcode/api/user/get")) {
            String qrcode = qrcode(in.getString("qrcode"));
            for (int i = 0; i < 20 && !scans.containsKey(qrcode); i++) {
                Thread.sleep(100);
            }
            JSONObject user = scans.get(qrcode);
            if (user == null) {
                throw new IllegalArgumentException("用户未扫码！");
            }
            JSONObject userInfo = new JSONObject();
            userInfo.put("userUid", user.getString("userUid"));
            userInfo.put("qrCodeUserName", user.getString("name"));
            JSONArray seals = new JSONArray();
            for (Object esid : user.getJSONArray("esids")) {
                JSONObject seal = data.gbSeal((String) esid), item = new JSONObject();
                item.put("sealData", Base64.getEncoder().encodeToString((byte[]) seal.get("sealData")));
                item.put("keysn", seal.getString("keySn"));
                item.put("esid", esid);
                item.put("isGmSeal", false);
                seals.add(item);
            }
            ret.put("qrCodeUid", qrcode);
            ret.put("userInfo", userInfo);
            ret.put("sealDatas", seals);
        } else if (api.equals("/qrcode/api/deleteQrUid")) {
            scans.remove(qrcode(in.getString("qrCodeUid")));
            qrcodes.remove(in.getString("qrCodeUid"));
        } else {
            throw new IllegalArgumentException("接口不存在：" + api);
        }
    }

    private String qrcode(String qrcode) {
        if (qrcode == null || !qrcodes.contains(qrcode)) {
            throw new IllegalArgumentException("二维码[" + qrcode + "]不存在或已失效！");
        }
        return qrcode;
    }
}
