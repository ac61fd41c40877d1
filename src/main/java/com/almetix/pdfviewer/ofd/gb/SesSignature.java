/*
 * Builds the DER structures for a GB seal signature. getToSignData puts the version 4, the decoded
 * seal, a time, the data hash and property text into one sequence, in that fixed order.
 * getSesSignature wraps such a sequence with the certificate octets, a fixed algorithm OID and the
 * signature bits. The element order in both sequences defines the encoding, so reordering the add
 * calls changes the output.
 */
package com.almetix.pdfviewer.ofd.gb;

import java.io.IOException;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERGeneralizedTime;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERObjectIdentifier;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;

/**
 * GB SesSignature 工具类
 * 
 *
 */
public class SesSignature {
	
	public static DERSequence getSesSignature(ASN1Sequence toSign, byte[] cert, byte[] signature) throws IOException{
		ASN1EncodableVector  ses_signature= new ASN1EncodableVector();
		
		ses_signature.add(toSign);
		DEROctetString octetString = new DEROctetString(cert);
		ses_signature.add(octetString);
		// The algorithm identifier is a fixed OID string and is not taken from the caller.
		DERObjectIdentifier derObjectIdentifier=new DERObjectIdentifier("1.2.156.10197.1.501");
		ses_signature.add(derObjectIdentifier);
		DERBitString derBitString = new DERBitString(signature);
		ses_signature.add(derBitString);
		DERSequence derSequence = new DERSequence(ses_signature);
		return derSequence;
	}

	
	public static DERSequence getToSignData(byte[] eseal, String date, byte[] dataHash,String propertyInfo) throws IOException {
		ASN1EncodableVector toSign = new ASN1EncodableVector();
        ASN1Integer version=new ASN1Integer(4L);
        toSign.add(version);
        
        // Only the first DER object in eseal is read, and any bytes after it are ignored.
        ASN1InputStream inputStream = new ASN1InputStream(eseal);
        toSign.add(inputStream.readObject());
        inputStream.close();
        
        // date must be a string in GeneralizedTime text form.
        DERGeneralizedTime dateET=new DERGeneralizedTime(date);
        toSign.add(dateET);
        
        DERBitString derBitString = new DERBitString(dataHash);
        toSign.add(derBitString);
        
        DERIA5String derIA5String = new DERIA5String(propertyInfo);
        toSign.add(derIA5String);
        
        DERSequence derSequence = new DERSequence(toSign);
        return derSequence;
	}
}
