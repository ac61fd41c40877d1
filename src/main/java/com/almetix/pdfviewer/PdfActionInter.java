/*
 * The contract each request handler implements; PdfViewer looks one up by action name and passes
 * the parsed request and resource.
 */
package com.almetix.pdfviewer;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PdfActionInter {
    void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject reqJsonObj, PdfFileResource pdfFileResource) throws IOException;
}
