/*
 * Adds text or image watermarks to a stored document and answers with a JSON status. execute picks
 * the PDF or OFD path from the docType request parameter, builds a list of watermark tasks from
 * the JSON params, hands each task to the matching hummer and applies them all in one doExecute.
 * The resource must be initialised before its file and streams are read; an exception while
 * watermarking marks it failed and is rethrown, while the normal path marks it successful. The
 * helpers turn "r,g,b" color strings, font file names and Base64 image data into the objects each
 * library needs.
 */
package com.almetix.pdfviewer.action;

import com.KGitextpdf.text.BaseColor;
import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.pdf.BaseFont;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kgofd.ofd.KGOfdHummer;
import com.kgofd.ofd.executes.OfdWatermark;
import com.kgofd.ofd.utils.KGOfdUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.PdfWatermark;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.ofd.OfdUtils;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class AddWatermarkAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request,
			HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource)
			throws IOException {
		// docType is read from the raw request rather than from params: "0" selects the PDF path
		// and "1" the OFD path.
		String docType=request.getParameter("docType");

		String documentId = params.getString("documentId");
		// When the caller passes no resource, the manager's default one is used, and init must run
		// before any getter below.
		if(pdfFileResource == null){
			pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		}
		pdfFileResource.init(request, response, action, documentId,docType);
		
		JSONObject retObj = new JSONObject();
		if(docType.equals("0")){
			String pdfFile = pdfFileResource.getPdfFile();
			InputStream in = pdfFileResource.getPdfFileStream();
			// Reads from the original stream and writes to a separate save stream; both are closed
			// in finally even if the hummer was never created.
			OutputStream out = pdfFileResource.getSavePdfFileSteam();
			KGPdfHummer hummer = null;
			try {
				hummer = PdfUtils.getPdfHummer(pdfFile, in, out, params.getString("pdfPwd"));
				ArrayList<PdfWatermark> pdfWatermarks = getWatermarkTask(params);
				for(PdfWatermark pdfWatermark : pdfWatermarks){
					hummer.addExecute(pdfWatermark);
				}
				hummer.doExecute();
				
			} catch (Exception e) {
				// Marks the resource failed before rethrowing as an unchecked exception, since
				// execute declares only IOException.
				pdfFileResource.fail();
				throw new RuntimeException(e.getMessage(), e);
			}finally{
				PdfUtils.close(in);
				PdfUtils.close(out);
				if(hummer != null) hummer.close();
			}
		}else if(docType.equals("1")){
			KGOfdHummer hummer=null;
			try {
				// The OFD hummer opens the file by path rather than by stream, and its zip archive
				// is handed to the task builder so page sizes can be read.
				hummer = OfdUtils.getOfdHummer(pdfFileResource.getPdfFile(), params.getString("pdfPwd"));
				ZipFile zip=hummer.getZipFile();
				ArrayList<OfdWatermark> ofdWatermarks = getOfdWatermarkTask(params,zip);
				for(OfdWatermark ofdWatermark : ofdWatermarks){
					hummer.addExecute(ofdWatermark);
				}
				hummer.doExecute();
			}catch (Exception e) {
				pdfFileResource.fail();
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		
		pdfFileResource.success();
		retObj.put("status", true);
		response.getWriter().write(retObj.toJSONString());
	}

	/**
	 * OFD 水印
	 * @param params
	 * @param zip 
	 * @return
	 * @throws DocumentException
	 * @throws IOException
	 * @throws ZipException 
	 * @throws org.dom4j.DocumentException 
	 */
	private ArrayList<OfdWatermark> getOfdWatermarkTask(JSONObject params, ZipFile zip) throws DocumentException, IOException, ZipException, org.dom4j.DocumentException {
		ArrayList<OfdWatermark> ofdWatermarks = new ArrayList<OfdWatermark>();
		// Opacity in the range 0..1 is scaled to an integer alpha of 0..255 by truncation, e.g.
		// 0.5 gives 127.
		float opa=params.getFloatValue("opacity");
		int alpha=(int)(opa*255);
		//文字水印
		if("text".equals(params.getString("source"))){
			Color color = getColor(params.getString("color"));
			// The font size is divided by 2.8346457 so that it matches the scale used for
			// positions below; a fontSize of 28.346457 becomes 10.
			float fontsize=params.getFloatValue("fontSize")/2.8346457f;
			String fontfilename=params.getString("fontName");
			// Resolves the AWT name of the chosen font file, because the OFD watermark takes a
			// font name rather than a file.
			String fontname=getFontName(fontfilename);
			if("no".equals(params.getString("fullscreen"))){
				JSONArray posArray = params.getJSONArray("leftBottomPosition");
				// One watermark is made per position entry, and entry i goes on page i+1, so the
				// array is ordered by page.
				for (int i = 0; i < posArray.size(); i++) {
					// 计算坐标
					JSONObject posObj = posArray.getJSONObject(i);
					float x = posObj.getFloatValue("x");
					float y = posObj.getFloatValue("y");
					float size[]=KGOfdUtils.getPageSize(zip, i + 1);
					x=x/2.8346457f;
					// x is only rescaled, while y is also flipped against the page height in
					// size[1]; with a height of 200 and y=283.46457, y becomes 200-100=100.
					y=size[1]-(y/2.8346457f);
					OfdWatermark ofdWatermark = new OfdWatermark();
					ofdWatermark.setText(params.getString("text"));
					ofdWatermark.setFontName(fontname);
					ofdWatermark.setFontColor(color);
					ofdWatermark.setFontSize(fontsize);
					ofdWatermark.setAlpha(alpha);
					ofdWatermark.setRotation(params.getFloatValue("rotate"));
					ofdWatermark.setPagen(i + 1);
					ofdWatermark.setPosition(x, y);
					ofdWatermarks.add(ofdWatermark);
				}
			}else{
				// Fullscreen mode builds a single tiled watermark driven by density, with no page
				// or position set.
				OfdWatermark ofdWatermark = new OfdWatermark();
				ofdWatermark.setText(params.getString("text"));
				ofdWatermark.setFontName(fontname);
				ofdWatermark.setFontColor(color);
				ofdWatermark.setDensity(params.getFloatValue("density"));
				ofdWatermark.setFontSize(fontsize);
				ofdWatermark.setAlpha(alpha);
				ofdWatermark.setRotation(params.getFloatValue("rotate"));
				ofdWatermarks.add(ofdWatermark);
			}
		}else{
			//图片水印
			KGBase64 base64 = new KGBase64();
			// The image arrives Base64-encoded in the file parameter and is decoded once for all
			// positions.
			byte[] imageBytes = base64.decode(params.getString("file"));
			if("no".equals(params.getString("fullscreen"))){
				JSONArray posArray = params.getJSONArray("leftBottomPosition");
				for (int i = 0; i < posArray.size(); i++) {
					// 计算坐标
					JSONObject posObj = posArray.getJSONObject(i);
					float x = posObj.getFloatValue("x");
					float y = posObj.getFloatValue("y");
					float size[]=KGOfdUtils.getPageSize(zip, 1);
					x=x/2.8346457f;
					y=size[1]-(y/2.8346457f);
					OfdWatermark ofdWatermark = new OfdWatermark();
					ofdWatermark.setImage(imageBytes);
					ofdWatermark.setAlpha(alpha);
					ofdWatermark.setRotation(params.getFloatValue("rotate"));
					ofdWatermark.setPosition(x, y);
					ofdWatermarks.add(ofdWatermark);
				}
			}else{
				OfdWatermark ofdWatermark = new OfdWatermark();
				ofdWatermark.setImage(imageBytes);
				ofdWatermark.setDensity(params.getFloatValue("density"));
				ofdWatermark.setRotation(params.getFloatValue("rotate"));
				ofdWatermark.setAlpha(alpha);
				ofdWatermarks.add(ofdWatermark);
			}
		}
		return ofdWatermarks;
	}

	private ArrayList<PdfWatermark> getWatermarkTask(JSONObject params) throws DocumentException, IOException {
		// Uses the same branching as the OFD builder, but PDF values pass through unscaled:
		// positions, fontSize and opacity go in as given.
		ArrayList<PdfWatermark> pdfWatermarks = new ArrayList<PdfWatermark>();
		//文字水印
		if("text".equals(params.getString("source"))){
			BaseColor baseColor = getBaseColor(params.getString("color"));
			// The color and font are built once and shared by every watermark in the list.
			BaseFont baseFont = getBaseFont(params.getString("fontName"));
			if("no".equals(params.getString("fullscreen"))){
				JSONArray posArray = params.getJSONArray("leftBottomPosition");
				for (int i = 0; i < posArray.size(); i++) {
					// 计算坐标
					JSONObject posObj = posArray.getJSONObject(i);
					float x = posObj.getFloatValue("x");
					float y = posObj.getFloatValue("y");
					PdfWatermark pdfWatermark = new PdfWatermark();
					pdfWatermark.setText(params.getString("text"));
					pdfWatermark.setColor(baseColor);
					pdfWatermark.setBaseFont(baseFont);
					pdfWatermark.setFontSize(params.getFloatValue("fontSize"));
					pdfWatermark.setFillOpacity(params.getFloatValue("opacity"));
					pdfWatermark.setRotation(params.getFloatValue("rotate"));
					// As on the OFD side, the i-th position is placed on page i+1.
					pdfWatermark.setPagen(i + 1);
					pdfWatermark.setPosition(x, y);
					pdfWatermarks.add(pdfWatermark);
				}
			}else{
				PdfWatermark pdfWatermark = new PdfWatermark();
				pdfWatermark.setText(params.getString("text"));
				pdfWatermark.setColor(baseColor);
				pdfWatermark.setDensity(params.getFloatValue("density"));
				pdfWatermark.setBaseFont(baseFont);
				pdfWatermark.setFontSize(params.getFloatValue("fontSize"));
				pdfWatermark.setFillOpacity(params.getFloatValue("opacity"));
				pdfWatermark.setRotation(params.getFloatValue("rotate"));
				pdfWatermarks.add(pdfWatermark);
			}
		}else{
			//图片水印
			KGBase64 base64 = new KGBase64();
			byte[] imageBytes = base64.decode(params.getString("file"));
			// One iText Image is created from the decoded bytes and reused by each watermark, and
			// both image branches set it to be centred.
			Image image = Image.getInstance(imageBytes);
			if("no".equals(params.getString("fullscreen"))){
				JSONArray posArray = params.getJSONArray("leftBottomPosition");
				for (int i = 0; i < posArray.size(); i++) {
					// 计算坐标
					JSONObject posObj = posArray.getJSONObject(i);
					float x = posObj.getFloatValue("x");
					float y = posObj.getFloatValue("y");
					PdfWatermark pdfWatermark = new PdfWatermark();
					pdfWatermark.setImage(image);
					pdfWatermark.setImageCenter(true);
					pdfWatermark.setFillOpacity(params.getFloatValue("opacity"));
					pdfWatermark.setRotation(params.getFloatValue("rotate"));
					pdfWatermark.setPosition(x, y);
					pdfWatermarks.add(pdfWatermark);
				}
			}else{
				PdfWatermark pdfWatermark = new PdfWatermark();
				pdfWatermark.setImage(image);
				pdfWatermark.setImageCenter(true);
				pdfWatermark.setDensity(params.getFloatValue("density"));
				pdfWatermark.setFillOpacity(params.getFloatValue("opacity"));
				pdfWatermark.setRotation(params.getFloatValue("rotate"));
				pdfWatermarks.add(pdfWatermark);
			}
		}
		return pdfWatermarks;
	}

	private BaseColor getBaseColor(String color) {
		// Expects decimal components separated by commas with no spaces, e.g. "255,0,0" gives red;
		// a space makes parseInt throw, fewer than three parts throws an index error, and any
		// extra parts are ignored.
		String[] rgbs = color.split(",");
		int rgbsInt[] = new int[rgbs.length];
		for(int i=0; i<rgbs.length; i++){
			rgbsInt[i] = Integer.parseInt(rgbs[i]);
		}
		return new BaseColor(rgbsInt[0], rgbsInt[1], rgbsInt[2]);
	}
	
	private BaseFont getBaseFont(String fontName) throws DocumentException, IOException {
		BaseFont baseFont = null;
		// Any name containing SIMSUN.TTC uses the STSongStd-Light CJK font with UniGB-UCS2-H
		// encoding instead of loading a file; other names are loaded from the font folder with
		// Identity-H encoding and are not embedded.
		if (fontName.contains("SIMSUN.TTC")) {
			//修改字体
			baseFont = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
		} else {
			//加载指定字体
			baseFont = BaseFont.createFont(resolveFontPath(fontName), BaseFont.IDENTITY_H, false);
		}
		return baseFont;
	}
	
	/*
	 * 获取字体资源文件夹下指定字体文件的路径
	 */
	private String resolveFontPath(String fontName) throws IOException {
		// Both paths are made canonical so that ".." segments are resolved before the comparison.
		String basePath = new File(Contants.FONT_PATH + File.separator).getCanonicalPath();
		String fontPath = new File(Contants.FONT_PATH + File.separator + fontName).getCanonicalPath();
		// A trailing separator is ensured so that a sibling folder whose name merely starts with
		// the base name, such as fonts2 next to fonts, does not pass the prefix check.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// Rejects any name that resolves outside the font folder, such as ../other.ttf, with an
		// IOException.
		if (!fontPath.startsWith(prefix)) {
			throw new IOException("字体文件路径无效: " + fontName);
		}
		return fontPath;
	}
	
	
	private Color getColor(String color) {
		String[] rgbs = color.split(",");
		int rgbsInt[] = new int[rgbs.length];
		for(int i=0; i<rgbs.length; i++){
			rgbsInt[i] = Integer.parseInt(rgbs[i]);
		}
		return new Color(rgbsInt[0], rgbsInt[1], rgbsInt[2]);
	}
	/*
	 * 获取字体名称
	 */
	private String getFontName(String fontfilename) throws FileNotFoundException, IOException {
		Font font=null; 
		String fontPath = Contants.FONT_PATH;
		if (fontPath == null || !(fontPath.length() > 0))// 判断font资源路径是否配置
		{
			throw new RuntimeException("font资源文件夹不存在, 字体列表为空！");
		}
		File file = new File(fontPath);
		// 获取字体文件列表
		File[] files = file.listFiles();
		if (files.length == 0) {
			throw new RuntimeException("字体列表为空！");
		}
		String fontname="";// 字体名称
		try {
			// Walks the folder listing in its returned order, parsing each file as TrueType before
			// checking whether its file name equals fontfilename; a file that fails to parse
			// before the match aborts the whole lookup through FontFormatException.
			for(File fontFile:files){
				try (FileInputStream fontStream = new FileInputStream(fontFile)) {
					font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
				}
				if(fontFile.getName().equals(fontfilename)){
					fontname=font.getName();
					break;
				}
			}
		} catch (FontFormatException e) {
			throw new RuntimeException("获取字体列表失败！", e);
		}
		// Returns the AWT name of the matched font, or an empty name when no file name matches.
		return fontname;
	}
}
