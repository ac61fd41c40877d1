/*
 * Maps each document to the file documentId in docDir, set in init. init must run first, because
 * the path, stream and save methods use that file and throw NullPointerException while it is null.
 * keySN passes through unchanged, and GB esids come from the gbEsids property.
 */
package com.almetix.pdfviewer;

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

/** The tests' document store: a folder (docDir); saving goes to FILE.pre, which success() moves over FILE. */
public class TestFileResource extends PdfFileResource {
    private File file;

    @Override
    public void init(HttpServletRequest request, HttpServletResponse response, String action, String documentId) {
        file = new File(Contants.getProperty("docDir"), documentId);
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
        // Splits on commas without trimming, so "a, b" gives "a" and " b".
        return Arrays.asList(Contants.getProperty("gbEsids").split(","));
    }

    @Override
    public String getDocumentName() {
        return file.getName();
    }

    @Override
    public void success() {
        File pre = new File(getPrePdfFile());
        // With no .pre file nothing happens; otherwise the old file is deleted before the rename,
        // and a failure of either step throws.
        if (pre.exists() && (!file.delete() || !pre.renameTo(file))) {
            throw new IllegalStateException("cannot save " + file);
        }
    }

    @Override
    public void fail() {
        // The result of delete is ignored, so a missing .pre file is not an error.
        new File(getPrePdfFile()).delete();
    }
}
