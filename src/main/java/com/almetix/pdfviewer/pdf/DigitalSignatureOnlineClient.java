/*
 * Signs a message through a remote signing service and returns a Base64 token. The token bundles
 * the message, the returned signature, the returned certificate and the key and sign serial
 * numbers, joined by '@' after a fixed marker. The certificate, algorithm and hash getters return
 * null, so the certificate can be read only through getCert, and only after sign has run.
 */
package com.almetix.pdfviewer.pdf;

import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.pdf.signinter.DigitalSignatureCertBytes;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;

public class DigitalSignatureOnlineClient implements DigitalSignatureCertBytes {

    @Override
    public X509Certificate[] getCertificate() {
        return null;
    }

    @Override
    public String getEncryptionAlgorithm() {
        return null;
    }

    @Override
    public String getHashAlgorithm() {
        return null;
    }

    @Override
    public byte[] sign(byte[] message) throws GeneralSecurityException {
        KGHttpUtils client = new KGHttpUtils();
        Map<String, Object> map = client.sign(url, keySN, message, encryptionAlgorithm);

        // Kept so getCert can return it; it stays null until the first sign call.
        cert = (byte[]) map.get("certBytes");
        KGBase64 base64 = new KGBase64();
        String data = "ISSERVERSIGN@" + base64.encode(message) + "@" + base64.encode((byte[]) map.get("signData")) + "@"
                + base64.encode(cert) + "@" + keySN + "@" + signSN;
        // The joined text is encoded again as a whole, using the platform default charset.
        return base64.encode(data.getBytes()).getBytes();
    }

    private String url;
    private String keySN;
    private String signSN;
    private String encryptionAlgorithm = DEFAULT_ENCRYPTIONALGORITHM;
    private byte[] cert;
    private static final String DEFAULT_ENCRYPTIONALGORITHM = "SM2";

    public DigitalSignatureOnlineClient(String url, String keySN, String signSN) {
        super();
        this.url = url;
        this.keySN = keySN;
        this.signSN = signSN;
    }

    public byte[] getCert() {
        return cert;
    }
}
