package com.almetix.pdf;

import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.security.ExternalSignatureContainer;

import java.io.InputStream;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the maker's second step of an SM2 (GM.PkiLite) signature made by the client's key:
 * sigKeepData is "sealVersion,fieldName" (the seal's SES version, 2 for GM/T 0031, 4 for GB/T 38540,
 * and the signature field the first step prepared); write puts the SES_Signature (hex) into its /Contents.
 */
public class DigitalSignatureByKeySM2 {
    private String sigKeepData;

    public void setSigKeepData(String sigKeepData) {
        this.sigKeepData = sigKeepData;
    }

    public int getSealVersion() {
        return Integer.parseInt(sigKeepData.substring(0, sigKeepData.indexOf(',')));
    }

    public void write(String preFile, final byte[] contents) throws Exception {
        DigitalSignatureByKey.fill(preFile, null, sigKeepData.substring(sigKeepData.indexOf(',') + 1), new ExternalSignatureContainer() {
            @Override
            public byte[] sign(InputStream data) {
                return Hex.decode(contents);
            }

            @Override
            public void modifySigningDictionary(PdfDictionary signDic) {
            }
        });
    }
}
