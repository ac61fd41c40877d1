package com.almetix.img;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the maker's image helpers.
 */
public class ImageUtils {
    /** The image's drawn (non-white, non-transparent) pixels in the given colour, as PNG. */
    public static byte[] imageToGray(BufferedImage image, Color color) {
        throw new UnsupportedOperationException();
    }
}
