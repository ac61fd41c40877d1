/*
 * Exercises the digital-signature jobs end to end: RSA and SM2 signatures are made in two rounds
 * through stampSeal and reWriteSigData, checked through verifySealOnLoad, checkLastone, iText and
 * VerifySignatureSM2 on the saved PDF, and then deleted under ownership rules. keySign plays the
 * signing key's part between the two posts. It signs the needSigMessage that the first reply
 * returns and posts the signature back. sm2, id and onLoad read a signature back out of a reloaded
 * document. The job, seal, read and stamp helpers come from ElectronicSealJobsTest through the
 * static import. Each test works on its own document, and every step relies on the state the
 * earlier steps left in it.
 */
package com.almetix.pdfviewer;

import static com.almetix.pdfviewer.ElectronicSealJobsTest.*;
import static org.junit.Assert.*;

import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.*;
import com.KGitextpdf.text.pdf.security.PdfPKCS7;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.commons.KGDateUtils;
import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.pdf.executes.entity.SignSealInfo;
import com.almetix.pdf.executes.signature.VerifySignatureSM2;
import com.almetix.pdfviewer.pdf.PdfUtils;
import com.almetix.pdfviewer.utils.CertUtils;
import com.almetix.stubs.server.StandInData;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.*;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class DigitalSignatureJobsTest extends TestSupport {
    static final Provider BC = new BouncyCastleProvider();
    /**
     * Source of the users' keys, certificates and seal data, looked up by keySN such as T001 and
     * T002.
     */
    static final StandInData DATA = StandInData.get();
    static final Base64.Encoder B64 = Base64.getEncoder();

    /** stampSeal (certOrigin 1) of seals by keySN (one signature), the key's part played with key/cert, then reWriteSigData; its reply. */
    static JSONObject keySign(String doc, String stampType, String keySN, PrivateKey key, X509Certificate cert, JSONObject... seals) throws Exception {
        // stampType "1" selects the RSA route: hex certificate, SHA256withRSA, and a reply field
        // sigData. Any other value takes the SM2 route: Base64 certificate, SM3withSM2, and a
        // field sigedData.
        boolean rsa = "1".equals(stampType);
        String certText = rsa ? Hex.toHexString(cert.getEncoded()) : B64.encodeToString(cert.getEncoded());
        // T001's password is 123456 and every other key gets 654321, matching the users these
        // tests sign with.
        String password = "T001".equals(keySN) ? "123456" : "654321";
        JSONArray items = postJson(job("stampSeal", doc, "keySN", keySN, "password", password, "certOrigin", "1", "stampType", stampType,
                "cert", certText, "seals", new JSONArray(Arrays.<Object>asList(seals)))).getJSONArray("data");
        // All seals passed in share one signature, so the first reply carries exactly one item to
        // sign.
        assertEquals(1, items.size());
        JSONObject data = items.getJSONObject(0);
        Signature signature = Signature.getInstance(rsa ? "SHA256withRSA" : "SM3withSM2", BC);
        signature.initSign(key);
        // needSigMessage is Base64 text; the decoded bytes, not the text, are what the key signs.
        signature.update(Base64.getDecoder().decode(data.getString("needSigMessage")));
        byte[] sig = signature.sign();
        if (rsa) {
            //the key answers as CryptoAPI does, least significant byte first
            byte[] reversed = new byte[sig.length];
            for (int i = 0; i < sig.length; i++) {
                reversed[i] = sig[sig.length - 1 - i];
            }
            data.put("sigData", Hex.toHexString(reversed));
        } else {
            data.put("sigedData", B64.encodeToString(sig));
        }
        // The second round repeats keySN, stampType and cert so the job can match the signature to
        // the prepared signature, and it sends back the same item with the signature added.
        return postJson(job("reWriteSigData", doc, "keySN", keySN, "stampType", stampType, "cert", certText, "data", new JSONArray(Collections.<Object>singletonList(data))));
    }

    static VerifySignatureSM2 sm2(PdfReader reader, String name) {
        // Builds an SM2 verifier over the named field's signature dictionary; the second argument
        // is passed as null.
        return new VerifySignatureSM2(reader.getAcroFields().getSignatureDictionary(name), null, reader);
    }

    static String id(PdfReader reader, String name) {
        // Forms the id the jobs use for a seal: the object number of the field's first widget plus
        // "R", so object 12 gives "12R".
        return reader.getAcroFields().getFieldItem(name).getWidgetRef(0).getNumber() + "R";
    }

    static boolean onLoad(String doc, String id) throws Exception {
        return postJson(job("verifySealOnLoad", doc, "page", 1, "indRefNumber", id)).getBooleanValue("effectiveness");
    }

    @Test
    public void rsaSignatureVerifiedThenDeletedByItsKey() throws Exception {
        makePdf("d1.pdf", 1);
        String rsaCert = Hex.toHexString(DATA.userCert("T002").getEncoded());
        // The keyword does not occur in the generated page, so stampSeal must refuse before
        // touching the document.
        JSONObject absent = job("stampSeal", "d1.pdf", "keySN", "T002", "password", "654321", "certOrigin", "1", "stampType", "1", "cert", rsaCert,
                "seals", new JSONArray().fluentAdd(seal("keySN", "T002", "keyword", "无此文字")));
        assertEquals("文档中没有找到关键字：无此文字", postJson(absent).getString("message"));
        //two seals, the second at a keyword, in one signature; the refusal above left the document free
        assertTrue(keySign("d1.pdf", "1", "T002", DATA.userKey("T002"), DATA.userCert("T002"), seal("keySN", "T002", "userName", "李四", "page", 1, "x", 100, "y", 150),
                seal("keySN", "T002", "userName", "李四", "keyword", "Page 1")).getBooleanValue("status"));
        try {
            // verifySeal stops at its licence-file check, so the lines below read the same
            // signature data directly from the PDF.
            post(job("verifySeal", "d1.pdf", "page", 1, "x", 100, "y", 150));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("请按要求放置授权文件iSignature_Cloud_API.lic", e.getMessage());
        }
        //what verifySeal reads
        PdfReader reader = read("d1.pdf");
        AcroFields fields = reader.getAcroFields();
        PdfDictionary annot = (PdfDictionary) PdfUtils.getPdfDictionaryOfXY(reader, 1, 100, 150).get("annot");
        String name = annot.getAsString(PdfName.T).toUnicodeString();
        assertEquals("/Adobe.PPKLite", annot.getAsDict(PdfName.V).getAsName(PdfName.FILTER).toString());
        JSONObject property = PdfUtils.parseKgProperty((PRStream) annot.getAsStream(new PdfName("KGPROPERTY")));
        assertEquals("T002 李四 测试章", property.getString("keySN") + " " + property.getString("userName") + " " + property.getString("signName"));
        PdfPKCS7 pk = fields.verifySignature(name);
        assertTrue(pk.verify());
        assertEquals("李四", CertUtils.parseCert(pk.getSigningCertificate().getEncoded()).getString("subjectDN"));
        // The signing time must fall within the last minute, showing it was taken at stamping
        // time.
        assertTrue(System.currentTimeMillis() - pk.getSignDate().getTimeInMillis() < 60000);
        assertTrue(fields.signatureCoversWholeDocument(name));
        String id = id(reader, name);
        // Two seals in one keySign call still yield two signature fields, one per seal.
        assertEquals(2, fields.getSignatureNames().size());
        for (String each : fields.getSignatureNames()) {
            assertTrue(onLoad("d1.pdf", id(reader, each)));
            Rectangle r = fields.getFieldPositions(each).get(0).position;
            // Converts the field centre to the y the jobs take by subtracting it from 842; a
            // widget from 300 to 400 has centre 350 and gives 842 - 350 = 492, as used for the
            // empty field in the QR test.
            assertTrue(postJson(job("checkLastone", "d1.pdf", "page", 1, "x", (r.getLeft() + r.getRight()) / 2, "y", 842 - (r.getBottom() + r.getTop()) / 2)).getBooleanValue("status"));
        }

        // Appends an electronic seal with certOrigin -1 after the RSA signature, adding a later
        // revision.
        stamp("d1.pdf", "-1", seal("page", 1, "x", 400, "y", 400));
        fields = read("d1.pdf").getAcroFields();
        assertTrue(fields.verifySignature(name).verify());
        // The earlier signature still verifies, but it no longer covers the whole document because
        // bytes were appended after it.
        assertFalse(fields.signatureCoversWholeDocument(name));

        // job defaults keySN to T001, who does not own this signature, so deletion is refused.
        assertEquals("当前用户不是T002，没有删除权限！", postJson(job("deleteSeal", "d1.pdf", "page", 1, "x", 100, "y", 150)).getString("message"));
        JSONObject del = postJson(job("deleteSeal", "d1.pdf", "page", 1, "x", 100, "y", 150, "keySN", "T002", "password", "654321"));
        JSONArray deleted = del.getJSONObject("delSeals").getJSONArray("0");
        // Deleting at one seal's position removes both seals of the signature; the ids come back
        // under key "0" and include the first seal's id.
        assertTrue(deleted.size() == 2 && deleted.contains(id));
        reader = read("d1.pdf");
        assertNull(PdfUtils.getPdfDictionaryOfXY(reader, 1, 100, 150));
        assertTrue(reader.getAcroFields().getSignatureNames().isEmpty());
    }

    @Test
    public void sm2SignaturesOfGbAndGmSeals() throws Exception {
        makePdf("d2.pdf", 1);
        PrivateKey key = DATA.userKey("T001");
        X509Certificate cert = DATA.userCert("T001");
        JSONObject gb = seal("page", 1, "x", 100, "y", 150, "sealData", B64.encodeToString(DATA.gbSealData("11010000000001")));
        // Signs with a GB-format seal's data; the second call below adds a separate signature with
        // GM-format seal data.
        assertTrue(keySign("d2.pdf", "2", "T001", key, cert, gb).getBooleanValue("status"));
        JSONObject gm = seal("page", 1, "x", 300, "y", 150, "sealData", B64.encodeToString(DATA.gmSealData("T001", "测试单位合同章")));
        assertTrue(keySign("d2.pdf", "2", "T001", key, cert, gm).getBooleanValue("status"));
        PdfReader reader = read("d2.pdf");
        List<String> names = reader.getAcroFields().getSignatureNames();
        // Expected esid of each signature, in signature order: the GB seal's own id, then the
        // value the GM seal yields.
        String[] esids = {"11010000000001", "T0013"};
        for (int i = 0; i < 2; i++) {
            VerifySignatureSM2 verifier = sm2(reader, names.get(i));
            verifier.verify();
            SignSealInfo info = verifier.getSignSealInfo();
            assertEquals(esids[i], info.getEsId());
            assertEquals("张三", CertUtils.parseCert(info.getCert()).getString("subjectDN"));
            assertTrue(System.currentTimeMillis() - KGDateUtils.parseZ2Date(info.getSignDate()).getTime() < 60000);
            assertTrue(onLoad("d2.pdf", id(reader, names.get(i))));
        }
        // Only the later signature counts as the last one; the earlier one at 100,150 reports
        // false.
        assertTrue(postJson(job("checkLastone", "d2.pdf", "page", 1, "x", 300, "y", 150)).getBooleanValue("status"));
        assertFalse(postJson(job("checkLastone", "d2.pdf", "page", 1, "x", 100, "y", 150)).getBooleanValue("status"));

        // A fresh SM2 key with a self-signed certificate (CN=other, serial 1, valid for one day)
        // that appears in no seal's certificate list.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair other = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=other");
        X509Certificate otherCert = new JcaX509CertificateConverter().setProvider(BC).getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), subject, other.getPublic()).build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(other.getPrivate())));
        // The seal's certificate check comes first, so a foreign certificate is refused before its
        // signature is examined.
        JSONObject refused = keySign("d2.pdf", "2", "T001", other.getPrivate(), otherCert, seal("page", 1, "x", 200, "y", 300, "sealData", gb.getString("sealData")));
        assertEquals("{\"message\":\"签章证书不在印章[测试单位电子公章]的证书列表中！\",\"status\":false}", refused.toJSONString());
        //another key's signature over T001's certificate
        refused = keySign("d2.pdf", "2", "T001", other.getPrivate(), cert, seal("page", 1, "x", 200, "y", 400, "sealData", gm.getString("sealData")));
        assertEquals("签章签名值验证失败！", refused.getString("message"));
        // Neither refusal leaves a prepared .pre file behind.
        assertFalse(new File(DOCS, "d2.pdf.pre").exists());

        File file = new File(DOCS, "d2.pdf");
        byte[] pdf = Files.readAllBytes(file.toPath());
        // Skips past "/ID [<" to the first hex digit of the document ID and flips it: '0' becomes
        // '1', and any other digit becomes '0', so the byte always changes.
        int at = new String(pdf, "ISO-8859-1").indexOf("/ID [<") + 6;
        pdf[at] = (byte) (pdf[at] == '0' ? '1' : '0');
        Files.write(file.toPath(), pdf);
        // The reader from before the change still gives the right id, because flipping one byte
        // leaves the object numbers as they were.
        assertFalse(onLoad("d2.pdf", id(reader, names.get(0))));
        try {
            // Reading the changed file again, the SM2 verifier finds that the document digest no
            // longer matches the signed data.
            sm2(read("d2.pdf"), names.get(1)).verify();
            fail();
        } catch (KGErrorSm2VerifyException e) {
            assertEquals("文档摘要与签章数据不符，文档已被修改！", e.getMessage());
        }
    }

    /** A QR code of the stamp system, scanned by the user (the phone's part). */
    static String scan(String userUid) throws Exception {
        // Asks the viewer for a new QR code, as an android client would.
        String qrcode = postJson(JSONObject.parseObject("{action:'getQrCodeImage',way:'android'}")).getString("qrcode");
        JSONObject scan = new JSONObject();
        scan.put("qrcode", qrcode);
        scan.put("userUid", userUid);
        // Reports to the stamp system that userUid scanned this code, which links the code to that
        // user.
        new PVHttpUtil().getResult(Contants.STAMP_SYSTEM_URL + "/qrcode/api/scan", scan);
        return qrcode;
    }

    @Test
    public void qrScanSignatureDeletedOnlyByItsScanUser() throws Exception {
        makePdf("d3.pdf", 1);
        String qrcode = scan("U1001");
        JSONObject query = JSONObject.parseObject("{action:'getQrCodeUserInfo',qrcode:'" + qrcode + "'}");
        JSONObject user = postJson(query);
        JSONObject seal = user.getJSONArray("seal").getJSONObject(0);
        // Places the scanning user's first seal on page 1 at 200,200.
        seal.putAll(JSONObject.parseObject("{page:1,x:200,y:200}"));
        //the scanning user is the stamp system's
        JSONObject ret = postJson(job("stampSeal", "d3.pdf", "password", null, "stampType", "2", "qrCodeUid", user.getString("qrCodeUid"),
                "seals", new JSONArray(Collections.<Object>singletonList(seal))));
        PdfReader reader = read("d3.pdf");
        String name = reader.getAcroFields().getSignatureNames().get(0);
        // The reply's seal id must match the id read from the saved field.
        assertEquals(id(reader, name), ret.getJSONArray("seals").getJSONObject(0).getString("id"));
        VerifySignatureSM2 verifier = sm2(reader, name);
        verifier.verify();
        //the stamp system's certificate is named by the esid: verifySeal asks checkSealStats
        assertEquals("11010000000001", CertUtils.parseCert(verifier.getSignSealInfo().getCert()).getString("subjectDN"));
        // A QR code serves one stamping: once used, the user-info query reports it missing or
        // expired.
        assertEquals("二维码[" + qrcode + "]不存在或已失效！", postJson(query).getString("message"));

        //an empty signature field added later is no seal: the signature stays the last one
        PdfStamper stamper = new PdfStamper(read("d3.pdf"), new FileOutputStream(new File(DOCS, "d3.pdf.pre")), '\0', true);
        PdfFormField field = PdfFormField.createSignature(stamper.getWriter());
        field.setFieldName("empty");
        field.setWidget(new Rectangle(300, 300, 400, 400), PdfAnnotation.HIGHLIGHT_INVERT);
        stamper.addAnnotation(field, 1);
        // Closing the append-mode stamper writes the empty field as an incremental update to
        // d3.pdf.pre, leaving the signed bytes untouched.
        stamper.close();
        // init and success make the .pre output the d3.pdf read by the jobs below, which the
        // following assertions depend on.
        new TestFileResource() {{ init(null, null, null, "d3.pdf"); success(); }};
        assertTrue(postJson(job("checkLastone", "d3.pdf", "page", 1, "x", 200, "y", 200)).getBooleanValue("status"));
        // The empty field holds no seal, so verifySealOnLoad reports a false status for it.
        assertFalse(postJson(job("verifySealOnLoad", "d3.pdf", "page", 1, "indRefNumber", id(read("d3.pdf"), "empty"))).getBooleanValue("status"));
        // At the empty field's centre (350,350 in PDF space, y = 842 - 350 = 492) checkLastone
        // finds no seal and answers with the deleted-seal message.
        assertEquals("印章已被删除，请刷新页面重新加载文档！", postJson(job("checkLastone", "d3.pdf", "page", 1, "x", 350, "y", 492)).getString("message"));

        //deleted by the user whom the stamp system saw scan, not by a user id in the request
        JSONObject del = job("deleteSeal", "d3.pdf", "page", 1, "x", 200, "y", 200, "qrCodeUserUid", "U1001");
        // Without a qrCodeUid the job has no scan to check, so it reports a missing code named
        // null.
        assertEquals("二维码[null]不存在或已失效！", postJson(del).getString("message"));
        del.put("qrCodeUid", scan("U1002"));
        // U1002 scanned the new code, but the seal belongs to the user who scanned as U1001, so
        // deletion is refused.
        assertEquals("当前扫码用户不是王五，没有删除权限！", postJson(del).getString("message"));
        del.put("qrCodeUid", scan("U1001"));
        assertTrue(postJson(del).getBooleanValue("status"));
        // After the owner's scan deletes it, no seal is left at 200,200.
        assertNull(PdfUtils.getPdfDictionaryOfXY(read("d3.pdf"), 1, 200, 200));
    }
}
