/*
 * Takes an image in imagedata as a data URL or plain base64, strips everything up to the first
 * comma, decodes the rest, and passes the bytes to ImageUtils.imgToTransparence. The result is
 * written as bare base64 text, not as JSON.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.utils.ImageUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageToTransparenceAction implements PdfActionInter {
    public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
        String imagebase64 = params.getString("imagedata");
        // Without a comma, indexOf gives -1, so the whole string is kept;
        // "data:image/png;base64,AAAA" becomes "AAAA".
        imagebase64 = imagebase64.substring(imagebase64.indexOf(',') + 1);
        KGBase64 base64 = new KGBase64();
        byte[] imagebyte = base64.decode(imagebase64);
        response.getWriter().write(base64.encode(ImageUtils.imgToTransparence(imagebyte)));
    }
}
