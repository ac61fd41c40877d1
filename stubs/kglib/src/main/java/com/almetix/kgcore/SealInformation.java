package com.almetix.kgcore;

/**
 * Stand-in for the maker's seal record from the iSignature server (filled by KGHttpUtils.parserSignData).
 */
public class SealInformation {
    private String keySN;
    private String keySerial;
    private String imgSignName;
    String sealData;
    String imgUserName;
    String imgUnitName;
    String signSN;
    String imgWidth;
    String imgHeight;
    String imgFileExt;
    byte[] imgValue;
    String phone;

    public String getKeySN() {
        return keySN;
    }

    public void setKeySN(String keySN) {
        this.keySN = keySN;
    }

    public void setKeySerial(String keySerial) {
        this.keySerial = keySerial;
    }

    public String getImgSignName() {
        return imgSignName;
    }

    public void setImgSignName(String imgSignName) {
        this.imgSignName = imgSignName;
    }

    public String getSealData() {
        return sealData;
    }

    public String getImgUserName() {
        return imgUserName;
    }

    public String getImgUnitName() {
        return imgUnitName;
    }

    public String getSignSN() {
        return signSN;
    }

    public String getImgWidth() {
        return imgWidth;
    }

    public String getImgHeight() {
        return imgHeight;
    }

    public String getImgFileExt() {
        return imgFileExt;
    }

    public byte[] getImgValue() {
        return imgValue;
    }

    public String getPhone() {
        return phone;
    }
}
