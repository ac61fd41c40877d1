package com.almetix.pdf.executes.entity;

/**
 * Stand-in for the maker's parsed SES_Signature (AnalyticalSealUtil.sealinfo).
 */
public class SignSealInfo {
    private final byte[] signData;
    private final byte[] tosignData;
    private final byte[] cert;
    private final String signDate;
    private final byte[] hash;
    private final String esId;
    private final byte[] sesSignature;

    public SignSealInfo(byte[] signData, byte[] tosignData, byte[] cert, String signDate, byte[] hash, String esId, byte[] sesSignature) {
        this.signData = signData;
        this.tosignData = tosignData;
        this.cert = cert;
        this.signDate = signDate;
        this.hash = hash;
        this.esId = esId;
        this.sesSignature = sesSignature;
    }

    public byte[] getSignData() {
        return signData;
    }

    public byte[] getTosignData() {
        return tosignData;
    }

    public byte[] getCert() {
        return cert;
    }

    public String getSignDate() {
        return signDate;
    }

    public byte[] getHash() {
        return hash;
    }

    public String getEsId() {
        return esId;
    }

    public byte[] getSesSignature() {
        return sesSignature;
    }
}
