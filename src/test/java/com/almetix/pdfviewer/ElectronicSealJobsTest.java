/*
 * Covers electronic seals through the viewer's jobs: stamping at a position, at a keyword or
 * across pages with certOrigin 0, 1 or 2, then verification, checkLastone, deletion and tamper
 * detection on the saved PDF. Its static helpers are also used by DigitalSignatureJobsTest. job
 * builds a request body with T001's credentials as defaults, seal builds a seal carrying a small
 * PNG, and stamp posts stampSeal. read, count and verify read the stored document back. verify
 * repeats what verifySeal computes before its licence check, and sigVerifies hands that result to
 * a VerifyDigitalSignature implementation.
 */
package com.almetix.pdfviewer;

import static org.junit.Assert.*;

import com.KGitextpdf.text.pdf.*;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;
import com.almetix.pdf.utils.KGPdfUtils;
import com.almetix.pdfviewer.pdf.PdfUtils;
import com.almetix.pdfviewer.pdf.electronicseal.*;
import com.almetix.pdfviewer.pdf.electronicseal.impl.*;
import com.almetix.pdfviewer.utils.CertUtils;
import com.almetix.stubs.server.StandInData;

import java.awt.image.BufferedImage;
import java.io.*;
import java.security.Signature;
import java.util.*;

import javax.imageio.ImageIO;
import javax.servlet.http.*;

import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.*;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class ElectronicSealJobsTest extends TestSupport {
    /** The caller's third-party signer (settings: thridPartySig): T001's key. */
    public static class ThirdSig extends ThridPartySig {
        @Override
        public PdfElectronicSig getPdfElectronicSig(JSONObject params, JSONObject seal, HttpServletRequest request, HttpServletResponse response) {
            // Each call returns a new signer that ignores params, seal, request and response and
            // always acts as T001.
            return new PdfElectronicSig() {
                public byte[] sign(byte[] message) {
                    return sm2(message, false);
                }

                public byte[] getCertificate() {
                    return sm2(null, false);
                }
            };
        }
    }

    /** T001's SM2 signature (DER, or r||s when plain); its certificate when message is null. */
    static byte[] sm2(byte[] message, boolean plain) {
        try {
            // A null message selects the certificate branch; the plain flag is then ignored.
            if (message == null) {
                return StandInData.get().userCert("T001").getEncoded();
            } else if (!plain) {
                Signature signature = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
                signature.initSign(StandInData.get().userKey("T001"));
                signature.update(message);
                return signature.sign();
            }
            // PlainDSAEncoding gives the signature as fixed-length r followed by s instead of a
            // DER sequence.
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
            // ParametersWithRandom without an explicit source takes BouncyCastle's default
            // SecureRandom, so signing the same message twice gives different bytes.
            signer.init(true, new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(StandInData.get().userKey("T001"))));
            signer.update(message, 0, message.length);
            return signer.generateSignature();
        } catch (Exception e) {
            // Checked exceptions are wrapped so the anonymous PdfElectronicSig methods need no
            // throws clause.
            throw new RuntimeException(e);
        }
    }

    static JSONObject seal(Object... where) throws Exception {
        // A 40×40 ARGB image that is transparent apart from one opaque red pixel at 20,20.
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(20, 20, 0xffff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        JSONObject seal = JSONObject.parseObject("{keySN:'T001',userName:'张三',unitName:'测试单位',signSN:'S1',signName:'测试章',width:60,height:60,sealtag:'PT'}");
        seal.put("imgdata", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        // Arguments are key/value pairs applied after the defaults, so seal("page", 1, "x", 100)
        // overrides nothing and adds page and x, while "sealtag" replaces PT; an odd count runs
        // past the array end.
        for (int i = 0; i < where.length; i += 2) {
            seal.put((String) where[i], where[i + 1]);
        }
        return seal;
    }

    static JSONObject job(String action, String doc, Object... params) {
        JSONObject body = new JSONObject();
        body.put("action", action);
        body.put("documentId", doc);
        // Defaults that later pairs replace; keySign, for example, passes its own keySN and
        // password.
        body.put("keySN", "T001");
        body.put("password", "123456");
        for (int i = 0; i < params.length; i += 2) {
            body.put((String) params[i], params[i + 1]);
        }
        return body;
    }

    static JSONObject stamp(String doc, String certOrigin, JSONObject... seals) throws Exception {
        return postJson(job("stampSeal", doc, "certOrigin", certOrigin, "stampType", "0", "seals", new JSONArray(Arrays.<Object>asList(seals))));
    }

    static PdfReader read(String doc) throws Exception {
        PdfReader reader = new PdfReader(new File(DOCS, doc).getPath());
        // Marks the reader appendable so it can back an append-mode PdfStamper, as the tamper
        // steps need.
        reader.setAppendable(true);
        return reader;
    }

    static int count(String doc, String name) throws Exception {
        // Reads a number stored in the document catalog, such as SEALNUM or STRADDLE; the entry
        // must be present, or intValue is called on null.
        return read(doc).getCatalog().getAsNumber(new PdfName(name)).intValue();
    }

    /** The seal at page/x/y and its verifySeal work before the licence check: effectiveness, new_hash, cert, sigData. */
    static JSONObject verify(String doc, int page, float x, float y) throws Exception {
        PdfReader reader = read(doc);
        PdfDictionary annot = (PdfDictionary) PdfUtils.getPdfDictionaryOfXY(reader, page, x, y).get("annot");
        // A widget that has a parent field is swapped for that parent, since the seal entries read
        // below are taken from the field.
        if (annot.get(PdfName.PARENT) != null) {
            annot = annot.getAsDict(PdfName.PARENT);
        }
        // Supplies effectiveness and new_hash, the digest the signature is checked against.
        JSONObject ret = PdfUtils.verifyEletronicSeal(reader, annot, new KGDefaultMessageDigest(), null);
        String cert = new String(PdfReader.getStreamBytes((PRStream) annot.getAsStream(new PdfName("certContext"))), "UTF-16LE");
        // The certContext stream is UTF-16LE PEM text; skipping the 28-character begin line and
        // cutting at the end line leaves the Base64 body, which is decoded to DER.
        ret.put("cert", Base64.getDecoder().decode(cert.substring(28, cert.indexOf("\n-----END"))));
        ret.put("sigData", new String(PdfReader.getStreamBytes((PRStream) annot.getAsStream(new PdfName("certSignMsg"))), "UTF-16LE"));
        // The dictionary is kept in the result so sigVerifies can parse the seal from it.
        ret.put("annot", annot);
        return ret;
    }

    static boolean sigVerifies(VerifyDigitalSignature verifier, JSONObject v, byte[] sigData) throws Exception {
        PdfDictionary annot = (PdfDictionary) v.get("annot");
        return verifier.verify(v.getBytes("cert"), sigData, v.getString("new_hash"), annot, KGPdfUtils.parseSeal(annot), CertUtils.parseCert(v.getBytes("cert")));
    }

    @Test
    public void stampVerifyDeleteAndTamper() throws Exception {
        makePdf("e1.pdf", 2);
        // Two seals in one request: one by position on page 1 and one by keyword, which lands on
        // page 2.
        JSONArray seals = stamp("e1.pdf", "0", seal("page", 1, "x", 100, "y", 150), seal("keyword", "Page 2")).getJSONArray("seals");
        assertEquals(2, seals.getJSONObject(1).getIntValue("page"));
        String id = seals.getJSONObject(0).getString("id");
        // The returned id must equal the object number of the annotation at 100,150 plus "R".
        assertEquals(id, ((PdfDictionary) PdfUtils.getPdfDictionaryOfXY(read("e1.pdf"), 1, 100, 150).get("annot")).getIndRef().getNumber() + "R");
        assertEquals(2, count("e1.pdf", "SEALNUM"));
        JSONObject onLoad = postJson(job("verifySealOnLoad", "e1.pdf", "page", 1, "indRefNumber", id));
        assertTrue(onLoad.getBooleanValue("effectiveness") && id.equals(onLoad.getString("id")));
        try {
            // verifySeal stops at its licence-file check; verify below repeats its work without
            // that check.
            post(job("verifySeal", "e1.pdf", "page", 1, "x", 100, "y", 150, "certOrigin", "0"));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("请按要求放置授权文件iSignature_Cloud_API.lic", e.getMessage());
        }
        JSONObject v = verify("e1.pdf", 1, 100, 150);
        assertTrue(v.getBooleanValue("effectiveness"));
        assertTrue(sigVerifies(new VerifyDigitalSignatureImpl(), v, Base64.getDecoder().decode(v.getString("sigData"))));
        // The whole reply is compared, so it must carry nothing but the status.
        assertEquals("{\"status\":true}", postJson(job("checkLastone", "e1.pdf", "page", 1, "x", 100, "y", 150)).toJSONString());

        JSONObject other = job("deleteSeal", "e1.pdf", "page", 1, "x", 100, "y", 150, "keySN", "T002", "password", "654321");
        // T002 is refused because the seal belongs to T001.
        assertEquals("当前用户不是T001，没有删除权限！", postJson(other).getString("message"));
        assertTrue(postJson(job("deleteSeal", "e1.pdf", "page", 1, "x", 100, "y", 150)).getBooleanValue("status"));
        // Deleting one seal lowers SEALNUM from 2 to 1.
        assertEquals(1, count("e1.pdf", "SEALNUM"));
        assertEquals("印章已被删除，请刷新页面重新加载文档！", postJson(job("checkLastone", "e1.pdf", "page", 1, "x", 100, "y", 150)).getString("message"));

        // Only the page-2 seal remains, so entry 0 of signInfoArray is that seal.
        assertTrue(postJson(job("verifyAllSeal", "e1.pdf")).getJSONArray("signInfoArray").getJSONObject(0).getBooleanValue("effectiveness"));
        PdfStamper stamper = new PdfStamper(read("e1.pdf"), new FileOutputStream(new File(DOCS, "e1.pdf.pre")), '\0', true);
        // Appending a content operator to page 2 in a new revision changes the page the remaining
        // seal covers.
        stamper.getOverContent(2).setLiteral("0 g ");
        stamper.close();
        new TestFileResource() {{ init(null, null, null, "e1.pdf"); success(); }};
        assertFalse(postJson(job("verifyAllSeal", "e1.pdf")).getJSONArray("signInfoArray").getJSONObject(0).getBooleanValue("effectiveness"));
        id = seals.getJSONObject(1).getString("id");
        // The seal is checked by id on page 2 and is no longer effective after the change.
        assertFalse(postJson(job("verifySealOnLoad", "e1.pdf", "page", 2, "indRefNumber", id)).getBooleanValue("effectiveness"));
    }

    @Test
    public void stampRefusals() throws Exception {
        makePdf("e2.pdf", 1);
        // A wrong password is refused even with an empty seal list.
        assertEquals("密码错误！", postJson(job("stampSeal", "e2.pdf", "password", "x", "certOrigin", "-1", "seals", new JSONArray())).getString("message"));
        assertEquals("文档中没有找到关键字：无此文字", stamp("e2.pdf", "-1", seal("keyword", "无此文字")).getString("message"));
        assertFalse(new File(DOCS, "e2.pdf.pre").exists());
    }

    @Test
    public void keySignedSealInTwoSteps() throws Exception {
        makePdf("e3.pdf", 1);
        // certOrigin 1 makes stampSeal stop after preparing and return the data still to be
        // signed.
        JSONObject data = stamp("e3.pdf", "1", seal("page", 1, "x", 200, "y", 200)).getJSONArray("data").getJSONObject(0);
        // Here the needSigMessage text's own bytes are signed in plain r||s form, unlike keySign,
        // which Base64-decodes the message first.
        data.put("certSignMsg", Base64.getEncoder().encodeToString(sm2(data.getString("needSigMessage").getBytes(), true)));
        String cert = Base64.getEncoder().encodeToString(sm2(null, false));
        JSONObject rewrite = job("reWriteSigData", "e3.pdf", "stampType", "0", "externalSign", true, "cert", cert);
        //a rewrite that fails leaves the prepared document for the next
        rewrite.put("data", new JSONArray(Collections.<Object>singletonList(((JSONObject) data.clone()).fluentPut("sigKeepData", "0"))));
        // With sigKeepData "0" the rewrite throws; the prepared document stays in place for the
        // retry below.
        try {
            post(rewrite);
            fail();
        } catch (RuntimeException e) {
        }
        rewrite.put("data", new JSONArray(Collections.<Object>singletonList(data)));
        assertTrue(postJson(rewrite).getBooleanValue("status"));
        // checkLastone's reply names the key that owns the last seal.
        assertEquals("T001", postJson(job("checkLastone", "e3.pdf", "page", 1, "x", 200, "y", 200)).getString("keySN"));
        JSONObject v = verify("e3.pdf", 1, 200, 200);
        assertTrue(v.getBooleanValue("effectiveness"));
        // The soft verifier takes sigData as the stored text's bytes, not as decoded Base64.
        assertTrue(sigVerifies(new VerifyDigitalSignatureSoftVImpl(), v, v.getString("sigData").getBytes()));

        stamp("e3.pdf", "1", seal("page", 1, "x", 300, "y", 300));
        // With error set, reWriteSigData drops the prepared second seal and still reports success.
        assertTrue(postJson(job("reWriteSigData", "e3.pdf", "stampType", "0", "error", true)).getBooleanValue("status"));
        assertFalse(new File(DOCS, "e3.pdf.pre").exists());
        // Only the first seal remains, so SEALNUM stays at 1.
        assertEquals(1, count("e3.pdf", "SEALNUM"));
    }

    @Test
    public void thirdPartyAndGbSealsVerify() throws Exception {
        makePdf("e4.pdf", 1);
        // certOrigin 2 stamps with the configured third-party signer.
        stamp("e4.pdf", "2", seal("page", 1, "x", 100, "y", 100));
        JSONObject v = verify("e4.pdf", 1, 100, 100);
        assertTrue(sigVerifies(ElectronicSealFactory.getVerifyDigitalSignature(), v, Base64.getDecoder().decode(v.getString("sigData"))));
        // sealtag GB with an esid stamps a GB-format seal; its ESType entry is checked below.
        stamp("e4.pdf", "0", seal("page", 1, "x", 300, "y", 100, "sealtag", "GB", "esid", "11010000000001"));
        v = verify("e4.pdf", 1, 300, 100);
        assertEquals("GB", ((PdfDictionary) v.get("annot")).getAsString(new PdfName("ESType")).toString());
        assertTrue(v.getBooleanValue("effectiveness"));
        assertTrue(sigVerifies(new VerifyDigitalSignatureSoftVImpl(), v, v.getString("sigData").getBytes()));
        // Altering the digest text must make the same signature fail.
        v.put("new_hash", v.getString("new_hash").replace('0', '1'));
        assertFalse(sigVerifies(new VerifyDigitalSignatureSoftVImpl(), v, v.getString("sigData").getBytes()));
    }

    @Test
    public void straddleSealDeletedWithItsChildren() throws Exception {
        makePdf("e5.pdf", 3);
        // straddle spreads one seal across every page; only y is given.
        JSONArray seals = stamp("e5.pdf", "0", seal("page", 1, "y", 400, "straddle", true)).getJSONArray("seals");
        // A three-page document gets one straddle piece per page.
        assertEquals(3, count("e5.pdf", "STRADDLE"));
        // At x 590 on page 2 is one of the pieces, which verifies on its own.
        assertTrue(verify("e5.pdf", 2, 590, 400).getBooleanValue("effectiveness"));
        JSONObject del = postJson(job("deleteSeal", "e5.pdf", "page", 2, "x", 590, "y", 400)).getJSONObject("delSeals");
        for (int i = 0; i < 3; i++) {
            // Deleting one piece removes all three; delSeals lists them under keys "0" to "2" in
            // the same order as the stamp reply.
            assertEquals(seals.getJSONObject(i).getString("id"), del.getJSONArray("" + i).getString(0));
        }
        // Both catalog counts drop to zero rather than disappearing.
        assertEquals(0, count("e5.pdf", "STRADDLE") + count("e5.pdf", "SEALNUM"));
    }
}
