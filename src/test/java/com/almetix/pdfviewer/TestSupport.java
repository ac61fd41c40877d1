package com.almetix.pdfviewer;

import com.KGitextpdf.text.Document;
import com.KGitextpdf.text.Paragraph;
import com.KGitextpdf.text.pdf.PdfWriter;
import com.alibaba.fastjson.JSONObject;
import com.almetix.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Shared by the tests: the stand-in server on loopback, requests through PdfViewer.execute, documents in docDir. */
public class TestSupport {
    public static final File DOCS = new File(Contants.getProperty("docDir"));

    static {
        DOCS.mkdirs();
        try {
            StandInServer.start(new URL(Contants.URL).getPort(), null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** POSTs body as JSON; query holds name, value pairs (docType). */
    public static MockHttpServletResponse post(JSONObject body, String... query) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pdfviewer");
        request.setContentType("application/json");
        request.setContent(body.toJSONString().getBytes("UTF-8"));
        return execute(request, query);
    }

    public static JSONObject postJson(JSONObject body, String... query) throws Exception {
        return JSONObject.parseObject(post(body, query).getContentAsString());
    }

    public static MockHttpServletResponse get(String... params) throws Exception {
        return execute(new MockHttpServletRequest("GET", "/pdfviewer"), params);
    }

    public static MockHttpServletResponse execute(MockHttpServletRequest request, String... params) throws Exception {
        for (int i = 0; i < params.length; i += 2) {
            request.setParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        response.setCharacterEncoding("UTF-8");
        PdfViewer.execute(request, response);
        return response;
    }

    /** A PDF of the given pages in docDir, each with a line of text. */
    public static File makePdf(String name, int pages) throws Exception {
        File file = new File(DOCS, name);
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (int i = 1; i <= pages; i++) {
            document.newPage();
            document.add(new Paragraph("Page " + i + " of the test document"));
        }
        document.close();
        return file;
    }
}
