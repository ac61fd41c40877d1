/*
 * Writes license and version details as a JSON object, read from the static License and Version
 * accessors. The request parameters and the file resource are not used.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.License;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.Version;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetLicenseInfoAction implements PdfActionInter {
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
		JSONObject retObj = new JSONObject();
		// The expirationTime key is filled from License.getIssueDate.
		retObj.put("expirationTime", License.getIssueDate());
		retObj.put("companyName", License.getCompanyName());
		retObj.put("version", Version.getVersion());
		response.getWriter().write(retObj.toJSONString());
	}
}
