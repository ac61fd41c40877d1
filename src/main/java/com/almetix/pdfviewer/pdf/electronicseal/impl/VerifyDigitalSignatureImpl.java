/*
 * Verifies a PDF signature value against a certificate and a recomputed digest. With the
 * Contants.SERVER_SIG_P1 flag set, a certificate whose signature algorithm matches one of two
 * fixed OIDs is sent to MsgServerUtils with the KeySerial from sealMap, and any other certificate
 * is checked locally as CMS SignedData through KGSignature. With the flag clear, every signature
 * goes to MsgServerUtils. A KGServerInterfaceErrorException from the server means invalid, and any
 * other failure surfaces as a RuntimeException; the annot and obj arguments are not read.
 */
package com.almetix.pdfviewer.pdf.electronicseal.impl;

import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.security.PdfPKCS7;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.encrypt.KGSignature;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.MsgServerUtils;
import com.almetix.pdfviewer.pdf.electronicseal.VerifyDigitalSignature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DLSequence;
import org.kg.bouncycastle.cms.CMSSignedData;
import org.kg.bouncycastle.cms.SignerInformation;

public class VerifyDigitalSignatureImpl implements VerifyDigitalSignature {
    @Override
    public boolean verify(byte[] cert, byte[] sigData, String newDigest, PdfDictionary annot, Map<String, String> sealMap, JSONObject obj) {
        try {
            boolean sigEffectiveness = false;
            KGBase64 base64 = new KGBase64();
            if (Contants.SERVER_SIG_P1) {
                if (isSm2(cert)) {
                    try {
                        String sigdataString = new String(sigData, "utf-8");
                        // Server-produced signature data is an '@'-separated string whose third
                        // field holds the Base64 signature, and only that field is forwarded; data
                        // with fewer than three fields fails with an index error that becomes a
                        // RuntimeException.
                        if (sigdataString.startsWith("ISSERVERSIGN")) {
                            String[] param = sigdataString.split("@");
                            sigData = base64.decode(param[2]);
                        }

                        // Success is signalled by returning without throwing; no result from the
                        // server call is inspected.
                        MsgServerUtils.verifySignature(newDigest, sigData, cert, sealMap.get("KeySerial"));
                        sigEffectiveness = true;
                    } catch (KGServerInterfaceErrorException e) {
                        sigEffectiveness = false;
                    }
                } else {
                    PdfPKCS7 pdfPKCS7 = new PdfPKCS7(sigData, new PdfName("KG"), "KGBC");
                    // Only the first signer's raw signature is checked; an empty signer set
                    // throws, and that ends in a RuntimeException.
                    byte[] extSignature = ((SignerInformation) new CMSSignedData(sigData).getSignerInfos().getSigners().iterator().next()).getSignature();
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509Certificate oCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
                    // The digest string is turned into bytes with the platform default charset and
                    // checked with the digest algorithm named in the PKCS#7 structure.
                    sigEffectiveness = KGSignature.verify(oCert, extSignature, newDigest.getBytes(), pdfPKCS7.getDigestAlgorithm());
                }
            } else {
              	//校验签章
                try {
                    MsgServerUtils.verifySignature(newDigest, sigData, cert, sealMap.get("KeySerial"));
                    sigEffectiveness = true;
                } catch (KGServerInterfaceErrorException e) {
                    sigEffectiveness = false;
                }
            }
            return sigEffectiveness;
        } catch (Exception e) {
            // Parse and crypto failures are wrapped here, so a malformed certificate or malformed
            // signature data throws instead of returning false.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String esType(PdfDictionary annot, Map<String, String> sealMap) {
        return null;
    }

    /**
     * Reads the certificate's outer DER SEQUENCE and takes its second element, which in X.509 is
     * signatureAlgorithm. It returns true only when that algorithm OID equals one of the two fixed
     * values; input of another shape fails with a cast or parse exception.
     */
    private boolean isSm2(byte[] cert) throws CertificateException, IOException {
        ASN1InputStream asn1InputStream = new ASN1InputStream(cert);
        ASN1Sequence sequence = (ASN1Sequence) asn1InputStream.readObject();
        asn1InputStream.close();
        DLSequence signAlgorithmObject = (DLSequence) sequence.getObjectAt(1);
        ASN1ObjectIdentifier object = (ASN1ObjectIdentifier) signAlgorithmObject.getObjectAt(0);
        if (!object.toString().equals("1.2.156.10197.1.501") && !object.toString().equals("1.2.156.10197.1.301")) {
            return false;
        }
        return true;
    }


}
