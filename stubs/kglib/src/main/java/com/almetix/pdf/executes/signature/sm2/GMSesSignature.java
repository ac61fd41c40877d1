package com.almetix.pdf.executes.signature.sm2;

import java.io.IOException;

import org.kg.bouncycastle.asn1.ASN1Encodable;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERSequence;

/**
 * Stand-in for the maker's GM/T 0031 v2 SES_Signature builder: SEQUENCE { TBS_Sign [version, eseal,
 * timeInfo BIT STRING, dataHash, propertyInfo, cert OCTET STRING, signatureAlgorithm], signature BIT STRING }.
 */
public class GMSesSignature {
    private final DERSequence sesSignature;

    private GMSesSignature(DERSequence sesSignature) {
        this.sesSignature = sesSignature;
    }

    public static GMSesSignature getGMSesSignature(ASN1Sequence toSign, byte[] signature) {
        return new GMSesSignature(new DERSequence(new ASN1Encodable[] {toSign, new DERBitString(signature)}));
    }

    public byte[] getEncoded() throws IOException {
        return sesSignature.getEncoded("DER");
    }
}
