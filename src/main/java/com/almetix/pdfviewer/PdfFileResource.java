/*
 * Contract an integrator implements to supply one document for a request. init is called first
 * with the request and documentId, then the read and save streams are used, and finally success()
 * or fail() is called to commit or discard what was written. getPrePdfFile, getkeySN and
 * getGBEsids feed signing flows.
 */
package com.almetix.pdfviewer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文档资源：由集成方实现，提供文档的读取与保存
 */
public abstract class PdfFileResource {

    public abstract void init(HttpServletRequest request, HttpServletResponse response, String action, String documentId);

    /**
     * @param docType 0 PDF，1 OFD
     */
    public void init(HttpServletRequest request, HttpServletResponse response, String action, String documentId, String docType) {
        // The docType argument is dropped here and the four-argument init is used.
        init(request, response, action, documentId);
    }

    /** 文档的文件路径，不在文件系统中时返回null */
    public abstract String getPdfFile();

    public abstract InputStream getPdfFileStream() throws IOException;

    /** 保存文档的输出流，success()时生效，fail()时丢弃 */
    public abstract OutputStream getSavePdfFileSteam() throws IOException;

    /** 客户端Key签章时预处理的文档，回写签名值后success()生效 */
    public abstract String getPrePdfFile();

    public abstract String getkeySN(String keySN);

    /** 电子印章系统中可用的国标印章编码 */
    public abstract List<String> getGBEsids();

    public abstract String getDocumentName();

    public abstract void success();

    public abstract void fail();
}
