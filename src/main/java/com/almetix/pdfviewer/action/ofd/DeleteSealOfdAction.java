/*
 * Deletes the OFD signature found at a page point after the optional captcha and password checks,
 * then answers with a JSON status. The hummer is opened with the document and its pre-processed
 * copy, the signature is looked up by position and removed by its index. The finally block reports
 * success or failure to the file resource from the status it finds in the reply.
 */
package com.almetix.pdfviewer.action.ofd;

import com.alibaba.fastjson.JSONObject;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.MsgServerUtils;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.ofd.OfdUtils;
import com.kgofd.ofd.KGOfdHummer;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteSealOfdAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
		String documentId = params.getString("documentId");
		int page = params.getIntValue("page");
		float x = params.getFloatValue("x");
		float y = params.getFloatValue("y");
		if (pdfFileResource == null)
			pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		pdfFileResource.init(request, response, action, documentId, "1");
		// The key serial is resolved through the resource and is what both verification calls
		// check against.
		String keySN = pdfFileResource.getkeySN(params.getString("keySN"));

		JSONObject retObj = new JSONObject();
		try {
			// Either check throws on a mismatch. A KGServerInterfaceErrorException from them
			// becomes a status-false reply carrying the exception's message.
			if (Contants.VERIFY_CAPTCHA)
				MsgServerUtils.verifyCaptcha(keySN, params.getString("captcha"));
			if (Contants.VERIFYPWD)
				MsgServerUtils.verifyPwd(keySN, params.getString("password"));

			// Opening the hummer with getPrePdfFile gives deleteSignature a file to work on
			// separately from the source document.
			KGOfdHummer hummer = OfdUtils.getOfdHummer(pdfFileResource.getPdfFile(), params.getString("pdfPwd"), pdfFileResource.getPrePdfFile());
			Map<String, Object> map = OfdUtils.getOfdSignOfXY(hummer.getZipFile(), page, x, y);
			if (map == null) {
				retObj.put("status", false);
				retObj.put("message", "印章已被删除，请刷新页面重新加载文档！");
			} else {
				// The "idx" string from the position lookup names the signature to remove.
				hummer.deleteSignature((String) map.get("idx"));
				retObj.put("status", true);
			}
		} catch (Exception e) {
			// Only this exception type is turned into a JSON reply. Any other is rethrown, and the
			// finally block still reports failure because no true status was set.
			if (e instanceof KGServerInterfaceErrorException) {
				retObj.put("status", false);
				retObj.put("message", e.getMessage());
			} else {
				throw new RuntimeException(e.getMessage(), e);
			}
		} finally {
			// A missing status reads as false, so every path except a successful delete calls
			// fail().
			if (retObj.getBooleanValue("status"))
				pdfFileResource.success();
			else
				pdfFileResource.fail();
		}
		response.getWriter().write(retObj.toJSONString());
	}
}
