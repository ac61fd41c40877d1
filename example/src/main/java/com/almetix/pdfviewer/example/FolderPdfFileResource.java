/*
 * Gives each request a document file inside the folder named by the pdfviewer.docDir system
 * property, and stages saves beside it in a ".pre" file. init must run first because it sets the
 * shared file field that every other method reads. Writes go through getSavePdfFileSteam to the
 * same path getPrePdfFile returns, so success() promotes whatever was written and fail() discards
 * it.
 */
package com.almetix.pdfviewer.example;

import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PdfFileResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 示例文档资源：文档放在一个文件夹（系统属性pdfviewer.docDir）中，documentId为文件名；
 * 保存先写入“文件名.pre”，success()时替换原文档，fail()时删除
 */
public class FolderPdfFileResource extends PdfFileResource {
    private File file;

    @Override
    public void init(HttpServletRequest request, HttpServletResponse response, String action, String documentId) {
        // Only the last name element of documentId is kept, so "a/b.pdf" resolves to docDir/b.pdf.
        file = new File(System.getProperty("pdfviewer.docDir"), new File(documentId).getName());
    }

    @Override
    public String getPdfFile() {
        return file.getPath();
    }

    @Override
    public InputStream getPdfFileStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public OutputStream getSavePdfFileSteam() throws IOException {
        // This opens the same path that getPrePdfFile returns, so the stream and the pre-processed
        // file for client-key signing are one file.
        return new FileOutputStream(getPrePdfFile());
    }

    @Override
    public String getPrePdfFile() {
        return file.getPath() + ".pre";
    }

    @Override
    public String getkeySN(String keySN) {
        return keySN;
    }

    @Override
    public List<String> getGBEsids() {
        // Splits the comma-separated gbEsids setting, so "A,B" yields the list [A, B].
        return Arrays.asList(Contants.getProperty("gbEsids").split(","));
    }

    @Override
    public String getDocumentName() {
        return file.getName();
    }

    @Override
    public void success() {
        File pre = new File(getPrePdfFile());
        // The original is deleted before the rename because renameTo may refuse to overwrite an
        // existing file. If no .pre file exists nothing changes. If either the delete or the
        // rename fails, the save is reported as an exception.
        if (pre.exists() && (!file.delete() || !pre.renameTo(file))) {
            throw new IllegalStateException("保存文档失败：" + file);
        }
    }

    @Override
    public void fail() {
        new File(getPrePdfFile()).delete();
    }
}
