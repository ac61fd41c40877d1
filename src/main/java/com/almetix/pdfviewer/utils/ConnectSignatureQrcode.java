/*
 * Calls three stamp-system QR-code endpoints: fetch a QR image for a connection way, fetch the
 * user info bound to a QR code, and delete a QR code uid. Each call builds a new
 * SignatureStampUtils from the configured URL, app id and salt. It draws a fresh randomN, derives
 * a checkCode from it, and posts both as JSON with the call's own field through PVHttpUtil. The
 * two getters parse the response text into a JSONObject; the delete call does not use it.
 */
package com.almetix.pdfviewer.utils;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PVHttpUtil;
import com.almetix.pdfviewer.SignatureStampUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class ConnectSignatureQrcode {
	
	/**
	 * 获取二维码
	 * @param way 连接方式  android(Android客户端方式) 或 psp(PSP方式)<br>
	 */
	public static JSONObject getQrCodeImg(String way) throws NoSuchAlgorithmException, IOException {
		String url = Contants.STAMP_SYSTEM_URL + "/qrcode/api/get";

		SignatureStampUtils signatureStampUtils = new SignatureStampUtils(Contants.STAMP_SYSTEM_URL, Contants.APPID, Contants.SALT);
		String randomN = signatureStampUtils.getRandomN();
		// The checkCode is computed from the randomN drawn just above, and the request carries the
		// two together.
		String checkCode = signatureStampUtils.getCheckCode64(randomN);
		
		JSONObject jObject=new JSONObject();
		jObject.put("randomN", randomN);
		jObject.put("checkCode", checkCode);
		jObject.put("way", way);
		
		PVHttpUtil httpUtil=new PVHttpUtil();
		String result = httpUtil.getResult(url, jObject);
		return JSONObject.parseObject(result);
	}
	
	/**
	 * 获取二维码信息
	 * @param qrcode 二维码qrCodeUid
	 */
	public static JSONObject getQrCodeUserInfo(String qrcode) throws NoSuchAlgorithmException, IOException {
		String url = Contants.STAMP_SYSTEM_URL + "/qrcode/api/user/get";

		SignatureStampUtils signatureStampUtils = new SignatureStampUtils(Contants.STAMP_SYSTEM_URL, Contants.APPID, Contants.SALT);
		String randomN = signatureStampUtils.getRandomN();
		String checkCode = signatureStampUtils.getCheckCode64(randomN);
		
		JSONObject jObject=new JSONObject();
		jObject.put("randomN", randomN);
		jObject.put("checkCode", checkCode);
		jObject.put("qrcode", qrcode);
		
		PVHttpUtil httpUtil=new PVHttpUtil();
		// This is the only request here that passes a third argument, 70000, to getResult.
		String result = httpUtil.getResult(url, jObject,70000);

		return JSONObject.parseObject(result);
	}
	
	/**
	 * 删除二维码
	 * @param qrCodeUid 二维码qrCodeUid
	 */
	public static void deleteQrUid(String qrCodeUid) throws NoSuchAlgorithmException, IOException {
		String url = Contants.STAMP_SYSTEM_URL + "/qrcode/api/deleteQrUid";

		SignatureStampUtils signatureStampUtils = new SignatureStampUtils(Contants.STAMP_SYSTEM_URL, Contants.APPID, Contants.SALT);
		String randomN = signatureStampUtils.getRandomN();
		String checkCode = signatureStampUtils.getCheckCode64(randomN);
		
		JSONObject jObject=new JSONObject();
		jObject.put("randomN", randomN);
		jObject.put("checkCode", checkCode);
		jObject.put("qrCodeUid", qrCodeUid);
		
		PVHttpUtil httpUtil=new PVHttpUtil();
		// The response text is neither read nor returned.
		httpUtil.getResult(url, jObject);
	}
	
}
