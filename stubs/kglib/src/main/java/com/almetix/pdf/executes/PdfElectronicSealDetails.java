package com.almetix.pdf.executes;

import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;

import java.util.List;

/**
 * Stand-in for the maker's execute that lists a document's e-seals with their hashes.
 */
public class PdfElectronicSealDetails extends KGPdfExecute {
    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper) throws Exception {
        throw new UnsupportedOperationException();
    }

    public List<Signinfo> getSeals() {
        throw new UnsupportedOperationException();
    }

    public static class Signinfo {
        public String getNewHash() {
        throw new UnsupportedOperationException();
        }

        public boolean isTamper() {
        throw new UnsupportedOperationException();
        }

        public byte[] getSignData() {
        throw new UnsupportedOperationException();
        }
    }
}
