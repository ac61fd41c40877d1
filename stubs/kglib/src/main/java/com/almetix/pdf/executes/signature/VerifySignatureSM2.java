package com.almetix.pdf.executes.signature;

import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfReader;
import com.almetix.pdf.executes.entity.SignSealInfo;

/**
 * Stand-in for the maker's verifier of an SM2 (GM.PkiLite) signature field.
 */
public class VerifySignatureSM2 {
    public VerifySignatureSM2(PdfDictionary v, String fieldName, PdfReader pdfReader) {
    }

    public void verify() {
        throw new UnsupportedOperationException();
    }

    public SignSealInfo getSignSealInfo() {
        throw new UnsupportedOperationException();
    }
}
