/*
 * Reads a multipart upload, which commons fileupload parses, and replies with JSON carrying the
 * base64 of the first file part's bytes.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ImageToBase64Action implements PdfActionInter {
    public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
        // The content type is text/plain even though the body is JSON.
        response.setContentType("text/plain");
        JSONObject retObj = new JSONObject();
        // The factory uses its default memory threshold and temporary directory.
        DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        try {
            List<FileItem> items = upload.parseRequest(request);

            // Form fields are skipped. With no file part at all, the reply is an empty JSON object
            // without a status.
            for (FileItem item : items) {
                // Only the first uploaded file is converted
                if (!item.isFormField()) {
                    InputStream is = item.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int len = 0;
                    byte[] bytes = new byte[1024];

                    // Copies the stream in chunks of up to 1024 bytes until read returns -1.
                    while ((len = is.read(bytes)) != -1) {
                        baos.write(bytes, 0, len);
                    }
                    is.close();

                    KGBase64 base64 = new KGBase64();
                    retObj.put("status", true);
                    retObj.put("dataBase64", base64.encode(baos.toByteArray()));
                    break;
                }
            }
        } catch (FileUploadException e) {
            retObj.put("status", false);
            retObj.put("message", "图片转换失败！");
        }

        response.getWriter().println(retObj.toJSONString());
    }
}
