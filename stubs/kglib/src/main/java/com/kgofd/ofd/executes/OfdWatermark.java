package com.kgofd.ofd.executes;

import java.awt.Color;

import net.lingala.zip4j.core.ZipFile;

/**
 * Stand-in for the maker's OFD watermark execute.
 */
public class OfdWatermark extends KGOfdExecute {
    public void setText(String text) {
        throw new UnsupportedOperationException();
    }

    public void setFontName(String fontName) {
        throw new UnsupportedOperationException();
    }

    public void setFontColor(Color color) {
        throw new UnsupportedOperationException();
    }

    public void setFontSize(float fontSize) {
        throw new UnsupportedOperationException();
    }

    public void setAlpha(int alpha) {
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

    public void setImage(byte[] image) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void execute(ZipFile zipFile) throws Exception {
        throw new UnsupportedOperationException();
    }
}
