/*
 * Imports annotation data into a document's PDF and either sends the result to the browser as a
 * download or saves it back through the file resource. The resource is initialised for the
 * document, its PDF stream is read, and a hummer is built around that input and the chosen output.
 * One PdfPostil task carrying the annotation data runs, and then the streams and hummer are
 * closed. A JSON status is written only when the file is saved rather than downloaded.
 */
package com.almetix.pdfviewer.action;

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
 * 导入批注数据
 */
public class ImportAnnotsAction implements PdfActionInter {
	@Override
	public void execute(HttpServletRequest request,
                        HttpServletResponse response, String action, JSONObject params,
                        PdfFileResource pdfFileResource)
            throws IOException {
        String documentId = null;
        boolean saveAs= false;
        String annotsData =null;

        // The presence of the saveAs request parameter decides where every input comes from; on
        // the JSON path saveAs stays false, so the file is always saved through the resource.
        if (request.getParameter("saveAs")!=null){
            documentId=request.getParameter("documentId");
            saveAs =Boolean.parseBoolean(request.getParameter("saveAs"));
            annotsData=request.getParameter("annotsData");
        }else {
            documentId = params.getString("documentId");
            annotsData=params.getString("annotsData");
        }

		// When the caller passes no resource, the one from PdfFileResourceManager is used and
		// initialised for this document.
		if (pdfFileResource== null)
            pdfFileResource=PdfFileResourceManager.getPdfFileResource();
        pdfFileResource.init(request,response,action, documentId);
		JSONObject retObj = new JSONObject();
        KGPdfHummer hummer =null;
        InputStream in= null;
        OutputStream out=null;
        String pdfFile=pdfFileResource.getPdfFile();
		try {
            in= pdfFileResource.getPdfFileStream();
            // In download mode the response body is the PDF itself, which is why no JSON status is
            // written afterwards.
            if (saveAs){
            // 以附件下载文件
             response.setContentType("application/pdf");
             // The file name is the document id passed through quoteFileName; a null id becomes
             // the text "null" there.
             response.addHeader("Content-Disposition", String.format("attachment; filename=\"%s\"",quoteFileName(documentId)));
             out= response.getOutputStream();
            }else {
             out= pdfFileResource.getSavePdfFileSteam();
            }
            // 获取 PDFHummer 对象
            hummer= PdfUtils.getPdfHummer(pdfFile,in,out, null);

            PdfPostil pdfPostil= new PdfPostil();
            // 导入批注数据
            List<String> list= new ArrayList<String>();
            list.add(annotsData);
            pdfPostil.setPostilArray(list);
            hummer.addExecute(pdfPostil);
            hummer.doExecute();
        } catch (Throwable e) {
            // On any failure the resource is marked failed and the error propagates wrapped in a
            // RuntimeException.
            pdfFileResource.fail();
            retObj.put("status",false);
            throw new RuntimeException(e.getMessage(),e);
        } finally {
            // The streams and the hummer are closed whether or not the import succeeded.
            PdfUtils.close(in);
            PdfUtils.close(out);
            if(hummer!=null)
            hummer.close();
        }
        // success and the JSON status are reached only in save mode and only after the import
        // completed without throwing.
        if (!saveAs){
            pdfFileResource.success();
           retObj.put("status",true);
           response.getWriter().write(retObj.toJSONString());
       }
	}

	/**
	 * Builds a value for a quoted Content-Disposition file name by dropping control characters
	 * below 0x20 and DEL, and by putting a backslash before each quote and backslash; for example
	 * a"b\c becomes a\"b\\c, and a tab is removed.
	 */
	private static String quoteFileName(String name) {
		String value = String.valueOf(name);
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c == 0x7f) {
				continue;
			}
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
