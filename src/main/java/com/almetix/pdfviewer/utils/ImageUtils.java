/*
 * Image helpers. imgToTransparence decodes any ImageIO-readable image, turns near-white pixels
 * fully transparent and re-encodes the result as PNG.
 */
package com.almetix.pdfviewer.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 图片工具类
 */
public class ImageUtils {

	/**
	 * 将图片的白色背景转为透明
	 *
	 * @return PNG图片
	 */
	public static byte[] imgToTransparence(byte[] image) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
			// ImageIO.read returns null for formats it cannot decode. That case becomes an
			// IOException, which is then wrapped in a RuntimeException.
			if (src == null) {
				throw new IOException("无法识别的图片格式！");
			}
			// An ARGB destination is needed so the cleared pixels can carry alpha 0. PNG keeps
			// that alpha.
			BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
			for (int x = 0; x < src.getWidth(); x++) {
				for (int y = 0; y < src.getHeight(); y++) {
					int argb = src.getRGB(x, y);
					// The mask tests the high four bits of each colour channel, so a pixel counts
					// as white when every channel is at least 0xF0 (240), whatever its alpha. For
					// example, 0xF5F8FF is cleared and 0xEFFFFF is kept.
					if ((argb & 0xF0F0F0) == 0xF0F0F0) {
						// Zero is transparent black.
						argb = 0;
					}
					dest.setRGB(x, y, argb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(dest, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
