/*
 * Tells the client whether the OFD signature at a page point is the last one, that is, whether its
 * index equals the highest index in the document. The document is only read here, so the file
 * resource is never told of success or failure. A missing signature gives status false with a
 * reload message.
 */
package com.almetix.pdfviewer.action.ofd;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.ofd.OfdUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取指定位置的签章是否是最后一个（OFD）
 *
 */
public class CheckLastoneOfdAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
		String documentId = params.getString("documentId");

		int page = params.getIntValue("page");
		float x = params.getFloatValue("x");
		float y = params.getFloatValue("y");

		if (pdfFileResource == null) {
			pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		}
		// The extra "1" argument is passed the same way by each OFD action here.
		pdfFileResource.init(request, response, action, documentId, "1");

		JSONObject retObj = new JSONObject();
		try {
			// The hummer is opened without a pre-processed file, because this check only reads the
			// zip.
			Map<String, Object> map = OfdUtils.getOfdSignOfXY(OfdUtils.getOfdHummer(pdfFileResource.getPdfFile(), params.getString("pdfPwd")).getZipFile(), page, x, y);
			if (map == null) {
				retObj.put("status", false);
				retObj.put("message", "印章已被删除，请刷新页面重新加载文档！");
			} else {
				// "idx" is stored as a String and compared after conversion, so the result is true
				// only when "maxIdx" holds an Integer of the same value. For example, idx "3" with
				// maxIdx 3 gives true, and idx "2" gives false.
				retObj.put("status", map.get("maxIdx").equals(Integer.valueOf((String) map.get("idx"))));
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		response.getWriter().write(retObj.toJSONString());
	}
}
