package com.almetix.pdf.executes.postil;

import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PdfAnnotation;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfObject;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfRectangle;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfStream;
import com.KGitextpdf.text.pdf.PdfString;
import com.KGitextpdf.text.pdf.PdfWriter;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.executes.KGPdfExecute;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the maker's execute that imports annotations (postils). Each string of the postil array
 * is a JSON array of stamp annotations in the form GetAnnotsListAction gives back: authorName, pageNo,
 * X, Y (viewer points from the page's top left), width, height, annotSignature (hex of the image bytes),
 * smaskData (hex of its soft mask image, optional), uniqueName, annotInfo, createTime
 * "yyyy-MM-dd HH:mm:ss" (now when absent). Each becomes an /Annot /Stamp with /T, /Rect,
 * /CreationDate, /NM, /AnnotInfo and an /AP /N form drawing the image.
 */
public class PdfPostil extends KGPdfExecute {
    private List<String> postilArray;

    public void setPostilArray(List<String> postilArray) {
        this.postilArray = postilArray;
    }

    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper) throws Exception {
        for (String postils : postilArray) {
            JSONArray array = JSON.parseArray(postils);
            for (int i = 0; i < array.size(); i++) {
                JSONObject postil = array.getJSONObject(i);
                int page = postil.getIntValue("pageNo");
                float x = postil.getFloatValue("X");
                float w = postil.getFloatValue("width");
                float h = postil.getFloatValue("height");
                float top = pdfReader.getPageSizeWithRotation(page).getHeight() - postil.getFloatValue("Y");
                Image image = Image.getInstance(Hex.decode(postil.getString("annotSignature")));
                if (postil.getString("smaskData") != null) {
                    Image mask = Image.getInstance(Hex.decode(postil.getString("smaskData")));
                    mask.makeMask();
                    image.setImageMask(mask);
                }
                // the form's resources hold the image alone (its soft mask hangs on the image)
                PdfWriter writer = pdfStamper.getWriter();
                if (image.getImageMask() != null) {
                    writer.addDirectImageSimple(image.getImageMask());
                }
                PdfIndirectReference imageRef = writer.getPdfIndirectReference();
                writer.addDirectImageSimple(image, imageRef);
                PdfDictionary xobject = new PdfDictionary();
                xobject.put(new PdfName("Im0"), imageRef);
                PdfDictionary resources = new PdfDictionary();
                resources.put(PdfName.XOBJECT, xobject);
                PdfStream form = new PdfStream(("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes("ISO-8859-1"));
                form.put(PdfName.SUBTYPE, PdfName.FORM);
                form.put(PdfName.BBOX, new PdfRectangle(w, h));
                form.put(PdfName.RESOURCES, resources);
                PdfDictionary appearance = new PdfDictionary();
                appearance.put(PdfName.N, writer.addToBody(form).getIndirectReference());

                PdfAnnotation annot = new PdfAnnotation(writer, new Rectangle(x, top - h, x + w, top));
                annot.put(PdfName.TYPE, PdfName.ANNOT);
                annot.put(PdfName.SUBTYPE, PdfName.STAMP);
                annot.setFlags(PdfAnnotation.FLAGS_PRINT);
                annot.put(PdfName.AP, appearance);
                String time = postil.getString("createTime");
                time = time == null ? new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) : time.replaceAll("\\D", "");
                put(annot, PdfName.CREATIONDATE, "D:" + time + "+08'00'", null);
                put(annot, PdfName.T, postil.getString("authorName"), PdfObject.TEXT_UNICODE);
                put(annot, PdfName.NM, postil.getString("uniqueName"), null);
                put(annot, new PdfName("AnnotInfo"), postil.getString("annotInfo"), PdfObject.TEXT_UNICODE);
                pdfStamper.addAnnotation(annot, page);
            }
        }
    }

    private static void put(PdfAnnotation annot, PdfName key, String value, String encoding) {
        if (value != null) {
            annot.put(key, new PdfString(value, encoding));
        }
    }
}
