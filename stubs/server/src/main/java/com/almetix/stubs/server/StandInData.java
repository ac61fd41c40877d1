/*
 * The constructor builds everything in one pass from the given JSON file, or from the bundled
 * resource when none is given. It first makes the seal-maker SM2 key and certificate, then gives
 * each user a key pair, a certificate and its seals, whose signSN is the keySN followed by 1, 2
 * and so on. GB seals are built last because seal() looks up their user by keySn and puts that
 * user's certificate in the certList. The keys, certificates, images and sealData are stored back
 * into the parsed JSON objects, and both handlers read them from there. The finished instance is
 * published through a static volatile field so that get() returns the most recent one.
 */
package com.almetix.stubs.server;

import com.alibaba.fastjson.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for what the iSignature server and the e-seal (stamp) system hold: the users of the data file
 * with an SM2 or RSA key and a self-signed certificate each, their seals (a red ring drawn as PNG; GM seals
 * as GM/T 0031 v2 SES_Seal) and the stamp system's GB seals (GB/T 38540 v4 SES_Seal; each has an SM2 key
 * and a certificate of its own, CN = esid, listed after its user's), both kinds signed by a "seal maker"
 * SM2 key; all made at start. Tests read it in-process to play a user's client key.
 */
public class StandInData {
    static final Provider BC = new BouncyCastleProvider();
    static final SecureRandom RANDOM = new SecureRandom();
    private static final ASN1ObjectIdentifier SM3_SM2 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
    private static volatile StandInData last;

    final JSONObject data;
    final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    final Map<String, JSONObject> gbSeals = new HashMap<String, JSONObject>();
    final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
    private final KeyPair maker;
    private final byte[] makerCert;

    StandInData(String dataFile) throws Exception {
        InputStream in = dataFile == null ? StandInData.class.getResourceAsStream("/standin-data.json") : new FileInputStream(dataFile);
        data = JSONObject.parseObject(new String(StandInServer.read(in), StandardCharsets.UTF_8));
        maker = keyPair("SM2");
        makerCert = cert("seal maker", maker).getEncoded();
        for (Object o : data.getJSONArray("users")) {
            JSONObject user = (JSONObject) o;
            String keySN = user.getString("keySN");
            users.put(keySN, user);
            KeyPair key = keyPair(user.getString("keyType"));
            user.put("key", key);
            user.put("cert", cert(user.getString("userName"), key));
            int i = 0;
            for (Object s : user.getJSONArray("seals")) {
                JSONObject seal = (JSONObject) s;
                String signSN = keySN + ++i;
                seal.put("signSN", signSN);
                int w = seal.getIntValue("width") * 10, h = seal.getIntValue("height") * 10;
                seal.put("img", draw(seal.getString("name"), w, h));
                if ("GM".equals(seal.getString("type"))) {
                    seal.put("sealData", seal(2, signSN, seal, user, w, h));
                }
            }
        }
        for (Object o : data.getJSONArray("gbSeals")) {
            JSONObject seal = (JSONObject) o;
            gbSeals.put(seal.getString("esid"), seal);
            int w = seal.getIntValue("width"), h = seal.getIntValue("height");
            seal.put("img", draw(seal.getString("name"), w, h));
            KeyPair key = keyPair("SM2");
            seal.put("key", key);
            seal.put("cert", cert(seal.getString("esid"), key));
            seal.put("sealData", seal(4, seal.getString("esid"), seal, user(seal.getString("keySn")), w, h));
        }
        last = this;
    }

    /** The data of the last StandInServer.start. */
    public static StandInData get() {
        return last;
    }

    public PrivateKey userKey(String keySN) {
        return ((KeyPair) user(keySN).get("key")).getPrivate();
    }

    public X509Certificate userCert(String keySN) {
        return (X509Certificate) user(keySN).get("cert");
    }

    /** The GM/T 0031 v2 SES_Seal (DER) of the user's GM seal. */
    public byte[] gmSealData(String keySN, String sealName) {
        for (Object s : user(keySN).getJSONArray("seals")) {
            if (sealName.equals(((JSONObject) s).getString("name"))) {
                return (byte[]) ((JSONObject) s).get("sealData");
            }
        }
        return null;
    }

    /** The GB/T 38540 v4 SES_Seal (DER) of the stamp system's seal. */
    public byte[] gbSealData(String esid) {
        return (byte[]) gbSeal(esid).get("sealData");
    }

    /** The captcha the server last made (and has not yet accepted) for the key. */
    public String captcha(String keySN) {
        return captchas.get(keySN);
    }

    JSONObject user(String keySN) {
        JSONObject user = users.get(keySN);
        if (user == null) {
            throw new IllegalArgumentException("用户[" + keySN + "]不存在！");
        }
        return user;
    }

    JSONObject gbSeal(String esid) {
        JSONObject seal = gbSeals.get(esid);
        if (seal == null) {
            throw new IllegalArgumentException("印章[" + esid + "]不存在！");
        }
        return seal;
    }

    static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(key.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SM3withSM2", BC);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    static DERSequence seq(ASN1Encodable... items) {
        return new DERSequence(items);
    }

    private static KeyPair keyPair(String type) throws Exception {
        if ("RSA".equals(type)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    private static X509Certificate cert(String name, KeyPair key) throws Exception {
        X500Name subject = new X500Name("CN=" + name);
        long now = System.currentTimeMillis();
        String alg = key.getPublic().getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SM3withSM2";
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(new JcaX509v3CertificateBuilder(subject,
                new BigInteger(63, RANDOM), new Date(now - 86400000L), new Date(now + 3650 * 86400000L), subject, key.getPublic())
                .build(new JcaContentSignerBuilder(alg).setProvider(BC).build(key.getPrivate())));
    }

    /** A red ring with the name, transparent PNG, 8 pixels a millimetre. */
    private static byte[] draw(String name, int widthMm, int heightMm) throws Exception {
        int w = widthMm * 8, h = heightMm * 8, line = Math.min(w, h) / 16;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(220, 0, 0));
        g.setStroke(new BasicStroke(line));
        g.drawOval(line, line, w - 2 * line, h - 2 * line);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(h / 3, w * 2 / 3 / name.length())));
        g.drawString(name, (w - g.getFontMetrics().stringWidth(name)) / 2, (h + g.getFontMetrics().getAscent()) / 2 - line);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** SES_Seal v2 (GM/T 0031) or v4 (GB/T 38540) for the seal, its certList the user's certificate and the seal's own. */
    private byte[] seal(int version, String esid, JSONObject seal, JSONObject user, int widthMm, int heightMm) throws Exception {
        Date now = new Date(), end = new Date(now.getTime() + 5 * 365 * 86400000L);
        ASN1EncodableVector property = new ASN1EncodableVector();
        property.add(new ASN1Integer(1));
        property.add(new DERUTF8String(seal.getString("name")));
        if (version == 4) {
            property.add(new ASN1Integer(1));
        }
        ASN1EncodableVector certs = new ASN1EncodableVector();
        for (Object cert : new Object[] {user.get("cert"), seal.get("cert")}) {
            if (cert != null) {
                certs.add(new DEROctetString(((X509Certificate) cert).getEncoded()));
            }
        }
        property.add(new DERSequence(certs));
        for (Date date : new Date[] {now, now, end}) {
            property.add(version == 4 ? new DERGeneralizedTime(date) : new DERUTCTime(date));
        }
        DERSequence info = seq(seq(new DERIA5String("ES"), new ASN1Integer(version), new DERIA5String("KG")), new DERIA5String(esid),
                new DERSequence(property), seq(new DERIA5String("png"), new DEROctetString((byte[]) seal.get("img")),
                        new ASN1Integer(widthMm), new ASN1Integer(heightMm)));
        DERBitString signature = new DERBitString(sign(maker.getPrivate(), info.getEncoded()));
        DEROctetString cert = new DEROctetString(makerCert);
        return (version == 4 ? seq(info, cert, SM3_SM2, signature) : seq(info, seq(cert, SM3_SM2, signature))).getEncoded();
    }
}
