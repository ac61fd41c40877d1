package com.almetix.pdf.executes.signature.sm2;

import java.io.IOException;

import com.almetix.pdf.executes.signature.VerifySignatureSM2;

import org.kg.bouncycastle.asn1.ASN1Encodable;
import org.kg.bouncycastle.asn1.ASN1OctetString;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERSequence;

/**
 * Stand-in for the maker's GM/T 0031 v2 SES_Signature builder: SEQUENCE { TBS_Sign [version, eseal,
 * timeInfo BIT STRING, dataHash, propertyInfo, cert OCTET STRING, signatureAlgorithm], signature BIT STRING }. The
 * signature must verify over TBS_Sign with the certificate inside it (KGErrorSm2VerifyException).
 */
public class GMSesSignature {
    private final DERSequence sesSignature;

    private GMSesSignature(DERSequence sesSignature) {
        this.sesSignature = sesSignature;
    }

    public static GMSesSignature getGMSesSignature(ASN1Sequence toSign, byte[] signature) throws IOException {
        VerifySignatureSM2.verifySignature(toSign.getEncoded("DER"), ASN1OctetString.getInstance(toSign.getObjectAt(5)).getOctets(), signature);
        return new GMSesSignature(new DERSequence(new ASN1Encodable[] {toSign, new DERBitString(signature)}));
    }

    public byte[] getEncoded() throws IOException {
        return sesSignature.getEncoded("DER");
    }
}
