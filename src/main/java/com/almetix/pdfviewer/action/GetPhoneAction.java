/*
 * Looks up a phone number for a key serial and writes either status true with the phone, or status
 * false with an error message.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.MsgServerUtils;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetPhoneAction implements PdfActionInter {
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
		if (pdfFileResource == null) {
			pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		}
		JSONObject retObj = new JSONObject();
		try {
			// The keySN parameter goes through the file resource's getkeySN before the lookup. Any
			// exception here or in MsgServerUtils.getPhone becomes status false with its message,
			// not an error response.
			String phone = MsgServerUtils.getPhone(pdfFileResource.getkeySN(params.getString("keySN")));
			retObj.put("status", true);
			retObj.put("phone", phone);
		} catch (Exception e) {
			retObj.put("status", false);
			retObj.put("message", e.getMessage());
		}
		response.getWriter().write(retObj.toJSONString());
	}
}
