/*
 * Removes the stamp-subtype annotation found at a page point of a PDF and answers with a JSON
 * status. The file resource must be initialised first, because it supplies the document's input
 * stream, the save stream and the file path. A reader/stamper pair built from these finds the
 * annotation, drops it from the page's Annots array and writes the result to the save stream. The
 * finally block then tells the resource whether the deletion succeeded.
 */
package com.almetix.pdfviewer.action.annot;

import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 删除指定位置的批注
 */
public class DeleteAnnotAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
		String documentId = params.getString("documentId");
		int page = params.getIntValue("page");
		float x = params.getFloatValue("x");
		float y = params.getFloatValue("y");
		if (pdfFileResource == null)
			pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		pdfFileResource.init(request, response, action, documentId);

		JSONObject retObj = new JSONObject();
		KGPdfHummer hummer = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = pdfFileResource.getPdfFileStream();
			out = pdfFileResource.getSavePdfFileSteam();
			hummer = PdfUtils.getPdfHummer(pdfFileResource.getPdfFile(), in, out, params.getString("pdfPwd"));
			PdfReader pdfReader = hummer.getPdfReader();
			PdfStamper pdfStamper = hummer.getPdfStamper();
			// getAnnotOfXY returns a map holding the hit annotation under "annot" and its position
			// in the page's Annots array under "idx", or null when nothing lies at (x, y).
			Map<String, Object> map = PdfUtils.getAnnotOfXY(pdfReader, page, x, y);
			PdfDictionary annot = map == null ? null : (PdfDictionary) map.get("annot");
			// Only a STAMP annotation is deleted. A miss, or a hit of any other subtype, gives the
			// "already deleted, reload" message with status false.
			if (annot == null || !PdfName.STAMP.equals(annot.getAsName(PdfName.SUBTYPE))) {
				retObj.put("status", false);
				retObj.put("message", "批注已被删除，请刷新页面重新加载文档！");
			} else {
				PdfDictionary pageDic = pdfReader.getPageN(page);
				PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
				// The index from the map is the annotation's slot in this same Annots array, so
				// removing it drops exactly the annotation that was matched.
				annots.remove((Integer) map.get("idx"));
				// The stamper is told that the array and the page dictionary changed, so both are
				// written into the output.
				pdfStamper.markUsed(annots);
				pdfStamper.markUsed(pageDic);
				retObj.put("status", true);
			}
			// Closing the stamper writes the output to the save stream. This also happens on the
			// not-found branch, where the document is written back unchanged.
			pdfStamper.close();
		} catch (Exception e) {
			// No status is set on this path, so the finally block reports failure.
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			PdfUtils.close(in);
			PdfUtils.close(out);
			if (hummer != null)
				hummer.close();

			// fastjson's getBooleanValue yields false when "status" is absent, so both a not-found
			// result and an exception lead to fail().
			if (retObj.getBooleanValue("status"))
				pdfFileResource.success();
			else
				pdfFileResource.fail();
		}
		// This is reached only when nothing was thrown; after an exception no JSON is written.
		response.getWriter().write(retObj.toJSONString());
	}
}
