/*
 * Exercises the viewer's general actions through TestSupport: download, fonts, base64 upload,
 * white-to-transparent conversion, certificate expiry, the HTTPS client, the licence check,
 * unknown actions and the per-document lock. Certificates are generated with BouncyCastle at run
 * time, and the HTTPS test starts a local JDK HttpsServer for each call. Several tests expect
 * specific error messages, so the text of those messages is part of what they check.
 */
package com.almetix.pdfviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CommonActionsTest extends TestSupport {
    /**
     * One day in milliseconds, kept as a long so days * DAY does not overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void downloadReturnsTheDocument() throws Exception {
        File pdf = makePdf("download.pdf", 1);
        MockHttpServletResponse response = get("action", "download", "documentId", "download.pdf");
        assertTrue(response.getContentType().startsWith("application/pdf"));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), response.getContentAsByteArray());
    }

    @Test
    public void getFontsListsFontPath() throws Exception {
        JSONObject ret = postJson(JSONObject.parseObject("{action:'getFonts'}"));
        assertTrue(ret.getBooleanValue("status"));
        assertEquals("DejaVuSans.ttf", ret.getString("DejaVu Sans"));
    }

    @Test
    public void imageToBase64EncodesTheFirstUploadedFile() throws Exception {
        String boundary = "XyZ";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nskip me\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n"
                + "Content-Type: image/png\r\n\r\nPNGDATA\r\n--" + boundary + "--\r\n";
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pdfviewer");
        request.setContentType("multipart/form-data; boundary=" + boundary);
        request.setContent(body.getBytes("UTF-8"));
        JSONObject ret = JSONObject.parseObject(execute(request, "action", "imageToBase64").getContentAsString());
        assertTrue(ret.getBooleanValue("status"));
        assertEquals(Base64.getEncoder().encodeToString("PNGDATA".getBytes("UTF-8")), ret.getString("dataBase64"));
    }

    @Test
    public void imageToTransparenceClearsWhite() throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16; i++) {
            image.setRGB(i % 4, i / 4, Color.WHITE.getRGB());
        }
        image.setRGB(1, 1, Color.RED.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        JSONObject body = new JSONObject();
        body.put("action", "imageToTransparence");
        body.put("imagedata", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        byte[] result = Base64.getDecoder().decode(post(body).getContentAsString());
        BufferedImage out = ImageIO.read(new ByteArrayInputStream(result));
        assertEquals(0, out.getRGB(0, 0) >>> 24);
        assertEquals(Color.RED.getRGB(), out.getRGB(1, 1));
    }

    @Test
    public void certExpiryVerifyTellsStatusAndDays() throws Exception {
        // A certificate expiring in 10 days gives certStatus 1 with 10 or 11 remaining days. One
        // expiring in 365 days gives status 0 and no days field. One that expired 3 days ago gives
        // status 2.
        JSONObject soon = certExpiry(10);
        assertEquals(1, soon.getIntValue("certStatus"));
        assertTrue(soon.getIntValue("days") >= 10 && soon.getIntValue("days") <= 11);
        JSONObject later = certExpiry(365);
        assertEquals(0, later.getIntValue("certStatus"));
        assertFalse(later.containsKey("days"));
        assertEquals(2, certExpiry(-3).getIntValue("certStatus"));
    }

    /**
     * Issues a self-signed 1024-bit RSA certificate valid from 400 days before its expiry until
     * now plus the given days, and posts it base64-encoded.
     */
    private JSONObject certExpiry(int days) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=expiry");
        Date notAfter = new Date(System.currentTimeMillis() + days * DAY);
        byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(notAfter.getTime() - 400 * DAY), notAfter, name,
                keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
        JSONObject body = new JSONObject();
        body.put("action", "certExpiryVerify");
        body.put("cert", Base64.getEncoder().encodeToString(cert));
        JSONObject ret = postJson(body);
        assertTrue(ret.getBooleanValue("status"));
        return ret;
    }

    @Test
    public void httpsReachesOnlyTheServerOfServerCertByItsName() throws Exception {
        // Class.forName loads and initialises PdfViewer, so its static setup has run before
        // PVHttpUtil is used.
        Class.forName(PdfViewer.class.getName());
        assertEquals("ok", https(SERVER_KEY, "127.0.0.1"));
        try {
            // A freshly generated key presents a different certificate, which must fail the TLS
            // handshake.
            https(serverKey(null), "127.0.0.1");
            fail();
        } catch (SSLHandshakeException e) {
            //another certificate
        }
        try {
            https(SERVER_KEY, "localhost");
            fail();
        } catch (IOException e) {
            assertEquals("HTTPS hostname wrong:  should be <localhost>", e.getMessage());
        }
    }

    /** What PVHttpUtil reads from an https server on 127.0.0.1 with that key, reached as host. */
    private String https(KeyStore key, String host) throws Exception {
        // The keystore and its key are opened with the password "pw".
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(key, "pw".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagerFactory.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // The declared length of 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            return new PVHttpUtil().getResult("https://" + host + ":" + server.getAddress().getPort() + "/", new JSONObject());
        } finally {
            // Stopping in finally frees the port even when the request throws.
            server.stop(0);
        }
    }

    @Test
    public void getLicenseInfoRefusesWithoutLicence() throws Exception {
        // The refusal is checked twice, so the second call must fail as well as the first.
        for (int i = 0; i < 2; i++) {
            try {
                post(JSONObject.parseObject("{action:'getLicenseInfo'}"));
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("请按要求放置授权文件iSignature_Cloud_API.lic", e.getMessage());
            }
        }
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        try {
            get("action", "noSuchAction");
            fail();
        } catch (IllegalArgumentException e) {
            // The message text, including its spelling and full-width colon, must match exactly.
            assertEquals("aciton not exist：noSuchAction", e.getMessage());
        }
    }

    @Test
    public void concurrencyLockRefusesASecondWriter() throws Exception {
        makePdf("locked.pdf", 1);
        // setCache marks the document as being worked on. A writer arriving afterwards gets status
        // false and the "someone else is working on it" message instead of its edit.
        assertTrue(PdfViewer.setCache("locked.pdf", "documentId"));
        try {
            JSONObject ret = postJson(JSONObject.parseObject("{action:'improtAnnots',documentId:'locked.pdf',annotsData:'[]'}"));
            assertFalse(ret.getBooleanValue("status"));
            assertEquals("当前文档其他人正在操作，请您稍后再操作！", ret.getString("message"));
        } finally {
            // The lock is released in finally so other tests on this document are not refused.
            PdfViewer.removeCache("locked.pdf");
        }
    }
}
