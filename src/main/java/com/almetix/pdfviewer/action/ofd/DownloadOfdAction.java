/*
 * Streams an OFD document to the client as an attachment named OfdDocument.ofd. The document comes
 * from its file path when the resource has one, or else from the resource's stream. The resource
 * is read but never told of success or failure.
 */
package com.almetix.pdfviewer.action.ofd;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class DownloadOfdAction implements PdfActionInter{

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params,PdfFileResource pdfFileResource) throws IOException {
		// The document id is read from the request parameters, not from the params JSON the other
		// actions use.
		String documentId=request.getParameter("documentId");
		if(pdfFileResource==null)
			pdfFileResource=PdfFileResourceManager.getPdfFileResource();
		pdfFileResource.init(request, response,action,documentId,"1");

		InputStream in=null;
		try{
			String fileName=pdfFileResource.getPdfFile();
			// Only the file-path branch sets Content-Length, using available() on the freshly
			// opened stream. The stream branch sends no length.
			if(fileName!=null){
				in=new FileInputStream(fileName);
				response.addHeader("Content-Length", String.valueOf(in.available()));
			}else{
				in=pdfFileResource.getPdfFileStream();
			}
			response.addHeader("Content-Disposition", "attachment;filename=OfdDocument.ofd");
			response.setContentType("application/ofd");
			// IOUtils.copy pumps the whole stream into the response. The headers are added before
			// this because they must precede the body.
			IOUtils.copy(in,response.getOutputStream());
		}finally {
			// The input is closed whether or not the copy succeeded.
			PdfUtils.close(in);
		}
	}
}
