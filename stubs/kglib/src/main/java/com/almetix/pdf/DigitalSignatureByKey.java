package com.almetix.pdf;

import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.security.BouncyCastleDigest;
import com.KGitextpdf.text.pdf.security.DigestAlgorithms;
import com.KGitextpdf.text.pdf.security.ExternalSignatureContainer;
import com.KGitextpdf.text.pdf.security.MakeSignature;
import com.KGitextpdf.text.pdf.security.PdfPKCS7;
import com.KGitextpdf.text.pdf.security.TSAClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the maker's second step of an RSA PKCS#7 signature made by the client's key: sigKeepData
 * names the signature field the first step prepared (/Filter /Adobe.PPKLite /SubFilter
 * /adbe.pkcs7.detached, /Contents left empty); the key signed, SHA256withRSA, the authenticated attributes
 * (content type, SHA-256 message digest of the signed byte range) that iText's PdfPKCS7 builds for
 * CMS, and its signature goes into a PdfPKCS7 (with the chain and a time stamp when a TSA client is
 * set) written into /Contents with MakeSignature.signDeferred.
 */
public class DigitalSignatureByKey {
    private String fieldName;
    private X509Certificate[] chain;
    private TSAClient tsaClient;
    private byte[] extSignature;

    public void setSigKeepData(String sigKeepData) {
        this.fieldName = sigKeepData;
    }

    public void setChain(X509Certificate[] chain) {
        this.chain = chain;
    }

    public void setTsaClient(TSAClient tsaClient) {
        this.tsaClient = tsaClient;
    }

    /** The key's signature (hex) as CryptoAPI gives it, least significant byte first, in PKCS#1 byte order. */
    public String reversalContents(String sigData) {
        byte[] sig = Hex.decode(sigData);
        for (int i = 0; i < sig.length / 2; i++) {
            byte b = sig[i];
            sig[i] = sig[sig.length - 1 - i];
            sig[sig.length - 1 - i] = b;
        }
        return Hex.toHexString(sig);
    }

    public void setExtSignature(byte[] extSignature) {
        this.extSignature = extSignature;
    }

    public void rewriteContentsPKCS7(String preFile, String outFile) throws Exception {
        fill(preFile, outFile, fieldName, new ExternalSignatureContainer() {
            @Override
            public byte[] sign(InputStream data) throws GeneralSecurityException {
                try {
                    byte[] hash = DigestAlgorithms.digest(data, new BouncyCastleDigest().getMessageDigest("SHA256"));
                    PdfPKCS7 pkcs7 = new PdfPKCS7(null, chain, "SHA256", null, new BouncyCastleDigest(), false);
                    pkcs7.setExternalDigest(extSignature, null, "RSA");
                    return pkcs7.getEncodedPKCS7(hash, tsaClient, null, null, MakeSignature.CryptoStandard.CMS);
                } catch (IOException e) {
                    throw new GeneralSecurityException(e);
                }
            }

            @Override
            public void modifySigningDictionary(PdfDictionary signDic) {
            }
        });
    }

    /** Puts what the container gives into the /Contents of the (last) signature field of preFile. */
    static void fill(String preFile, String outFile, String fieldName, ExternalSignatureContainer container) throws Exception {
        PdfReader reader = new PdfReader(Files.readAllBytes(new File(preFile).toPath()));
        OutputStream out = new FileOutputStream(outFile == null ? preFile : outFile);
        try {
            MakeSignature.signDeferred(reader, fieldName, out, container);
        } finally {
            out.close();
            reader.close();
        }
    }
}
