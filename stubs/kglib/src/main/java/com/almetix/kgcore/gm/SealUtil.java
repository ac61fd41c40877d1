package com.almetix.kgcore.gm;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;

/**
 * Stand-in for the maker's seal parser: SES_Seal (GM/T 0031 v2 or GB/T 38540 v4) → SealGM, from
 * SES_SealInfo [header [ID, version, vid], esID, property [type, name, (v4: certListType,) certList, …],
 * picture [type, data, width, height]].
 */
public class SealUtil {
    public static SealGM getSealInfo(byte[] sealData) {
        ASN1Sequence info = ASN1Sequence.getInstance(ASN1Sequence.getInstance(sealData).getObjectAt(0));
        ASN1Sequence picture = ASN1Sequence.getInstance(info.getObjectAt(3));
        SealGM seal = new SealGM();
        seal.version = ASN1Integer.getInstance(ASN1Sequence.getInstance(info.getObjectAt(0)).getObjectAt(1)).intValueExact();
        ASN1Sequence property = ASN1Sequence.getInstance(info.getObjectAt(2));
        seal.name = ((ASN1String) property.getObjectAt(1)).getString();
        for (Object cert : ASN1Sequence.getInstance(property.getObjectAt(seal.version == 4 ? 3 : 2))) {
            seal.certList.add(ASN1OctetString.getInstance(cert).getOctets());
        }
        seal.picType = ((ASN1String) picture.getObjectAt(0)).getString();
        seal.picData = ASN1OctetString.getInstance(picture.getObjectAt(1)).getOctets();
        seal.width = ASN1Integer.getInstance(picture.getObjectAt(2)).intValueExact();
        seal.height = ASN1Integer.getInstance(picture.getObjectAt(3)).intValueExact();
        return seal;
    }
}
