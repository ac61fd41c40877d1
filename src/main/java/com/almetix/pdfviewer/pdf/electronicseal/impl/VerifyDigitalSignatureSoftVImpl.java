/*
 * Verifies three kinds of signed data, choosing among them by the Base64 sigData and the
 * annotation's ESType entry. DER data on an annotation without ESType is checked as CMS
 * SignedData. Data with ESType is parsed as a seal structure, checked for revocation over HTTP
 * when it is of GB type and checking is enabled, verified with SM2 against the seal's own
 * certificate, and then matched against an SM3 hash of the digest. Anything else is
 * handwriting-pad data, verified with SM2 against the given certificate. The seal branch also
 * records the signing date, which getSignDate returns.
 */
package com.almetix.pdfviewer.pdf.electronicseal.impl;

import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfString;
import com.KGitextpdf.text.pdf.security.PdfPKCS7;
import com.alibaba.fastjson.JSONObject;
import com.kgofd.encrypt.SM2;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.encrypt.KGSignature;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.pdf.executes.customize.DisposeSigndataToClient;
import com.almetix.pdf.executes.entity.SignSealInfo;
import com.almetix.pdf.utils.AnalyticalSealUtil;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PVHttpUtil;
import com.almetix.pdfviewer.pdf.electronicseal.VerifyDigitalSignature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.kg.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.kg.bouncycastle.cms.CMSSignedData;
import org.kg.bouncycastle.cms.SignerInformation;

public class VerifyDigitalSignatureSoftVImpl implements VerifyDigitalSignature {

    /**
     * Holds the sign time from the last verify call that reached the seal branch. Other branches
     * leave it unchanged, and it is null until then, so an instance reused across calls can report
     * a date from an earlier signature.
     */
    private Date date;

    @Override
    public boolean verify(byte[] cert, byte[] sigData, String newDigest, PdfDictionary annot, Map<String, String> sealMap, JSONObject obj) {
        try {

            boolean sigEffectiveness = false;
            KGBase64 base64 = new KGBase64();
            // sigData is Base64 text; every branch decodes or unpacks this string rather than
            // using the raw bytes.
            String sigDataBase64 = new String(sigData);
            PdfString eSType = annot.getAsString(new PdfName("ESType")); //获取电子签名类型
            // A first decoded byte of 48 (0x30) is the DER SEQUENCE tag, so this branch takes
            // ASN.1 data only when no ESType is present; an empty decode throws and becomes a
            // RuntimeException.
            if (base64.decode(sigDataBase64)[0] == 48 && annot.getAsString(new PdfName("ESType")) == null) {  //签名信息为asn1编码，并且为普通pdf电子签名
                PdfPKCS7 pdfPKCS7 = new PdfPKCS7(base64.decode(sigDataBase64), new PdfName("KG"), "KGBC");
                byte[] extSignature = ((SignerInformation) new CMSSignedData(base64.decode(sigDataBase64)).getSignerInfos().getSigners().iterator().next()).getSignature();
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate oCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
                // This is the same CMS check as in VerifyDigitalSignatureImpl: the first signer's
                // signature, the digest string's default-charset bytes, and the digest algorithm
                // from the PKCS#7 structure.
                sigEffectiveness = KGSignature.verify(oCert, extSignature, newDigest.getBytes(), pdfPKCS7.getDigestAlgorithm());
            } else if (eSType != null) {  //盖章类型
                if ("GB".equals(eSType.toString()) && Contants.CHECK_SEAL_STATS) { //国标类型印章，校验印章状态是否吊销
                    PVHttpUtil pvHttpUtil = new PVHttpUtil();
                    // Any response code other than the string "0" counts as failure; the thrown
                    // exception is wrapped by the outer catch, so a failed status check surfaces
                    // as a RuntimeException rather than false.
                    Map<String, Object> map = pvHttpUtil.checkSealStats(Contants.URL, sigDataBase64);
                    if (!"0".equals(map.get("code"))) {
                        throw new KGServerInterfaceErrorException("验证印章状态有效性失败：" + map.get("message"));
                    }
                }
                ASN1Sequence sequence = DERSequence.getInstance(base64.decode(sigDataBase64));
                SignSealInfo signSealInfo = AnalyticalSealUtil.sealinfo(sequence);
                byte[] signVal = signSealInfo.getSignData();
                // A length other than 64 is taken to be a DER SEQUENCE of the integers r and s,
                // and it is converted to the fixed 64-byte r||s form that sm2Verify expects.
                if (signVal.length != 64) {
                    signVal = sigDataAns1To64bit(signVal);
                }
                // Verification uses the certificate and to-be-signed bytes embedded in the seal
                // structure, not the cert parameter.
                sigEffectiveness = sm2Verify(signSealInfo.getTosignData(), signSealInfo.getCert(), signVal);

                String signDate = signSealInfo.getSignDate();
                // The date is stored whether or not verification passed.
                date = KGDateUtils.parseGMT2Date(signDate);
                if (sigEffectiveness) { // 验签通过后再次验证原文摘要
                    // A valid SM2 signature is not enough: the SM3 hash of the digest string's
                    // default-charset bytes must also equal the hash recorded in the seal,
                    // otherwise the result is false.
                    MessageDigest messageDigest = MessageDigest.getInstance("SM3", "KGBC");
                    messageDigest.update(newDigest.getBytes());
                    byte[] newSM3Hash = messageDigest.digest();
                    if (!Arrays.equals(signSealInfo.getHash(), newSM3Hash)) {
                        sigEffectiveness = false;
                    }
                }
            } else {  //手写板类型
                // Handwriting-pad data is unpacked by DisposeSigndataToClient from the Base64
                // text's bytes. It is then normalized to 64 bytes as in the seal branch and
                // verified over the UTF-8 digest bytes with the caller's certificate.
                byte[] signbyte = DisposeSigndataToClient.dismantleSigndata(sigDataBase64.getBytes());
                if (signbyte.length != 64) {
                    signbyte = sigDataAns1To64bit(signbyte);
                }
                sigEffectiveness = sm2Verify(newDigest.getBytes("UTF-8"), cert, signbyte);

            }
            return sigEffectiveness;
        } catch (Exception e) {
            // Any parse, provider or status failure ends here as an unchecked exception, so
            // callers see false only for a rejected signature or a hash mismatch.
            throw new RuntimeException(e);
        }


    }

    @Override
    public String esType(PdfDictionary annot, Map<String, String> sealMap) {
        return null;
    }

    public Date getSignDate(){
        return date;
    }

    /**
     * SM2验签
     *
     * @param msg        原文数据
     * @param cert       签章时的数字证书
     * @param signedData 签章后签名值（64字节）
     * @return 校验结果
     */
    private boolean sm2Verify(byte[] msg, byte[] cert, byte[] signedData) throws IOException {
        // Extracts the raw 64-byte public key from the certificate's TBS part, then lets SM2 check
        // the 64-byte signature over msg.
        TBSCertificateStructure tbsCert = getTbsCert(cert);
        byte[] pk = getPubkey(tbsCert);
        SM2 sm2 = new SM2(true);
        return sm2.Verify(msg, signedData, pk);
    }

    //获取公钥
    public static byte[] getPubkey(TBSCertificateStructure tbsCert) {
        SubjectPublicKeyInfo subPublicKeyInfo = tbsCert.getSubjectPublicKeyInfo();
        // The subject public key bit string is an uncompressed EC point: a leading format byte,
        // then 32-byte X and 32-byte Y. Copying from index 1 therefore keeps X||Y, and a key
        // shorter than 65 bytes throws ArrayIndexOutOfBoundsException.
        byte[] pubkey = subPublicKeyInfo.getPublicKeyData().getBytes();
        byte[] pk = new byte[64];
        System.arraycopy(pubkey, 1, pk, 0, 64);
        return pk;
    }

    //获取证书中tbs部分
    public static TBSCertificateStructure getTbsCert(byte[] cert) throws IOException {
        // An X.509 Certificate is a SEQUENCE whose first element is the TBSCertificate; input that
        // is not a DER SEQUENCE fails with a cast exception or an IOException.
        ASN1Sequence certSeq = (ASN1Sequence) ASN1Primitive.fromByteArray(cert);
        return TBSCertificateStructure.getInstance(certSeq.getObjectAt(0));
    }

    //(byte)[48,70,2,33,0...,2,33,0...] to (byte)[00...00]
    private static byte[] sigDataAns1To64bit(byte[] signData) throws IOException {
        ASN1Sequence sequense = ASN1Sequence.getInstance(signData);
        ASN1Integer ans1Int0 = (ASN1Integer) sequense.getObjectAt(0);
        ASN1Integer ans1Int1 = (ASN1Integer) sequense.getObjectAt(1);
        // BigInteger.toByteArray gives minimal two's-complement bytes, so a 32-byte value with its
        // top bit set comes back as 33 bytes with a leading zero, and a small value comes back
        // shorter than 32.
        byte sig1[] = ans1Int0.getValue().toByteArray();
        byte sig2[] = ans1Int1.getValue().toByteArray();
        byte[] buff = new byte[64];
        // Short values are right-aligned with zero padding: a 31-byte r goes to buff[1..31],
        // leaving buff[0] as 0.
        if (sig1.length < 32) {
            int dest = 32 - sig1.length;
            System.arraycopy(sig1, 0, buff, dest, sig1.length);
        } else {
            // Longer values keep their last 32 bytes: a 33-byte r gets srcPos 1, which drops the
            // sign byte.
            int srcPos = sig1.length == 32 ? 0 : sig1.length - 32;
            System.arraycopy(sig1, srcPos, buff, 0, 32);
        }
        if (sig2.length < 32) {
            // s fills the second half the same way. A 31-byte s starts at 64 - 31 = 33, leaving
            // buff[32] as zero, and a 33-byte s is copied from index 1 into buff[32..63].
            int dest = 64 - sig2.length;
            System.arraycopy(sig2, 0, buff, dest, sig2.length);
        } else {
            int srcPos = sig2.length == 32 ? 0 : sig2.length - 32;
            System.arraycopy(sig2, srcPos, buff, 32, 32);
        }
        return buff;
    }


}
