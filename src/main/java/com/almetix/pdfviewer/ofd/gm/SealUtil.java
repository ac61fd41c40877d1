/*
 * Parses DER-encoded seal bytes into a Seal object. The outer sequence holds the seal info at
 * index 0, and for version 4 the seal certificate octets at index 1. The seal info holds a header
 * with the version at index 1, the ES ID, a property sequence and a picture sequence. Version "4"
 * also reads a certificate, three times and the outer certificate, and marks the seal GB. Any
 * other version marks it GM and leaves those fields unset. The ID, name, picture size, picture
 * bytes and picture type are set in both cases.
 */
package com.almetix.pdfviewer.ofd.gm;

import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;

import java.io.IOException;

import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERGeneralizedTime;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERInteger;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERUTF8String;
import org.kg.bouncycastle.asn1.DLSequence;

/**
 * GM 印章工具类
 * 
 *
 */
public class SealUtil {
	/**
	 * 根据印章数据获取印章实体对象
	 * 
	 * @param bytes
	 * @return
	 * @throws IOException 
	 */
	public static Seal getSeal(byte[] bytes) throws IOException {
        ASN1InputStream asn1InputStream = new ASN1InputStream(bytes);
        // The finally block closes the stream even when a cast fails; on success it is closed a
        // second time there.
        try {
        ASN1Sequence object = (ASN1Sequence) asn1InputStream.readObject();
    	asn1InputStream.close();
         
        ASN1Sequence signInfo = (ASN1Sequence) object.getObjectAt(0);
        
        // The ES ID is whatever toString gives for that element, not a decoded string value.
        String esID = signInfo.getObjectAt(1).toString();
        
        DLSequence signHeader = (DLSequence)signInfo.getObjectAt(0);
        DERInteger version = (DERInteger)signHeader.getObjectAt(1);
        
        DLSequence propertyInfo = (DLSequence) signInfo.getObjectAt(2);
        DERUTF8String sealName = (DERUTF8String) propertyInfo.getObjectAt(1);
        
        DLSequence picInfo = (DLSequence) signInfo.getObjectAt(3);
        DERIA5String sealPicType = (DERIA5String) picInfo.getObjectAt(0);
        DEROctetString sealPicData = (DEROctetString) picInfo.getObjectAt(1);
        DERInteger sealPicWidth = (DERInteger) picInfo.getObjectAt(2);
        DERInteger sealPicHeight = (DERInteger) picInfo.getObjectAt(3);

        Seal seal=new Seal();
        KGBase64 base64 = new KGBase64();
        // The version is compared as text, so only "4" takes the GB path.
        if("4".equals(version.toString())){
	        // Only the first entry of the certificate list at property index 3 is used.
	        DLSequence certList = (DLSequence) propertyInfo.getObjectAt(3);
	        DEROctetString cert = (DEROctetString) certList.getObjectAt(0);
	        String certBase64 = base64.encode(cert.getOctets());
	       
	        // Property indexes 4 to 6 must be GeneralizedTime values, or the cast throws; each is
	        // parsed with parseZ2Date and then reformatted with dateTime.
	        String createDate = ((DERGeneralizedTime) propertyInfo.getObjectAt(4)).getTimeString();
	        String validStart = ((DERGeneralizedTime) propertyInfo.getObjectAt(5)).getTimeString();
	        String validEnd = ((DERGeneralizedTime) propertyInfo.getObjectAt(6)).getTimeString();
	     
	        //印章证书信息
	        DEROctetString signCertInfo = (DEROctetString) object.getObjectAt(1);

	        seal.setCreateDate(KGDateUtils.dateTime(KGDateUtils.parseZ2Date(createDate)));
	        seal.setValidStart(KGDateUtils.dateTime(KGDateUtils.parseZ2Date(validStart)));
	        seal.setValidEnd(KGDateUtils.dateTime(KGDateUtils.parseZ2Date(validEnd)));
	        seal.setProductCertData(base64.encode(signCertInfo.getOctets()));
	        seal.setSignatureCertData(certBase64);
	        seal.setSealType("GB");
	        
        }else{
        	seal.setSealType("GM");
        }
        seal.setEsid(esID);
        seal.setSealName(sealName.toString());
        // Width and height are parsed from the INTEGER text, and values outside the int range
        // throw NumberFormatException.
        seal.setWidth(Integer.parseInt(sealPicWidth.toString()));
        seal.setHeight(Integer.parseInt(sealPicHeight.toString()));
        // The raw picture bytes are stored Base64-encoded as signData.
        seal.setSignData(base64.encode(sealPicData.getOctets()));
        seal.setSealPicType(sealPicType.getString());
        return seal;
        } finally {
        	if (asn1InputStream != null) {
        		asn1InputStream.close();
        	}
        }
	}

}
