package com.almetix.pdf.executes;

import com.KGitextpdf.text.BaseColor;
import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.Element;
import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.BaseFont;
import com.KGitextpdf.text.pdf.PdfContentByte;
import com.KGitextpdf.text.pdf.PdfGState;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;

import java.awt.geom.AffineTransform;

/**
 * Stand-in for the maker's watermark execute: a text (font, size, colour) or an image drawn over the
 * content of page pagen (0: every page) with a fill opacity, turned by rotation degrees. With a position
 * (x, y in PDF points from the page's left bottom, as AddWatermarkAction passes leftBottomPosition on)
 * it is drawn once with its left bottom there; without one it tiles the whole page, copies standing
 * (diagonal of one copy / density) apart. imageCenter: an image turns about its centre, else about its
 * left bottom corner (as a text does).
 */
public class PdfWatermark extends KGPdfExecute {
    private String text;
    private BaseColor color = BaseColor.BLACK;
    private BaseFont baseFont;
    private float fontSize = 12;
    private float fillOpacity = 1;
    private float rotation;
    private int pagen;
    private float[] position;
    private float density = 1;
    private Image image;
    private boolean imageCenter;

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(BaseColor color) {
        this.color = color;
    }

    public void setBaseFont(BaseFont baseFont) {
        this.baseFont = baseFont;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setFillOpacity(float fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setPagen(int pagen) {
        this.pagen = pagen;
    }

    public void setPosition(float x, float y) {
        position = new float[] {x, y};
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setImageCenter(boolean imageCenter) {
        this.imageCenter = imageCenter;
    }

    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper) throws Exception {
        float w = image != null ? image.getScaledWidth() : baseFont.getWidthPoint(text, fontSize);
        float h = image != null ? image.getScaledHeight() : fontSize;
        float step = (float) Math.hypot(w, h) / (density > 0 ? density : 1);
        PdfGState gState = new PdfGState();
        gState.setFillOpacity(fillOpacity);
        gState.setStrokeOpacity(fillOpacity);
        for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
            if (pagen != 0 && pagen != i) {
                continue;
            }
            Rectangle page = pdfReader.getPageSize(i);
            PdfContentByte canvas = pdfStamper.getOverContent(i);
            canvas.saveState();
            canvas.setGState(gState);
            if (image == null) {
                canvas.setFontAndSize(baseFont, fontSize);
                canvas.setColorFill(color);
            }
            if (position != null) {
                mark(canvas, page.getLeft() + position[0], page.getBottom() + position[1], w, h);
            } else {
                for (float y = page.getBottom(); y < page.getTop(); y += step) {
                    for (float x = page.getLeft(); x < page.getRight(); x += step) {
                        mark(canvas, x, y, w, h);
                    }
                }
            }
            canvas.restoreState();
        }
    }

    private void mark(PdfContentByte canvas, float x, float y, float w, float h) throws DocumentException {
        if (image == null) {
            canvas.beginText();
            canvas.showTextAligned(Element.ALIGN_LEFT, text, x, y, rotation);
            canvas.endText();
        } else {
            canvas.saveState();
            canvas.transform(AffineTransform.getRotateInstance(Math.toRadians(rotation), imageCenter ? x + w / 2 : x, imageCenter ? y + h / 2 : y));
            canvas.addImage(image, w, 0, 0, h, x, y);
            canvas.restoreState();
        }
    }
}
