/*
 * Requests a QR code image for the given way from ConnectSignatureQrcode and writes the status,
 * the image and the qrcode value as JSON.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONObject;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.utils.ConnectSignatureQrcode;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetQrCodeImageAction implements PdfActionInter {
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
		String way = params.getString("way");
		JSONObject retObj = new JSONObject();
		try {
			JSONObject jObject = ConnectSignatureQrcode.getQrCodeImg(way);
			retObj.put("status", true);
			retObj.put("qrCodeImg", jObject.getString("img"));
			retObj.put("qrcode", jObject.getString("qrcode"));
		} catch (Exception e) {
			// Only KGServerInterfaceErrorException turns into status false with its message. Any
			// other failure is rethrown as a RuntimeException, so no JSON is written.
			if (e instanceof KGServerInterfaceErrorException) {
				retObj.put("status", false);
				retObj.put("message", e.getMessage());
			} else {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		response.getWriter().write(JSONObject.toJSONString(retObj));
	}
}
