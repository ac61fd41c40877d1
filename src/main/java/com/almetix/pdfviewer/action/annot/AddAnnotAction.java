/*
 * Adds one annotation to the document. The single annotData object is wrapped in a JSON array and
 * passed as a one-element list to PdfPostil, which KGPdfHummer runs while copying the document to
 * the save stream. On any error the resource's fail() runs before the error is rethrown. Otherwise
 * the streams are closed first and then success() commits the saved output.
 */
package com.almetix.pdfviewer.action.annot;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.postil.PdfPostil;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 添加一条批注
 */
public class AddAnnotAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
		String documentId = params.getString("documentId");
		JSONArray annotsData = new JSONArray();
		// The annotation is wrapped as a one-element array, for example [{...}], and serialised
		// below as the only entry in the postil list.
		annotsData.add(params.getJSONObject("annotData"));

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

			PdfPostil pdfPostil = new PdfPostil();
			List<String> list = new ArrayList<String>();
			list.add(annotsData.toJSONString());
			pdfPostil.setPostilArray(list);
			hummer.addExecute(pdfPostil);
			hummer.doExecute();
		} catch (Throwable e) {
			pdfFileResource.fail();
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			PdfUtils.close(in);
			PdfUtils.close(out);
			if (hummer != null)
				hummer.close();
		}
		// This runs after the finally block has closed the output, so the saved output is complete
		// when it is committed.
		pdfFileResource.success();
		retObj.put("status", true);
		response.getWriter().write(retObj.toJSONString());
	}
}
