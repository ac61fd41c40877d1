package com.almetix.pdf.executes.signature;

import com.KGitextpdf.text.io.RASInputStream;
import com.KGitextpdf.text.io.RandomAccessSourceFactory;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.pdf.executes.entity.SignSealInfo;
import com.almetix.pdf.utils.AnalyticalSealUtil;
import com.almetix.pdf.utils.Asn1Utils;
import com.kgofd.encrypt.KGSM3Digest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Sequence;

/**
 * Stand-in for the maker's verifier of an SM2 (GM.PkiLite) signature field: the SES_Signature (GB/T 38540
 * v4 or GM/T 0031 v2) in /Contents must hold the SM3 digest of the signed byte range as its dataHash, and
 * its signature (DER or r || s) must verify, SM3 with SM2 and the default user ID, over TBS_Sign with the
 * public key of its certificate.
 */
public class VerifySignatureSM2 {
    private static final Provider BC = new BouncyCastleProvider();
    private final PdfDictionary v;
    private final PdfReader pdfReader;

    public VerifySignatureSM2(PdfDictionary v, String fieldName, PdfReader pdfReader) {
        this.v = v;
        this.pdfReader = pdfReader;
    }

    public void verify() {
        SignSealInfo info = getSignSealInfo();
        try {
            long[] range = v.getAsArray(PdfName.BYTERANGE).asLongArray();
            byte[] hash = KGSM3Digest.getSm3Digest(new RASInputStream(new RandomAccessSourceFactory().createRanged(pdfReader.getSafeFile().createSourceView(), range)));
            if (!Arrays.equals(hash, info.getHash())) {
                throw new KGErrorSm2VerifyException("文档摘要与签章数据不符，文档已被修改！");
            }
        } catch (IOException e) {
            throw new KGErrorSm2VerifyException("签章签名值验证失败：" + e.getMessage());
        }
        verifySignature(info.getTosignData(), info.getCert(), info.getSignData());
    }

    /** The SM2 signature (DER or r || s) over toSign with the public key of cert; KGErrorSm2VerifyException when it fails. */
    public static void verifySignature(byte[] toSign, byte[] cert, byte[] signData) {
        try {
            Signature signature = Signature.getInstance("SM3withSM2", BC);
            signature.initVerify(CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(cert)).getPublicKey());
            signature.update(toSign);
            if (!signature.verify(signData.length == 64 ? Asn1Utils.sigData64bit2Ans1(signData) : signData)) {
                throw new KGErrorSm2VerifyException("签章签名值验证失败！");
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new KGErrorSm2VerifyException("签章签名值验证失败：" + e.getMessage());
        }
    }

    public SignSealInfo getSignSealInfo() {
        try {
            return AnalyticalSealUtil.sealinfo((ASN1Sequence) new ASN1InputStream(v.getAsString(PdfName.CONTENTS).getOriginalBytes()).readObject());
        } catch (IOException e) {
            throw new KGErrorSm2VerifyException("签章数据格式错误：" + e.getMessage());
        }
    }
}
