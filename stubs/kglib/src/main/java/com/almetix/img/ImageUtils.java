package com.almetix.img;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the maker's image helpers.
 */
public class ImageUtils {
    /** The image's drawn (non-white, non-transparent) pixels in the given colour, the rest transparent, as PNG. */
    public static byte[] imageToGray(BufferedImage image, Color color) {
        BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int argb = image.getRGB(x, y);
                boolean white = (argb >> 16 & 0xff) > 240 && (argb >> 8 & 0xff) > 240 && (argb & 0xff) > 240;
                if (argb >>> 24 != 0 && !white) {
                    gray.setRGB(x, y, argb & 0xff000000 | color.getRGB() & 0xffffff);
                }
            }
        }
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(gray, "png", png);
            return png.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
