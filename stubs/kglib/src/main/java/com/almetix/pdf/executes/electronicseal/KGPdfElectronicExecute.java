package com.almetix.pdf.executes.electronicseal;

import com.KGitextpdf.text.pdf.PdfAnnotation;
import com.KGitextpdf.text.pdf.PdfStamper;

/**
 * Stand-in for the maker's hook an e-seal stamping calls once the seal's annotation and hash are made
 * (the product's certificate signers extend it).
 */
public abstract class KGPdfElectronicExecute {
    public abstract void execute(PdfStamper pdfStamper, PdfAnnotation annotation, int pagen, String hash);
}
