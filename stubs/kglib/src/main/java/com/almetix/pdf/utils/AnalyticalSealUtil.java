package com.almetix.pdf.utils;

import com.almetix.pdf.executes.entity.SignSealInfo;

import java.io.IOException;

import org.kg.bouncycastle.asn1.ASN1OctetString;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERGeneralizedTime;
import org.kg.bouncycastle.asn1.DERIA5String;

/**
 * Stand-in for the maker's SES_Signature parser: GB/T 38540 v4 SEQUENCE { TBS_Sign { version, eseal,
 * timeInfo GeneralizedTime, dataHash BIT STRING, propertyInfo, ... }, cert OCTET STRING, algorithm,
 * signature BIT STRING, ... } and GM/T 0031 v2 SEQUENCE { TBS_Sign { version, eseal, timeInfo BIT STRING,
 * dataHash, propertyInfo, cert OCTET STRING, algorithm }, signature BIT STRING }.
 */
public class AnalyticalSealUtil {
    public static SignSealInfo sealinfo(ASN1Sequence sesSignature) throws IOException {
        ASN1Sequence tbs = (ASN1Sequence) sesSignature.getObjectAt(0);
        boolean v2 = sesSignature.size() == 2;
        ASN1Sequence sealInfo = (ASN1Sequence) ((ASN1Sequence) tbs.getObjectAt(1)).getObjectAt(0);
        String signDate = v2 ? new String(DERBitString.getInstance(tbs.getObjectAt(2)).getBytes())
                : DERGeneralizedTime.getInstance(tbs.getObjectAt(2)).getTimeString();
        return new SignSealInfo(DERBitString.getInstance(sesSignature.getObjectAt(v2 ? 1 : 3)).getBytes(),
                tbs.getEncoded("DER"),
                ASN1OctetString.getInstance(v2 ? tbs.getObjectAt(5) : sesSignature.getObjectAt(1)).getOctets(),
                signDate,
                DERBitString.getInstance(tbs.getObjectAt(3)).getBytes(),
                DERIA5String.getInstance(sealInfo.getObjectAt(1)).getString(),
                sesSignature.getEncoded("DER"));
    }
}
