/*
 * Routes every HTTP method for /pdfviewer to PdfViewer.execute. IOException passes through
 * unchanged, and any other exception is wrapped in a ServletException that carries the same
 * message.
 */
package com.almetix.pdfviewer.example;

import com.almetix.pdfviewer.PdfViewer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 示例：将所有请求交给PdfViewer处理
 */
@WebServlet("/pdfviewer")
public class PdfViewerServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            PdfViewer.execute(request, response);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e.getMessage(), e);
        }
    }
}
