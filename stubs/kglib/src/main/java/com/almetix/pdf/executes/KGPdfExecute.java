package com.almetix.pdf.executes;

import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;

/**
 * Stand-in's own base of the work a KGPdfHummer runs on a document (addExecute / doExecute).
 */
public abstract class KGPdfExecute {
    public abstract void execute(PdfReader pdfReader, PdfStamper pdfStamper) throws Exception;
}
