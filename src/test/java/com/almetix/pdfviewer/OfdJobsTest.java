/*
 * Drives the OFD side of PdfViewer.execute, with every request carrying docType=1, against small
 * two-page OFD packages the tests write into DOCS. In the signing test, seal data from DATA
 * becomes seal JSON through handleCilentSeal. stampSeal then hands back data to sign, the test
 * signs each item and returns it through reWriteSigData, and the stored signatures are read,
 * checked, tampered with and deleted. Because verifySeal ends in an exception here, verified()
 * repeats its earlier steps on signed.ofd directly. The watermark test also counts the font files
 * held open, through /proc/self/fd.
 */
package com.almetix.pdfviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.action.ofd.VerifySealOfdAction;
import com.almetix.pdfviewer.ofd.OfdUtils;
import com.almetix.stubs.server.StandInData;
import com.kgofd.commons.KGDateUtils;
import com.kgofd.ofd.utils.KGOfdUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Test;
import org.kg.bouncycastle.asn1.ASN1GeneralizedTime;
import org.kg.bouncycastle.asn1.ASN1OctetString;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1String;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.x509.X509CertificateStructure;

public class OfdJobsTest extends TestSupport {
    /**
     * Declared on every root element makeOfd writes, so the ofd: prefix of its names is bound.
     */
    private static final String NS = "xmlns:ofd=\"http://www.ofdspec.org/2016\"";
    /**
     * Passed to gmSealData as the seal name and expected back both as signName and inside the
     * stored SES_Signature.
     */
    private static final String GM_SEAL = "测试单位合同章";
    /**
     * Source of the seal data and of the T001 certificate that the stored signatures are compared
     * against.
     */
    private static final StandInData DATA = StandInData.get();

    /** OFD.xml, Doc_0/Document.xml (A4) and two pages in DOCS. */
    private static File makeOfd(String name) throws Exception {
        // FileOutputStream overwrites any earlier file of that name, so each test starts from an
        // unsigned package.
        File file = new File(DOCS, name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        entry(zip, "OFD.xml", "<ofd:OFD " + NS + " Version=\"1.0\" DocType=\"OFD\"><ofd:DocBody><ofd:DocInfo><ofd:DocID>"
                + name + "</ofd:DocID></ofd:DocInfo><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>");
        // MaxUnitID 4 equals the largest ID used (pages 1 and 2, layers 3 and 4), and each BaseLoc
        // is relative to Doc_0.
        entry(zip, "Doc_0/Document.xml", "<ofd:Document " + NS + "><ofd:CommonData><ofd:MaxUnitID>4</ofd:MaxUnitID><ofd:PageArea>"
                + "<ofd:PhysicalBox>0 0 210 297</ofd:PhysicalBox></ofd:PageArea></ofd:CommonData><ofd:Pages>"
                + "<ofd:Page ID=\"1\" BaseLoc=\"Pages/Page_0/Content.xml\"/><ofd:Page ID=\"2\" BaseLoc=\"Pages/Page_1/Content.xml\"/></ofd:Pages></ofd:Document>");
        for (int i = 0; i < 2; i++) {
            // Layer IDs are 3 + i, so page 0 gets 3 and page 1 gets 4, never clashing with page
            // IDs 1 and 2.
            entry(zip, "Doc_0/Pages/Page_" + i + "/Content.xml", "<ofd:Page " + NS + "><ofd:Content><ofd:Layer ID=\"" + (3 + i) + "\"/></ofd:Content></ofd:Page>");
        }
        // Closing finishes the last entry and writes the zip's central directory, without which
        // the package can't be opened.
        zip.close();
        return file;
    }

    private static void entry(ZipOutputStream zip, String name, String xml) throws Exception {
        // putNextEntry closes the entry before it, so entries are never closed one by one; close()
        // in makeOfd ends the last.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(xml.getBytes("UTF-8"));
    }

    private static JSONObject ofd(String json) throws Exception {
        // fastjson reads the relaxed single-quoted text, and the body is posted with the query
        // parameter docType=1.
        return postJson(JSONObject.parseObject(json), "docType", "1");
    }

    @Test
    public void downloadReturnsTheOfd() throws Exception {
        File file = makeOfd("download.ofd");
        // The downloaded body must equal, byte for byte, the file just written.
        assertArrayEquals(Files.readAllBytes(file.toPath()), get("action", "download", "documentId", "download.ofd", "docType", "1").getContentAsByteArray());
    }

    @Test
    public void getSealsRefusesPtForOfd() throws Exception {
        // The refusal comes back as a JSON message rather than an exception.
        assertEquals("OFD文档不支持sealType为PT！", ofd("{action:'getSeals',keySN:'T001',sealType:'PT'}").getString("message"));
    }

    @Test
    public void handleCilentSealReadsGmSealData() throws Exception {
        // GM seal data for T001 comes back marked GM, with a positive width and its image as a
        // data URI.
        JSONObject seal = handle(DATA.gmSealData("T001", GM_SEAL));
        assertEquals(GM_SEAL, seal.getString("signName"));
        assertEquals("GM", seal.getString("sealtag"));
        assertTrue(seal.getFloatValue("width") > 0 && seal.getString("imgdata").startsWith("data:image/"));
    }

    private JSONObject handle(byte[] sealData) throws Exception {
        // The raw seal data goes in Base64 as the only element of seals.
        JSONObject body = JSONObject.parseObject("{action:'handleCilentSeal',keySN:'T001',unitName:'U'}");
        body.put("seals", new JSONArray().fluentAdd(Base64.getEncoder().encodeToString(sealData)));
        // Only the first seal of the answer is returned; callers add page and position with
        // fluentPut, which changes and returns this same object.
        return ofd(body.toJSONString()).getJSONArray("seals").getJSONObject(0);
    }

    @Test
    public void stampVerifyCheckDeleteGbAndGmSignatures() throws Exception {
        File file = makeOfd("signed.ofd");
        // The T001 certificate in DER, Base64-encoded, sent with both stampSeal and
        // reWriteSigData.
        String cert = Base64.getEncoder().encodeToString(DATA.userCert("T001").getEncoded());
        // The GB seal goes at (480, 680) and the GM seal at (400, 600), both on page 1; the two
        // overlap around (440, 640).
        JSONObject gb = handle(DATA.gbSealData("11010000000001")).fluentPut("page", 1).fluentPut("x", 480).fluentPut("y", 680);
        JSONObject gm = handle(DATA.gmSealData("T001", GM_SEAL)).fluentPut("page", 1).fluentPut("x", 400).fluentPut("y", 600);
        JSONObject body = JSONObject.parseObject("{action:'stampSeal',documentId:'signed.ofd',keySN:'T001',password:'123456',certOrigin:'1'}");
        body.put("cert", cert);
        // GM is listed first and GB second, and the returned data keeps that order, so GB is
        // stamped last.
        body.put("seals", new JSONArray().fluentAdd(gm).fluentAdd(gb));
        JSONArray data = ofd(body.toJSONString()).getJSONArray("data");
        assertEquals("GM", data.getJSONObject(0).getString("sealType"));
        assertEquals("GB", data.getJSONObject(1).getString("sealType"));
        // Client-side step: each toSignData is signed with ElectronicSealJobsTest.sm2, and the
        // result is stored as signData in the same item, so data can be sent back as it is.
        for (Object o : data) {
            byte[] toSign = Base64.getDecoder().decode(((JSONObject) o).getString("toSignData"));
            ((JSONObject) o).put("signData", Base64.getEncoder().encodeToString(ElectronicSealJobsTest.sm2(toSign, true)));
        }
        body = JSONObject.parseObject("{action:'reWriteSigData',documentId:'signed.ofd',keySN:'T001',stampType:'0'}");
        body.put("cert", cert);
        body.put("data", data);
        assertTrue(ofd(body.toJSONString()).getBooleanValue("status"));

        // Each stored signature must parse, name its seal, carry a time within a minute of now and
        // the T001 certificate, and verify.
        assertTrue(verified(480, 680, gb.getString("signName")));
        assertTrue(verified(400, 600, GM_SEAL));
        // verifySeal itself ends in this exception in the test setup, which is why verified() does
        // its steps by hand.
        try {
            ofd("{action:'verifySeal',documentId:'signed.ofd',page:1,x:400,y:600}");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("请按要求放置授权文件iSignature_Cloud_API.lic", e.getMessage());
        }
        // The GB seal, stamped last, counts as the last one at (480, 680); the GM seal at (400,
        // 600) does not.
        assertTrue(ofd("{action:'checkLastone',documentId:'signed.ofd',page:1,x:480,y:680}").getBooleanValue("status"));
        assertFalse(ofd("{action:'checkLastone',documentId:'signed.ofd',page:1,x:400,y:600}").getBooleanValue("status"));
        //where the two overlap, the GB seal is on top
        assertTrue(ofd("{action:'checkLastone',documentId:'signed.ofd',page:1,x:440,y:640}").getBooleanValue("status"));

        ZipFile zip = new ZipFile(file);
        // Replacing the second page's content after signing must make the GB signature fail to
        // verify.
        KGOfdUtils.put(zip, "Doc_0/Pages/Page_1/Content.xml", ("<ofd:Page " + NS + "/>").getBytes("UTF-8"));
        assertFalse(verified(480, 680, gb.getString("signName")));
        //file digests of a CheckMethod other than SM3 can't be checked
        String signature = OfdUtils.getOfdSignOfXY(zip, 1, 480, 680).get("signPath") + "/Signature.xml";
        Document document = KGOfdUtils.getDocument(zip, signature);
        ((Element) document.selectSingleNode("//ofd:References")).addAttribute("CheckMethod", "1.2.840.113549.2.5");
        KGOfdUtils.write(zip, signature, document);
        assertFalse(verified(480, 680, gb.getString("signName")));

        // Prefix of a deleteSeal request for the GB seal; the password and closing brace are
        // appended, e.g. delete + "'wrong'}".
        String delete = "{action:'deleteSeal',documentId:'signed.ofd',keySN:'T001',page:1,x:480,y:680,password:";
        assertFalse(ofd(delete + "'wrong'}").getBooleanValue("status"));
        assertTrue(ofd(delete + "'123456'}").getBooleanValue("status"));
        zip = new ZipFile(file);
        // The GB seal was stored under Sign_2. Its SignedValue.dat is gone, Signatures.xml keeps
        // one entry, and no signature is found at (480, 680) any more.
        assertNull(zip.getFileHeader("Doc_0/Signs/Sign_2/SignedValue.dat"));
        assertEquals(1, KGOfdUtils.getDocument(zip, "Doc_0/Signs/Signatures.xml").getRootElement().elements().size());
        assertNull(OfdUtils.getOfdSignOfXY(zip, 1, 480, 680));
        // A second delete at the same point answers that the seal was already deleted.
        assertEquals("印章已被删除，请刷新页面重新加载文档！", ofd(delete + "'123456'}").getString("message"));
    }

    /** The work verifySeal does at (x, y) of page 1 before the licence check: the SES_Signature found there, read and verified. */
    private boolean verified(float x, float y, String sealName) throws Exception {
        // Reads signed.ofd as the signing test left it; where no signature covers (x, y), map is
        // null and the next line throws.
        ZipFile zip = new ZipFile(new File(DOCS, "signed.ofd"));
        Map<String, Object> map = OfdUtils.getOfdSignOfXY(zip, 1, x, y);
        byte[] ses = KGOfdUtils.read(zip, (String) map.get("signedValuePath"));
        ASN1Sequence seq = ASN1Sequence.getInstance(ses);
        // The first element is the signed part, whose DER encoding is what verifySign checks.
        ASN1Sequence tbs = (ASN1Sequence) seq.getObjectAt(0);
        // The GB form has four top-level elements, and any other size is read as the GM form.
        boolean gb = seq.size() == 4;
        // tbs[1] is the seal, its element 0 the seal info, and element 1 of info[2] the seal name.
        ASN1Sequence sealInfo = (ASN1Sequence) ((ASN1Sequence) tbs.getObjectAt(1)).getObjectAt(0);
        assertEquals(sealName, ((ASN1String) ((ASN1Sequence) sealInfo.getObjectAt(2)).getObjectAt(1)).getString());
        // GB keeps the signing time as GeneralizedTime, while the GM form keeps yyyyMMddHHmmss
        // text in a bit string.
        Date date = gb ? ASN1GeneralizedTime.getInstance(tbs.getObjectAt(2)).getDate()
                : KGDateUtils.parseUTC2Date(new String(DERBitString.getInstance(tbs.getObjectAt(2)).getBytes()), "yyyyMMddHHmmss");
        // The time must lie within 60000 ms of now, so the signature was made during this run.
        assertTrue(Math.abs(System.currentTimeMillis() - date.getTime()) < 60000);
        // The signer certificate sits at seq[1] in the GB form and at tbs[5] in the GM form.
        byte[] cert = ASN1OctetString.getInstance(gb ? seq.getObjectAt(1) : tbs.getObjectAt(5)).getOctets();
        assertArrayEquals(DATA.userCert("T001").getEncoded(), cert);
        // The signature value is seq[3] for GB and seq[1] for GM, converted by sigDataAns1To64bit
        // before verifySign.
        byte[] sig = DERBitString.getInstance(seq.getObjectAt(gb ? 3 : 1)).getBytes();
        return new VerifySealOfdAction().verifySign((String) map.get("signPath"), zip, tbs.getEncoded(),
                OfdUtils.sigDataAns1To64bit(sig), X509CertificateStructure.getInstance(cert), KGDateUtils.dateTime(date));
    }

    @Test
    public void addWatermarkWritesTextAndImageIntoThePages() throws Exception {
        makeOfd("mark.ofd");
        // The text watermark is placed by its left-bottom point (100, 200), with fullscreen 'no'.
        JSONObject text = JSONObject.parseObject("{action:'addWatermark',documentId:'mark.ofd',source:'text',text:'机密 OFD',"
                + "fontName:'DejaVuSans.ttf',fontSize:24,color:'255,0,0',opacity:0.5,rotate:45,fullscreen:'no',leftBottomPosition:[{x:100,y:200}]}");
        assertTrue(postJson(text, "docType", "1").getBooleanValue("status"));
        JSONObject image = JSONObject.parseObject("{action:'addWatermark',documentId:'mark.ofd',source:'image',opacity:0.3,rotate:0,fullscreen:'yes',density:1}");
        // Reuses the seal image: imgdata is a data URI, and split(",")[1] keeps the Base64 after
        // the comma.
        byte[] png = Base64.getDecoder().decode(handle(DATA.gmSealData("T001", GM_SEAL)).getString("imgdata").split(",")[1]);
        image.put("file", Base64.getEncoder().encodeToString(png));
        assertTrue(postJson(image, "docType", "1").getBooleanValue("status"));

        ZipFile zip = new ZipFile(new File(DOCS, "mark.ofd"));
        String page1 = new String(KGOfdUtils.read(zip, "Doc_0/Pages/Page_0/Content.xml"), "UTF-8");
        // The first page gets both the text and the image, and the second page gets no text
        // object.
        assertTrue(page1.contains("机密 OFD</ofd:TextCode>") && page1.contains("<ofd:ImageObject"));
        assertFalse(new String(KGOfdUtils.read(zip, "Doc_0/Pages/Page_1/Content.xml"), "UTF-8").contains("TextObject"));
        // The image is stored unchanged as a resource of the package.
        assertArrayEquals(png, KGOfdUtils.read(zip, "Doc_0/Res/Watermark_8.png"));

        //the font files read for the font name are closed
        int fonts = fontFilesOpen();
        assertTrue(postJson(text, "docType", "1").getBooleanValue("status"));
        // No more font files may be open than before, so the files read for the font have been
        // closed.
        assertTrue(fontFilesOpen() <= fonts);
    }

    /** Files of the font folder this process holds open. */
    private static int fontFilesOpen() throws Exception {
        int open = 0;
        // Each entry of /proc/self/fd links to a file this process holds, and getCanonicalPath
        // resolves it. Without /proc, listFiles gives null and the loop throws
        // NullPointerException.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().startsWith(Contants.FONT_PATH)) {
                open++;
            }
        }
        return open;
    }
}
