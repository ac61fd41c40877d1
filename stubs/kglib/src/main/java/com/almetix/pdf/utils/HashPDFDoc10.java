package com.almetix.pdf.utils;

import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfObject;
import com.KGitextpdf.text.pdf.PdfReader;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.TreeSet;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the maker's version-10 document hash of an e-seal: hex digest of what later seals don't
 * change - each page's content and its resources (keys sorted, streams by their bytes), not its annotations.
 */
public class HashPDFDoc10 {
    public static String getHash(PdfReader pdfReader, KGMessageDigest messageDigest, boolean flags, LinkedHashMap<Integer, PdfIndirectReference> refsMap) throws IOException {
        for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
            messageDigest.update(pdfReader.getPageContent(i));
            feed(messageDigest, pdfReader.getPageN(i).get(PdfName.RESOURCES), 0);
        }
        return Hex.toHexString(messageDigest.digest());
    }

    private static void feed(KGMessageDigest messageDigest, PdfObject obj, int depth) throws IOException {
        obj = PdfReader.getPdfObject(obj);
        if (obj == null || depth > 32) {
            return;
        }
        if (obj instanceof PdfDictionary) {
            PdfDictionary dic = (PdfDictionary) obj;
            for (PdfName key : new TreeSet<PdfName>(dic.getKeys())) {
                messageDigest.update(key.getBytes());
                feed(messageDigest, dic.get(key), depth + 1);
            }
            if (obj instanceof PRStream) {
                messageDigest.update(PdfReader.getStreamBytesRaw((PRStream) obj));
            }
        } else if (obj instanceof PdfArray) {
            for (PdfObject item : (PdfArray) obj) {
                feed(messageDigest, item, depth + 1);
            }
        } else if (obj.getBytes() != null) {
            messageDigest.update(obj.getBytes());
        }
    }
}
