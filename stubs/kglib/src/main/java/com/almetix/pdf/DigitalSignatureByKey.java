package com.almetix.pdf;

import com.KGitextpdf.text.pdf.security.TSAClient;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the maker's second step of an RSA PKCS#7 signature made by the client's key.
 */
public class DigitalSignatureByKey {
    public void setSigKeepData(String sigKeepData) {
        throw new UnsupportedOperationException();
    }

    public void setChain(X509Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    public void setTsaClient(TSAClient tsaClient) {
        throw new UnsupportedOperationException();
    }

    public String reversalContents(String sigData) {
        throw new UnsupportedOperationException();
    }

    public void setExtSignature(byte[] extSignature) {
        throw new UnsupportedOperationException();
    }

    public void rewriteContentsPKCS7(String preFile, String outFile) throws Exception {
        throw new UnsupportedOperationException();
    }
}
