/*
 * Installs a process-wide default SSL socket factory and hostname verifier for HttpsURLConnection,
 * and only when the serverCert setting is non-empty. The JDK's default trust anchors are copied
 * into a fresh in-memory key store and the certificates from the serverCert file are added to
 * them. The trust manager factory is then re-initialised from that store. The settings apply to
 * HTTPS connections opened after the call, and any failure is rethrown unchecked.
 */
package com.almetix.pdfviewer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;

/**
 * 支持以https访问使用自有证书的签章服务器与电子印章系统：信任JDK的根证书及设置项serverCert所指文件中的证书（PEM或DER），主机名照常校验
 */
public class HttpClientSupportSSL {

    public static void init() {
        String serverCert = Contants.getProperty("serverCert");
        if (serverCert == null || serverCert.length() == 0) {
            return;
        }
        InputStream in = null;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store loads the JDK's default trust store, whose issuers are copied
            // below.
            trustManagerFactory.init((KeyStore) null);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            // Calling init(keyStore) later replaces the default anchors, so copying them here
            // keeps public CAs trusted. Aliases use the running store size to stay unique, for
            // example ca0, ca1 and so on.
            for (X509Certificate cert : ((X509TrustManager) trustManagerFactory.getTrustManagers()[0]).getAcceptedIssuers()) {
                keyStore.setCertificateEntry("ca" + keyStore.size(), cert);
            }
            in = new FileInputStream(serverCert);
            // A file may hold several certificates. Numbering continues from the current size, so
            // with 150 CA entries the first server certificate becomes "server150".
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                keyStore.setCertificateEntry("server" + keyStore.size(), cert);
            }
            trustManagerFactory.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                //仅在主机名与证书不符时调用：不放行
                public boolean verify(String hostname, SSLSession session) {
                    return false;
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
