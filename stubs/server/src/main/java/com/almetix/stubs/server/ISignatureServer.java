/*
 * Handles each exchange one of two ways, chosen by the path. A checkSealStats body is parsed as
 * JSON and its base64 sealData is walked as ASN.1 by isRevoked down to an esID, which is looked up
 * in the shared data's GB seals; the answer is code 0 or 1, or 2 when parsing or lookup throws.
 * Any other body is split into NAME=value lines and decoded in the charset from the Content-Type
 * header, GBK when none is named. option then dispatches on OPTION and fills an insertion-ordered
 * reply map, which is written back in the same line format, with STATUS 1 and the exception text
 * when option throws. A captcha stored for a key by APPLYSMSSERVICE is removed by the first
 * CHECKSMSSERVICE that matches it, so the two calls must come in that order.
 */
package com.almetix.stubs.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBitString;

/**
 * Stand-in for the iSignature server: MsgServer packets (POST lines NAME=base64(value in the packet's charset),
 * the reply the same with STATUS "0" or an error STATUS and MESSAGE) and /checkSealStats (JSON).
 */
class ISignatureServer implements HttpHandler {
    private final StandInData data;

    ISignatureServer(StandInData data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = StandInServer.read(exchange.getRequestBody());
        if (exchange.getRequestURI().getPath().endsWith("/checkSealStats")) {
            JSONObject ret = new JSONObject();
            try {
                boolean revoked = isRevoked(Base64.getDecoder().decode(JSONObject.parseObject(new String(body, StandardCharsets.UTF_8)).getString("sealData")));
                ret.put("code", revoked ? "1" : "0");
                ret.put("message", revoked ? "印章已吊销！" : "印章状态正常");
            } catch (Exception e) {
                ret.put("code", "2");
                ret.put("message", StandInServer.message(e));
            }
            StandInServer.reply(exchange, "application/json;charset=UTF-8", ret.toJSONString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Charset charset = Charset.forName(type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "GBK");
        Map<String, String> in = new HashMap<String, String>();
        for (String line : new String(body, StandardCharsets.ISO_8859_1).split("\n")) {
            int i = line.indexOf('=');
            if (i > 0) {
                in.put(line.substring(0, i), new String(Base64.getDecoder().decode(line.substring(i + 1).trim()), charset));
            }
        }
        Map<String, String> out = new LinkedHashMap<String, String>();
        try {
            option(in, out);
            out.put("STATUS", "0");
        } catch (Exception e) {
            out.put("STATUS", "1");
            out.put("MESSAGE", StandInServer.message(e));
        }
        StringBuilder reply = new StringBuilder();
        for (Map.Entry<String, String> e : out.entrySet()) {
            reply.append(e.getKey()).append('=').append(Base64.getEncoder().encodeToString(e.getValue().getBytes(charset))).append('\n');
        }
        StandInServer.reply(exchange, "text/plain;charset=" + charset.name(), reply.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private void option(Map<String, String> in, Map<String, String> out) throws Exception {
        String option = in.get("OPTION");
        String keySN = in.containsKey("KEYSN") ? in.get("KEYSN") : in.containsKey("VIRTUALKEYNUMBER") ? in.get("VIRTUALKEYNUMBER") : in.get("USERCODE");
        String code = in.get("AUTHORIZECODE");
        if (code != null && !data.data.getJSONObject("apps").containsKey(code)) {
            throw new IllegalArgumentException("授权码[" + code + "]无效！");
        }
        if ("GETNETFILESIGNATURESLIST".equals(option)) {
            StringBuilder users = new StringBuilder(), signatures = new StringBuilder();
            for (String name : in.get("SIGNATURENAME").split(",")) {
                for (JSONObject user : data.users.values()) {
                    for (Object seal : user.getJSONArray("seals")) {
                        if (name.equals(((JSONObject) seal).getString("name"))) {
                            users.append(users.length() > 0 ? ";" : "").append(userInfo(user));
                            signatures.append(signatures.length() > 0 ? ";" : "").append(signature(user, (JSONObject) seal));
                        }
                    }
                }
            }
            out.put("USERINFO", users.toString());
            out.put("NETFILESIGNATURES", signatures.toString());
            return;
        }
        JSONObject user = data.user(keySN);
        if ("APPLYSMSSERVICE".equals(option)) {
            String captcha = String.format("%06d", StandInData.RANDOM.nextInt(1000000));
            data.captchas.put(keySN, captcha);
            System.out.println("SMS to " + user.getString("phone") + " (" + keySN + "): captcha " + captcha);
        } else if ("CHECKSMSSERVICE".equals(option)) {
            if (!data.captchas.remove(keySN, in.get("VERIFYCODE"))) {
                throw new IllegalArgumentException("验证码错误！");
            }
        } else if ("TELPHONEBYKEYSN".equals(option)) {
            out.put("PHONE", user.getString("phone"));
        } else if ("COMPAREPASSWORD".equals(option)) {
            if (!user.getString("password").equals(in.get("PASSWORD"))) {
                throw new IllegalArgumentException("密码错误！");
            }
        } else if ("GETNETFILESIGNATURES".equals(option)) {
            String type = "GM".equals(in.get("SEALTYPE")) ? "GM" : "PT", name = in.get("SIGNATURENAME");
            StringBuilder signatures = new StringBuilder();
            for (Object o : user.getJSONArray("seals")) {
                JSONObject seal = (JSONObject) o;
                if (type.equals(seal.getString("type")) && (name == null || name.equals(seal.getString("name")))) {
                    signatures.append(signatures.length() > 0 ? ";" : "").append(signature(user, seal));
                }
            }
            out.put("USERINFO", userInfo(user));
            out.put("NETFILESIGNATURES", signatures.toString());
        } else if ("SERVERSIGN".equals(option)) {
            out.put("CERTCONTEXT", Base64.getEncoder().encodeToString(((X509Certificate) user.get("cert")).getEncoded()));
            out.put("SIGNEDDATA", Base64.getEncoder().encodeToString(StandInData.sign(data.userKey(keySN), Base64.getDecoder().decode(in.get("MESSAGE")))));
        } else if ("VERIFYSIGNATURE".equals(option)) {
            byte[] signed = Base64.getDecoder().decode(in.get("SIGNEDDATA"));
            String text = new String(signed, StandardCharsets.ISO_8859_1);
            if (text.startsWith("ISSERVERSIGN@")) {
                signed = Base64.getDecoder().decode(text.split("@")[2]);
            }
            byte[] message = Base64.getDecoder().decode(in.get("CERTTEXT")), certBytes = Base64.getDecoder().decode(in.get("CERTCONTEXT"));
            ASN1Sequence ses = sesSignature(signed);
            if (ses != null) {
                //a GB/T 38540 SES_Signature: its TBS_Sign holds the SM3 of the message and is signed with the certificate inside
                ASN1Sequence tbs = ASN1Sequence.getInstance(ses.getObjectAt(0));
                if (!Arrays.equals(DERBitString.getInstance(tbs.getObjectAt(3)).getBytes(), MessageDigest.getInstance("SM3", StandInData.BC).digest(message))) {
                    throw new IllegalArgumentException("签名验证失败：数据摘要不符！");
                }
                message = tbs.getEncoded();
                certBytes = ASN1OctetString.getInstance(ses.getObjectAt(1)).getOctets();
                signed = DERBitString.getInstance(ses.getObjectAt(3)).getBytes();
            }
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", StandInData.BC).generateCertificate(new ByteArrayInputStream(certBytes));
            Signature signature = Signature.getInstance(cert.getPublicKey().getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SM3withSM2", StandInData.BC);
            signature.initVerify(cert.getPublicKey());
            signature.update(message);
            if (!signature.verify(signed)) {
                throw new IllegalArgumentException("签名验证失败！");
            }
        } else {
            throw new IllegalArgumentException("不支持的OPTION：" + option);
        }
    }

    private static String userInfo(JSONObject user) {
        return user.getString("keySN") + "," + user.getString("userName") + "," + user.getString("unitName");
    }

    /** One NETFILESIGNATURES entry: signSN,name,width cm,height cm,.png,image,sealData,userName,unitName,phone. */
    private static String signature(JSONObject user, JSONObject seal) {
        byte[] sealData = (byte[]) seal.get("sealData");
        return seal.getString("signSN") + "," + seal.getString("name") + "," + seal.getString("width") + "," + seal.getString("height")
                + ",.png," + Base64.getEncoder().encodeToString((byte[]) seal.get("img")) + ","
                + (sealData == null ? "" : Base64.getEncoder().encodeToString(sealData)) + "," + user.getString("userName") + ","
                + user.getString("unitName") + "," + user.getString("phone");
    }

    /** signed as a GB/T 38540 SES_Signature (its first item a TBS_Sign SEQUENCE), or null: a plain signature. */
    private static ASN1Sequence sesSignature(byte[] signed) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(signed);
            return seq.size() == 4 && seq.getObjectAt(0) instanceof ASN1Sequence ? seq : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The esID of the seal in a SES_Signature or SES_Seal, looked up among the stamp system's revoked seals. */
    private boolean isRevoked(byte[] der) {
        ASN1Sequence seq = ASN1Sequence.getInstance(der);
        ASN1Sequence first = ASN1Sequence.getInstance(seq.getObjectAt(0));
        ASN1Sequence seal = first.getObjectAt(0) instanceof ASN1Integer ? ASN1Sequence.getInstance(first.getObjectAt(1)) : seq;
        JSONObject gb = data.gbSeals.get(((ASN1String) ASN1Sequence.getInstance(seal.getObjectAt(0)).getObjectAt(1)).getString());
        return gb != null && gb.getBooleanValue("revoked");
    }
}
