/*
 * Plain holder for a seal parsed from a client key. Six fields have getters and setters: name,
 * type, picture type, sign data, width and height. These six are what HandleClientSealOfdAction
 * reads. The remaining six fields (id, dates, validity and certificates) only have setters.
 */
package com.almetix.pdfviewer.ofd.gm;

/**
 * 印章实体
 */
public class Seal {
	private String esid;
	private String sealName;
	/**
	 * This value is sent to the client as "sealtag", where StampSealOfdAction compares it with
	 * "GB".
	 */
	private String sealType;
	/**
	 * Used as the image extension and as the subtype in the data URL built by
	 * HandleClientSealOfdAction.
	 */
	private String sealPicType;
	/**
	 * Base64 image text, placed directly after ";base64," in a data URL.
	 */
	private String signData;
	/**
	 * Whole millimetres, multiplied by 72/25.4 to get points when sent to the client.
	 */
	private int width;
	private int height;
	private String createDate;
	private String validStart;
	private String validEnd;
	private String productCertData;
	private String signatureCertData;

	public String getSealName() {
		return sealName;
	}

	public void setSealName(String sealName) {
		this.sealName = sealName;
	}

	public String getSealType() {
		return sealType;
	}

	public void setSealType(String sealType) {
		this.sealType = sealType;
	}

	public String getSealPicType() {
		return sealPicType;
	}

	public void setSealPicType(String sealPicType) {
		this.sealPicType = sealPicType;
	}

	public String getSignData() {
		return signData;
	}

	public void setSignData(String signData) {
		this.signData = signData;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setEsid(String esid) {
		this.esid = esid;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setValidStart(String validStart) {
		this.validStart = validStart;
	}

	public void setValidEnd(String validEnd) {
		this.validEnd = validEnd;
	}

	public void setProductCertData(String productCertData) {
		this.productCertData = productCertData;
	}

	public void setSignatureCertData(String signatureCertData) {
		this.signatureCertData = signatureCertData;
	}
}
