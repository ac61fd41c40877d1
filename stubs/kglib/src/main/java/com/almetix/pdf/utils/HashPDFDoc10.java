package com.almetix.pdf.utils;

import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfReader;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;

import java.util.LinkedHashMap;

/**
 * Stand-in for the maker's version-10 document hash of an e-seal.
 */
public class HashPDFDoc10 {
    public static String getHash(PdfReader pdfReader, KGMessageDigest messageDigest, boolean flags, LinkedHashMap<Integer, PdfIndirectReference> refsMap) {
        throw new UnsupportedOperationException();
    }
}
