package com.almetix.pdf.executes;

import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PdfAnnotation;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfNumber;
import com.KGitextpdf.text.pdf.PdfObject;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfStream;
import com.KGitextpdf.text.pdf.PdfString;
import com.KGitextpdf.text.pdf.PdfWriter;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicExecute;
import com.almetix.pdf.signinter.DigitalSignatureCertBytes;
import com.almetix.pdf.utils.HashPDFDoc10;
import com.almetix.pdf.utils.KGPdfUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the maker's e-seal stamping (run by KGPdfHummer): an annotation /Subtype KGElectronicSeal
 * with the seal image as appearance, the seal's properties (KGPdfUtils.PROPS), /Info << /ProVersion 10
 * /SubVersion 2 /NewHash >>, the catalog's SEALNUM raised. A straddle seal is a parent (kept off the pages,
 * /Info /KGFlags 1, CHILDLIST [pageRef annotRef ...]) whose children, each a slice of the image at the
 * right edge of a page, point to it with /Parent; the catalog's STRADDLE counts the children.
 * The certificate signature over NewHash comes from a KGPdfElectronicExecute hook, from a server signer
 * whose certificate comes with the signature (DigitalSignatureCertBytes), or later from the client's key
 * (bSignByCalibrary; ElectronicSignatureByKey writes it).
 */
public class PdfElectronicSeal extends KGPdfExecute {
    private static final PdfName IMG = new PdfName("Img");
    private final byte[] image;
    private final float width;
    private final float height;
    private final PdfDictionary props = new PdfDictionary();
    private int page;
    private int lastPage;
    private boolean straddle;
    private float x;
    private float y;
    private KGPdfElectronicExecute electronicExecute;
    private DigitalSignatureCertBytes digitalSignature;
    private boolean signByKey;
    private String newHash;
    private int sealNumber;
    private final List<int[]> pieces = new ArrayList<int[]>();

    /** @param image PNG/JPEG/GIF bytes; width, height in points */
    public PdfElectronicSeal(byte[] image, float width, float height) {
        this.image = image;
        this.width = width;
        this.height = height;
    }

    /** One of KGPdfUtils.PROPS (CreateTime and strMd5 are set when stamping). */
    public void setProperty(String name, String value) {
        props.put(new PdfName(name), new PdfString(value == null ? "" : value, PdfObject.TEXT_UNICODE));
    }

    /** Lower left corner in the page's user space as shown (PdfStamper turns it with the page's rotation). */
    public void setPosition(int page, float x, float y) {
        this.page = page;
        this.lastPage = page;
        this.x = x;
        this.y = y;
    }

    /** A straddle seal over pages page..lastPage, its lower edge at y. */
    public void setStraddle(int page, int lastPage, float y) {
        setPosition(page, 0, y);
        this.lastPage = lastPage;
        this.straddle = true;
    }

    public void setElectronicExecute(KGPdfElectronicExecute electronicExecute) {
        this.electronicExecute = electronicExecute;
    }

    public void setDigitalSignature(DigitalSignatureCertBytes digitalSignature) {
        this.digitalSignature = digitalSignature;
    }

    /** The client's key signs NewHash later (ElectronicSignatureByKey with getSigKeepData()). */
    public void setSignByKey(boolean signByKey) {
        this.signByKey = signByKey;
    }

    public String getNewHash() {
        return newHash;
    }

    public String getSigKeepData() {
        return String.valueOf(sealNumber);
    }

    /** {page, object number} of each annotation shown. */
    public List<int[]> getPieces() {
        return pieces;
    }

    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper) throws Exception {
        PdfWriter writer = pdfStamper.getWriter();
        KGMessageDigest messageDigest = new KGDefaultMessageDigest();
        String hash = HashPDFDoc10.getHash(pdfReader, messageDigest, false, new LinkedHashMap<Integer, PdfIndirectReference>());
        setProperty("CreateTime", KGDateUtils.dateTime(new Date()));
        setProperty("strMd5", hash);

        BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
        int w = img.getWidth();
        int h = img.getHeight();
        byte[] rgb = new byte[w * h * 3];
        byte[] alpha = new byte[w * h];
        for (int i = 0; i < w * h; i++) {
            int argb = img.getRGB(i % w, i / w);
            rgb[3 * i] = (byte) (argb >> 16);
            rgb[3 * i + 1] = (byte) (argb >> 8);
            rgb[3 * i + 2] = (byte) argb;
            alpha[i] = (byte) (argb >>> 24);
        }
        PdfStream imgStream = imageStream(rgb, w, h, PdfName.DEVICERGB);
        imgStream.put(PdfName.SMASK, writer.addToBody(imageStream(alpha, w, h, PdfName.DEVICEGRAY)).getIndirectReference());
        PdfIndirectReference imgRef = writer.addToBody(imgStream).getIndirectReference();

        int count = lastPage - page + 1;
        float pieceWidth = straddle ? width / count : width;
        List<PdfAnnotation> annots = new ArrayList<PdfAnnotation>();
        List<byte[]> parts = new ArrayList<byte[]>();
        PdfAnnotation seal = new PdfAnnotation(writer, null);
        PdfArray childList = new PdfArray();
        for (int p = page; p <= lastPage; p++) {
            byte[] content = String.format("q %s 0 0 %s %s 0 cm /Img Do Q", num(width), num(height), num(-pieceWidth * (p - page))).getBytes("ISO-8859-1");
            PdfStream ap = new PdfStream(content);
            ap.put(PdfName.TYPE, PdfName.XOBJECT);
            ap.put(PdfName.SUBTYPE, PdfName.FORM);
            ap.put(PdfName.BBOX, new PdfArray(new float[]{0, 0, pieceWidth, height}));
            PdfDictionary xobjects = new PdfDictionary();
            xobjects.put(IMG, imgRef);
            PdfDictionary resources = new PdfDictionary();
            resources.put(PdfName.XOBJECT, xobjects);
            ap.put(PdfName.RESOURCES, resources);
            PdfDictionary apDic = new PdfDictionary();
            apDic.put(PdfName.N, writer.addToBody(ap).getIndirectReference());
            parts.add(content);
            parts.add(rgb);
            parts.add(alpha);

            float left = straddle ? pdfReader.getPageSize(p).getRight() - pieceWidth : x;
            PdfAnnotation annot = new PdfAnnotation(writer, new Rectangle(left, y, left + pieceWidth, y + height));
            annot.put(PdfName.SUBTYPE, KGElectronicSealName.SEAL);
            annot.put(PdfName.F, new PdfNumber(PdfAnnotation.FLAGS_PRINT));
            annot.put(PdfName.AP, apDic);
            annot.put(PdfName.P, pdfReader.getPageOrigRef(p));
            if (straddle) {
                annot.put(PdfName.PARENT, seal.getIndirectReference());
                childList.add(pdfReader.getPageOrigRef(p));
                childList.add(annot.getIndirectReference());
            } else {
                seal = annot;
            }
            annots.add(annot);
            pieces.add(new int[]{p, annot.getIndirectReference().getNumber()});
        }
        seal.putAll(props);
        seal.put(PdfName.SUBTYPE, KGElectronicSealName.SEAL);
        PdfDictionary info = new PdfDictionary();
        info.put(KGElectronicSealName.PROVERSION, new PdfNumber(10));
        info.put(KGElectronicSealName.SUBVERSION, new PdfNumber(2));
        if (straddle) {
            info.put(KGElectronicSealName.KGFLAGS, new PdfNumber(1));
            seal.put(KGElectronicSealName.CHILDLIST, childList);
        }
        seal.put(PdfName.INFO, info);
        newHash = KGPdfUtils.newHash(seal, hash, messageDigest, parts);
        info.put(KGElectronicSealName.NEWHASH, new PdfString(newHash));
        sealNumber = seal.getIndirectReference().getNumber();

        if (electronicExecute != null) {
            electronicExecute.execute(pdfStamper, seal, page, newHash);
        } else if (digitalSignature != null) {
            String certSignMsg = new String(digitalSignature.sign(newHash.getBytes("GBK")), "ISO-8859-1");
            putSig(writer, seal, certSignMsg, new KGBase64().encode(digitalSignature.getCert()));
        }
        for (int i = 0; i < annots.size(); i++) {
            if (signByKey) {
                annots.get(i).put(new PdfName("bSignByCalibrary"), new PdfString("1"));
                seal.put(new PdfName("bSignByCalibrary"), new PdfString("1"));
            }
            pdfStamper.addAnnotation(annots.get(i), page + i);
        }
        if (straddle) {
            writer.addToBody(seal, seal.getIndirectReference());
        }
        PdfDictionary catalog = pdfReader.getCatalog();
        count(catalog, KGElectronicSealName.SEALNUM, 1);
        if (straddle) {
            count(catalog, KGElectronicSealName.STRADDLE, count);
        }
        pdfStamper.markUsed(catalog);
    }

    /** Writes the certificate signature streams (UTF-16LE text, as KGPdfElectronicSigOnline writes them). */
    public static void putSig(PdfWriter writer, PdfDictionary annot, String certSignMsg, String cert) throws IOException {
        String certContext = "-----BEGIN CERTIFICATE-----\n" + cert + "\n-----END CERTIFICATE-----\n";
        annot.put(new PdfName("certSignMsg"), writer.addToBody(new PdfStream(certSignMsg.getBytes("UTF-16LE"))).getIndirectReference());
        annot.put(new PdfName("certContext"), writer.addToBody(new PdfStream(certContext.getBytes("UTF-16LE"))).getIndirectReference());
    }

    private static PdfStream imageStream(byte[] data, int w, int h, PdfName colorSpace) {
        PdfStream stream = new PdfStream(data);
        stream.put(PdfName.TYPE, PdfName.XOBJECT);
        stream.put(PdfName.SUBTYPE, PdfName.IMAGE);
        stream.put(PdfName.WIDTH, new PdfNumber(w));
        stream.put(PdfName.HEIGHT, new PdfNumber(h));
        stream.put(PdfName.COLORSPACE, colorSpace);
        stream.put(PdfName.BITSPERCOMPONENT, new PdfNumber(8));
        stream.flateCompress();
        return stream;
    }

    private static void count(PdfDictionary catalog, PdfName name, int add) {
        PdfNumber number = catalog.getAsNumber(name);
        catalog.put(name, new PdfNumber((number == null ? 0 : number.intValue()) + add));
    }

    private static String num(float f) {
        return new PdfNumber(f).toString();
    }
}
