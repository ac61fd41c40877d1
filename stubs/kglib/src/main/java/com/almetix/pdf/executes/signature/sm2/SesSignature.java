package com.almetix.pdf.executes.signature.sm2;

import java.io.IOException;

import com.almetix.pdf.executes.signature.VerifySignatureSM2;

import org.kg.bouncycastle.asn1.ASN1Encodable;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;

/**
 * Stand-in for the maker's GB/T 38540 v4 SES_Signature builder: SEQUENCE { TBS_Sign [version, eseal,
 * timeInfo GeneralizedTime, dataHash BIT STRING, propertyInfo], cert OCTET STRING, signatureAlgorithm
 * (SM3 with SM2), signature BIT STRING }, as the product's ofd.gb.SesSignature; no time stamp. The signature must
 * verify over TBS_Sign with the certificate (KGErrorSm2VerifyException).
 */
public class SesSignature {
    private final DERSequence sesSignature;

    private SesSignature(DERSequence sesSignature) {
        this.sesSignature = sesSignature;
    }

    public static SesSignature getSesSignature(ASN1Sequence toSign, byte[] cert, byte[] signature, String timeStamp) throws IOException {
        VerifySignatureSM2.verifySignature(toSign.getEncoded("DER"), cert, signature);
        return new SesSignature(new DERSequence(new ASN1Encodable[] {toSign, new DEROctetString(cert),
                new ASN1ObjectIdentifier("1.2.156.10197.1.501"), new DERBitString(signature)}));
    }

    public byte[] getEncoded() throws IOException {
        return sesSignature.getEncoded("DER");
    }
}
