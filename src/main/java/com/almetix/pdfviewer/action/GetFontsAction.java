/*
 * Lists the font files in the Contants.FONT_PATH directory as a JSON object that maps each font's
 * name to its file name, plus status true. Each file is loaded as a TrueType font. A null path, a
 * missing or empty directory, or a file that is not a valid font ends the request with a
 * RuntimeException instead of a written response.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetFontsAction implements PdfActionInter {
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource)
			throws IOException {
		JSONObject retObj = new JSONObject();
		
		String fontPath = Contants.FONT_PATH;
		if (fontPath == null) {
			retObj.put("status", false);
			retObj.put("message", "未找到字体资源！");
			throw new RuntimeException("font资源文件夹不存在, 字体列表为空！");
		}
		File file = new File(fontPath);
		if (!file.exists() || file.listFiles().length == 0) {
			retObj.put("status", false);
			retObj.put("message", "未找到字体资源！");
			throw new RuntimeException("字体列表为空！");
		}
		try {
			File[] files = file.listFiles();
			for (File fontFile : files) {
				try (FileInputStream fontStream = new FileInputStream(fontFile)) {
					// If two files give the same font name, only the later file name is kept under
					// that key.
					Font font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
					retObj.put(font.getName(), fontFile.getName());
				}
			}
			retObj.put("status", true);
		} catch (FontFormatException e) {
			retObj.put("status", false);
			retObj.put("message", "获取字体资源失败！");
			throw new RuntimeException("获取字体列表失败！", e);
		}
		response.getWriter().write(retObj.toJSONString());
	}
}
