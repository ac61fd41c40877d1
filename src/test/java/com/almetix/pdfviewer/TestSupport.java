package com.almetix.pdfviewer;

import com.KGitextpdf.text.Document;
import com.KGitextpdf.text.Paragraph;
import com.KGitextpdf.text.pdf.PdfWriter;
import com.alibaba.fastjson.JSONObject;
import com.almetix.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Shared by the tests: the stand-in server on loopback, requests through PdfViewer.execute, documents in docDir. */
public class TestSupport {
    public static final File DOCS = new File(Contants.getProperty("docDir"));
    /** The key (password "pw") of an https server on 127.0.0.1 whose certificate serverCert names, written before PdfViewer reads it. */
    public static final KeyStore SERVER_KEY = serverKey(Contants.getProperty("serverCert"));

    static {
        DOCS.mkdirs();
        try {
            // URL.getPort gives -1 when Contants.URL names no port.
            StandInServer.start(new URL(Contants.URL).getPort(), null);
        } catch (Exception e) {
            // Failing here fails the class load, so every test of every subclass fails.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A key with a certificate for 127.0.0.1, that certificate written to certFile (DER) unless it is null. */
    public static KeyStore serverKey(String certFile) {
        try {
            KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            X500Name name = new X500Name("CN=127.0.0.1");
            // Valid from a minute before now until 86400000 ms, one day, after it; issuer and
            // subject are the same name, so the certificate is self-signed.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
                    new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic());
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            if (certFile != null) {
                Files.write(Paths.get(certFile), cert.getEncoded());
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // load(null, null) makes an empty store; a KeyStore takes no entries before it is
            // loaded.
            keyStore.load(null, null);
            keyStore.setKeyEntry("server", pair.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
            return keyStore;
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** POSTs body as JSON; query holds name, value pairs (docType). */
    public static MockHttpServletResponse post(JSONObject body, String... query) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pdfviewer");
        request.setContentType("application/json");
        // The body is sent as UTF-8 bytes, so Chinese values arrive intact.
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
        // params alternate name and value: ("docType", "1") sets docType=1, and an odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            request.setParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Makes getContentAsString decode the response as UTF-8 instead of the mock's default
        // ISO-8859-1.
        response.setCharacterEncoding("UTF-8");
        PdfViewer.execute(request, response);
        return response;
    }

    /** A PDF of the given pages in docDir, each with a line of text. */
    public static File makePdf(String name, int pages) throws Exception {
        File file = new File(DOCS, name);
        Document document = new Document();
        // The writer is attached before open() and writes to the file as the document is built.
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
