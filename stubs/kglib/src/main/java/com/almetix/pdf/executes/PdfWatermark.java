package com.almetix.pdf.executes;

import com.KGitextpdf.text.BaseColor;
import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.pdf.BaseFont;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;

/**
 * Stand-in for the maker's watermark execute.
 */
public class PdfWatermark extends KGPdfExecute {
    public void setText(String text) {
        throw new UnsupportedOperationException();
    }

    public void setColor(BaseColor color) {
        throw new UnsupportedOperationException();
    }

    public void setBaseFont(BaseFont baseFont) {
        throw new UnsupportedOperationException();
    }

    public void setFontSize(float fontSize) {
        throw new UnsupportedOperationException();
    }

    public void setFillOpacity(float fillOpacity) {
        throw new UnsupportedOperationException();
    }

    public void setRotation(float rotation) {
        throw new UnsupportedOperationException();
    }

    public void setPagen(int pagen) {
        throw new UnsupportedOperationException();
    }

    public void setPosition(float x, float y) {
        throw new UnsupportedOperationException();
    }

    public void setDensity(float density) {
        throw new UnsupportedOperationException();
    }

    public void setImage(Image image) {
        throw new UnsupportedOperationException();
    }

    public void setImageCenter(boolean imageCenter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper) throws Exception {
        throw new UnsupportedOperationException();
    }
}
