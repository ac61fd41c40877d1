/*
 * Runs the annotation and watermark actions end to end through TestSupport's request helpers
 * against PDFs made for each test. The annotation tests import, list, save-as, add and delete
 * annotations and compare what is listed back with what was sent. The watermark test applies tiled
 * text, placed text and an image to a two-page PDF and reads the results with the PDF parser.
 * Several steps depend on earlier ones in the same test: lists are taken after imports, and the
 * second delete after the first.
 */
package com.almetix.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.parser.FilteredTextRenderListener;
import com.KGitextpdf.text.pdf.parser.LocationTextExtractionStrategy;
import com.KGitextpdf.text.pdf.parser.PdfTextExtractor;
import com.KGitextpdf.text.pdf.parser.RegionTextRenderFilter;
import com.KGitextpdf.text.pdf.parser.RenderFilter;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class AnnotAndWatermarkJobsTest extends TestSupport {

    /**
     * Builds a 20×10 image whose top five rows are all zero and whose bottom five rows hold argb.
     * The bulk setRGB covers a 20×5 block with scansize 20. The loop maps i to x = i % 20 and y =
     * 5 + i / 20, filling rows 5 to 9.
     */
    private static byte[] image(String type, int imageType, int argb) throws Exception {
        BufferedImage img = new BufferedImage(20, 10, imageType);
        img.setRGB(0, 0, 20, 5, new int[100], 0, 20);
        for (int i = 0; i < 100; i++) {
            img.setRGB(i % 20, 5 + i / 20, argb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, type, out);
        return out.toByteArray();
    }

    /**
     * The annotation body has fixed author, text and creation time, an 80×40 box at (x, y), and
     * the image as hex under annotSignature.
     */
    private static JSONObject annot(int page, float x, float y, byte[] image, String name) {
        return JSONObject.parseObject("{authorName:'张三',annotInfo:'审阅意见',createTime:'2024-05-06 07:08:09'}").fluentPut("pageNo", page)
                .fluentPut("X", x).fluentPut("Y", y).fluentPut("width", 80f).fluentPut("height", 40f)
                .fluentPut("annotSignature", Hex.toHexString(image)).fluentPut("uniqueName", name);
    }

    /**
     * The list comes from the getAnnotsList action as a JSON array.
     */
    private static JSONArray list(String doc) throws Exception {
        return JSONArray.parseArray(post(new JSONObject().fluentPut("action", "getAnnotsList").fluentPut("documentId", doc)).getContentAsString());
    }

    @Test
    public void importedAnnotsAreListedBackAndSavedAs() throws Exception {
        makePdf("annots.pdf", 2);
        JSONObject jpeg = annot(1, 100, 150, image("jpg", BufferedImage.TYPE_INT_RGB, 0xff0000), "a1");
        JSONObject png = annot(2, 300.5f, 20, image("png", BufferedImage.TYPE_INT_ARGB, 0x800000ff), "a2");
        JSONArray data = new JSONArray().fluentAdd(jpeg).fluentAdd(png);
        // "improtAnnots" is the action name exactly as the dispatcher expects it.
        assertTrue(postJson(new JSONObject().fluentPut("action", "improtAnnots").fluentPut("documentId", "annots.pdf")
                .fluentPut("annotsData", data.toJSONString())).getBooleanValue("status"));

        JSONArray listed = list("annots.pdf");
        assertEquals(2, listed.size());
        // The listing returns the page-2 annotation first, so index 0 is the PNG one and index 1
        // the JPEG one.
        JSONObject second = listed.getJSONObject(0), first = listed.getJSONObject(1);
        for (String key : new String[] {"pageNo", "X", "Y", "width", "height", "authorName", "annotInfo", "createTime", "uniqueName"}) {
            assertEquals(key, jpeg.getString(key), first.getString(key));
            assertEquals(key, png.getString(key), second.getString(key));
        }
        // JPEG image bytes come back byte for byte.
        assertEquals(jpeg.getString("annotSignature"), first.getString("annotSignature"));
        BufferedImage back = ImageIO.read(new java.io.ByteArrayInputStream(Hex.decode(second.getString("annotSignature"))));
        BufferedImage mask = ImageIO.read(new java.io.ByteArrayInputStream(Hex.decode(second.getString("smaskData"))));
        // The PNG's colour 0x800000ff is split on the way back. The image holds the blue RGB, and
        // smaskData holds its alpha: 0x80 in the bottom rows and 0 in the zeroed top rows.
        assertEquals(0x0000ff, back.getRGB(3, 7) & 0xffffff);
        assertEquals(0x80, mask.getRaster().getSample(3, 7, 0));
        assertEquals(0, mask.getRaster().getSample(3, 2, 0));

        // saveAs: the listed annotations imported again, the PDF downloaded, the document left as it was
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pdfviewer");
        // Importing with saveAs=true returns the combined PDF as an attachment instead of changing
        // the stored document, which still lists two annotations at the end.
        MockHttpServletResponse response = execute(request, "action", "improtAnnots", "saveAs", "true",
                "documentId", "annots.pdf", "annotsData", listed.toJSONString());
        assertTrue(response.getContentType().startsWith("application/pdf"));
        assertTrue(response.getHeader("Content-Disposition").startsWith("attachment"));
        Files.write(new File(DOCS, "saved.pdf").toPath(), response.getContentAsByteArray());
        JSONArray saved = list("saved.pdf");
        // The saved copy holds the two original annotations plus the two re-imported ones.
        // Identical pairs sit at indexes 0 and 1, with the listed PNG first and the listed JPEG
        // last.
        assertEquals(4, saved.size());
        assertEquals(saved.getJSONObject(0), saved.getJSONObject(1));
        assertEquals(listed.getJSONObject(0), saved.getJSONObject(0));
        assertEquals(listed.getJSONObject(1), saved.getJSONObject(3));
        assertEquals(2, list("annots.pdf").size());

        // an annotation without the optional author (T) and creation date
        PdfReader reader = new PdfReader(new File(DOCS, "annots.pdf").getPath());
        // The stamper is opened in append mode and writes to annots.pdf.pre rather than to the
        // document itself.
        PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(new File(DOCS, "annots.pdf.pre")), '\0', true);
        PdfDictionary annot = reader.getPageN(1).getAsArray(PdfName.ANNOTS).getAsDict(0);
        annot.remove(PdfName.T);
        annot.remove(PdfName.CREATIONDATE);
        stamper.markUsed(annot);
        stamper.close();
        // An anonymous TestFileResource runs init and success in its initialiser. The listing
        // below expects the edit written to the .pre file to be seen as annots.pdf after this.
        new TestFileResource() {{ init(null, null, null, "annots.pdf"); success(); }};
        JSONObject bare = list("annots.pdf").getJSONObject(1);
        // With T and CreationDate removed, the listing omits authorName and createTime rather than
        // sending empty values, while uniqueName is still read.
        assertFalse(bare.containsKey("authorName") || bare.containsKey("createTime"));
        assertEquals("a1", bare.getString("uniqueName"));
    }

    /**
     * The point (270, 335) lies inside the annotation's box of x 200 to 280 and y 300 to 340. A
     * second delete at the same point fails with the reload message, because nothing is left
     * there.
     */
    @Test
    public void addAnnotThenDeleteAnnotAtItsPlace() throws Exception {
        makePdf("annot.pdf", 1);
        JSONObject add = new JSONObject().fluentPut("action", "addAnnot").fluentPut("documentId", "annot.pdf")
                .fluentPut("annotData", annot(1, 200, 300, image("jpg", BufferedImage.TYPE_INT_RGB, 0xff), "n1"));
        assertTrue(postJson(add).getBooleanValue("status"));
        assertEquals("n1", list("annot.pdf").getJSONObject(0).getString("uniqueName"));

        JSONObject delete = new JSONObject().fluentPut("action", "deleteAnnot").fluentPut("documentId", "annot.pdf")
                .fluentPut("page", 1).fluentPut("x", 270).fluentPut("y", 335);
        assertTrue(postJson(delete).getBooleanValue("status"));
        assertTrue(list("annot.pdf").isEmpty());
        JSONObject ret = postJson(delete);
        assertFalse(ret.getBooleanValue("status"));
        assertEquals("批注已被删除，请刷新页面重新加载文档！", ret.getString("message"));
    }

    /**
     * Posts addWatermark for wm.pdf with docType "0" and returns a fresh reader of the updated
     * file.
     */
    private static PdfReader watermark(String json) throws Exception {
        JSONObject body = JSONObject.parseObject(json).fluentPut("action", "addWatermark").fluentPut("documentId", "wm.pdf");
        assertTrue(postJson(body, "docType", "0").getBooleanValue("status"));
        return new PdfReader(new File(DOCS, "wm.pdf").getPath());
    }

    @Test
    public void addWatermarkTiledPlacedAndImage() throws Exception {
        makePdf("wm.pdf", 2);
        // The tiled 30 pt text must appear more than 49 times on each page, since splitting on it
        // must yield over 50 pieces.
        PdfReader reader = watermark("{source:'text',text:'机密',fontName:'SIMSUN.TTC',fontSize:30,color:'255,0,0',"
                + "opacity:0.3,rotate:45,fullscreen:'yes',density:1}");
        for (int page = 1; page <= 2; page++) {
            assertTrue(PdfTextExtractor.getTextFromPage(reader, page).split("机密").length > 50);
        }
        // A 45° rotation puts cos and sin (0.70711) into the text matrix as "cos sin -sin".
        assertTrue(new String(reader.getPageContent(1), "ISO-8859-1").contains("0.70711 0.70711 -0.70711"));
        PdfDictionary gStates = reader.getPageResources(1).getAsDict(PdfName.EXTGSTATE);
        // The opacity is read from the ca entry of the first graphics state in the page resources.
        assertEquals(0.3f, gStates.getAsDict(gStates.getKeys().iterator().next()).getAsNumber(PdfName.ca).floatValue(), 1e-4);

        // Each leftBottomPosition entry belongs to one page in order: (50, 700) on page 1 and
        // (300, 100) on page 2. The checked rectangles surround those points, and page 1 must not
        // show the text at page 2's spot.
        reader = watermark("{source:'text',text:'Draft KG',fontName:'DejaVuSans.ttf',fontSize:20,color:'0,0,255',opacity:1,"
                + "rotate:0,fullscreen:'no',leftBottomPosition:[{x:50,y:700},{x:300,y:100}]}");
        assertTrue(textIn(reader, 1, new Rectangle(45, 695, 160, 725)).contains("Draft KG"));
        assertTrue(textIn(reader, 2, new Rectangle(295, 95, 410, 125)).contains("Draft KG"));
        assertFalse(textIn(reader, 1, new Rectangle(295, 95, 410, 125)).contains("Draft KG"));

        String png = Base64.getEncoder().encodeToString(image("png", BufferedImage.TYPE_INT_ARGB, 0x80ff0000));
        // Only one position is given, yet both pages are checked for an Image XObject.
        reader = watermark("{source:'image',opacity:0.5,rotate:30,fullscreen:'no',leftBottomPosition:[{x:100,y:100}],file:'" + png + "'}");
        for (int page = 1; page <= 2; page++) {
            PdfDictionary xobjects = reader.getPageResources(page).getAsDict(PdfName.XOBJECT);
            assertNotNull(xobjects);
            assertEquals(PdfName.IMAGE, xobjects.getAsStream(xobjects.getKeys().iterator().next()).getAsName(PdfName.SUBTYPE));
        }
    }

    /**
     * Extracts only the text whose rendering falls inside rect on that page.
     */
    private static String textIn(PdfReader reader, int page, Rectangle rect) throws Exception {
        return PdfTextExtractor.getTextFromPage(reader, page, new FilteredTextRenderListener(new LocationTextExtractionStrategy(),
                new RenderFilter[] {new RegionTextRenderFilter(rect)}));
    }
}
