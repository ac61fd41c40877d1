/*
 * Contract for checking a PDF signature: verify takes a certificate, signature data, a recomputed
 * digest and annotation context, and esType reports a type string.
 */
package com.almetix.pdfviewer.pdf.electronicseal;

import com.KGitextpdf.text.pdf.PdfDictionary;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public interface VerifyDigitalSignature {
    public boolean verify(byte[] cert, byte[] sigData, String newDigest, PdfDictionary annot, Map<String,String> sealMap, JSONObject obj);

    public String esType(PdfDictionary annot, Map<String,String> sealMap);
}
