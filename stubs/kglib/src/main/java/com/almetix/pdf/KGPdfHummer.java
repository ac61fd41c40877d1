package com.almetix.pdf;

import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.almetix.pdf.executes.KGPdfExecute;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's KGPdfHummer: a PdfReader and, when an output is given, a PdfStamper
 * (append mode keeps earlier revisions, so earlier signatures stay valid); doExecute runs the
 * added executes and writes the document. Its reader is appendable, so that every object it hands out
 * knows its own reference (getIndRef), as the product's readers expect.
 */
public class KGPdfHummer {
    private final PdfReader pdfReader;
    private PdfStamper pdfStamper;
    private final List<KGPdfExecute> executes = new ArrayList<KGPdfExecute>();

    private KGPdfHummer(PdfReader pdfReader, PdfStamper pdfStamper) {
        this.pdfReader = pdfReader;
        this.pdfStamper = pdfStamper;
    }

    private static PdfReader reader(String fileName, InputStream in, byte[] password, boolean partial) throws IOException {
        PdfReader reader = fileName != null ? new PdfReader(fileName, password, partial) : new PdfReader(in, password);
        reader.setAppendable(true);
        return reader;
    }

    public static KGPdfHummer createInstance(String fileName, byte[] password, boolean partial, OutputStream out, boolean append) throws IOException, DocumentException {
        PdfReader reader = reader(fileName, null, password, partial);
        return new KGPdfHummer(reader, new PdfStamper(reader, out, '\0', append));
    }

    public static KGPdfHummer createInstance(InputStream in, byte[] password, OutputStream out, boolean append) throws IOException, DocumentException {
        PdfReader reader = reader(null, in, password, false);
        return new KGPdfHummer(reader, new PdfStamper(reader, out, '\0', append));
    }

    public static KGPdfHummer createInstance(String fileName, byte[] password, boolean partial) throws IOException {
        return new KGPdfHummer(reader(fileName, null, password, partial), null);
    }

    public static KGPdfHummer createInstance(InputStream in, byte[] password) throws IOException {
        return new KGPdfHummer(reader(null, in, password, false), null);
    }

    public static KGPdfHummer createSignature(String fileName, byte[] password, boolean partial, OutputStream out, File tmpDir, boolean append) throws IOException, DocumentException {
        PdfReader reader = reader(fileName, null, password, partial);
        return new KGPdfHummer(reader, PdfStamper.createSignature(reader, out, '\0', tmpDir, append));
    }

    public static KGPdfHummer createSignature(InputStream in, byte[] password, OutputStream out, File tmpDir, boolean append) throws IOException, DocumentException {
        PdfReader reader = reader(null, in, password, false);
        return new KGPdfHummer(reader, PdfStamper.createSignature(reader, out, '\0', tmpDir, append));
    }

    public PdfReader getPdfReader() {
        return pdfReader;
    }

    /** The stamper; a read-only instance gets one that writes nowhere. */
    public PdfStamper getPdfStamper() throws IOException, DocumentException {
        if (pdfStamper == null) {
            pdfStamper = new PdfStamper(pdfReader, new OutputStream() {
                @Override
                public void write(int b) {
                }
            });
        }
        return pdfStamper;
    }

    public void addExecute(KGPdfExecute execute) {
        executes.add(execute);
    }

    public void doExecute() throws Exception {
        PdfStamper stamper = getPdfStamper();
        for (KGPdfExecute execute : executes) {
            execute.execute(pdfReader, stamper);
        }
        stamper.close();
    }

    public void close() {
        pdfReader.close();
    }
}
