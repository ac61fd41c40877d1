package com.almetix.pdf.utils;

import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfReader;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's e-seal helpers.
 */
public class KGPdfUtils {
    public static Map<String, String> parseSeal(PdfDictionary annot) {
        throw new UnsupportedOperationException();
    }

    public static String calc10NewHash(PdfDictionary annot, String hash, KGMessageDigest messageDigest) {
        throw new UnsupportedOperationException();
    }

    public static String calc10NewHash(PdfReader pdfReader, PdfDictionary annot, String hash, KGMessageDigest messageDigest, boolean flags, LinkedHashMap<Integer, PdfIndirectReference> refsMap) {
        throw new UnsupportedOperationException();
    }

    public static byte[] calculatePdfHash4Elec(PdfReader pdfReader, KGMessageDigest messageDigest) {
        throw new UnsupportedOperationException();
    }
}
