package com.almetix.pdf.utils;

import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfString;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the maker's e-seal helpers. An e-seal annotation carries its properties as text strings
 * under the names of {@link #PROPS}; its NewHash is the digest of the document hash, those properties and
 * the decoded bytes of each visible piece's appearance (the /AP /N stream, its image /Img and the image's
 * /SMask) - not the certificate signature written afterwards (certSignMsg, certContext, ESType, bSignByCalibrary).
 */
public class KGPdfUtils {
    public static final String[] PROPS = {"AppName", "KeySerial", "UserName", "CompName", "SealSerial", "KeyName", "CreateTime", "strMd5"};

    public static Map<String, String> parseSeal(PdfDictionary annot) {
        Map<String, String> map = new HashMap<String, String>();
        for (String name : PROPS) {
            PdfString value = annot.getAsString(new PdfName(name));
            if (value != null) {
                map.put(name, value.toUnicodeString());
            }
        }
        return map;
    }

    /** NewHash of a seal shown by the annotation itself. */
    public static String calc10NewHash(PdfDictionary annot, String hash, KGMessageDigest messageDigest) throws IOException {
        return newHash(annot, hash, messageDigest, appearance(annot));
    }

    /** NewHash of a seal shown by its children (/KGFlags: a straddle seal's CHILDLIST [pageRef annotRef ...]). */
    public static String calc10NewHash(PdfReader pdfReader, PdfDictionary annot, String hash, KGMessageDigest messageDigest, boolean flags, LinkedHashMap<Integer, PdfIndirectReference> refsMap) throws IOException {
        List<byte[]> parts = new ArrayList<byte[]>();
        PdfArray children = annot.getAsArray(KGElectronicSealName.CHILDLIST);
        for (int i = 1; i < children.size(); i += 2) {
            parts.addAll(appearance(children.getAsDict(i)));
        }
        return newHash(annot, hash, messageDigest, parts);
    }

    /** Hash of the pages' contents, for seals older than version 10. */
    public static byte[] calculatePdfHash4Elec(PdfReader pdfReader, KGMessageDigest messageDigest) throws IOException {
        for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
            messageDigest.update(pdfReader.getPageContent(i));
        }
        return messageDigest.digest();
    }

    /** hex(digest(hash, the seal's properties, its appearance parts)). */
    public static String newHash(PdfDictionary annot, String hash, KGMessageDigest messageDigest, List<byte[]> appearance) {
        messageDigest.update(hash.getBytes(StandardCharsets.UTF_8));
        Map<String, String> props = parseSeal(annot);
        for (String name : PROPS) {
            String value = props.get(name);
            messageDigest.update(((value == null ? "" : value) + "\0").getBytes(StandardCharsets.UTF_8));
        }
        for (byte[] part : appearance) {
            messageDigest.update(part);
        }
        return Hex.toHexString(messageDigest.digest());
    }

    private static List<byte[]> appearance(PdfDictionary piece) throws IOException {
        List<byte[]> parts = new ArrayList<byte[]>();
        PRStream n = (PRStream) piece.getAsDict(PdfName.AP).getAsStream(PdfName.N);
        parts.add(PdfReader.getStreamBytes(n));
        PRStream img = (PRStream) n.getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).getAsStream(new PdfName("Img"));
        parts.add(PdfReader.getStreamBytes(img));
        parts.add(PdfReader.getStreamBytes((PRStream) img.getAsStream(PdfName.SMASK)));
        return parts;
    }
}
