package com.almetix.pdf.executes.postil;

import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.almetix.pdf.executes.KGPdfExecute;

import java.util.List;

/**
 * Stand-in for the maker's execute that imports annotations (postils).
 */
public class PdfPostil extends KGPdfExecute {
    public void setPostilArray(List<String> postilArray) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper) throws Exception {
        throw new UnsupportedOperationException();
    }
}
