package com.almetix.kgcore;

/**
 * Stand-in for the maker's seal record from the iSignature server.
 */
public class SealInformation {
    private String keySN;
    private String keySerial;
    private String imgSignName;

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
        throw new UnsupportedOperationException();
    }

    public String getImgUserName() {
        throw new UnsupportedOperationException();
    }

    public String getImgUnitName() {
        throw new UnsupportedOperationException();
    }

    public String getSignSN() {
        throw new UnsupportedOperationException();
    }

    public String getImgWidth() {
        throw new UnsupportedOperationException();
    }

    public String getImgHeight() {
        throw new UnsupportedOperationException();
    }

    public String getImgFileExt() {
        throw new UnsupportedOperationException();
    }

    public byte[] getImgValue() {
        throw new UnsupportedOperationException();
    }

    public String getPhone() {
        throw new UnsupportedOperationException();
    }
}
