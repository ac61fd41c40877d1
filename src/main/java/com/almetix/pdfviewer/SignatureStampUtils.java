/*
 * Client for an electronic seal service reached over HTTP at a base url. Each public request first
 * fetches a fresh random value from /api/randomN, then sends appid, that value and a checkCode
 * derived from it and the salt, so every signing or query call costs two round trips. Replies are
 * parsed as JSON, and any code other than "0" becomes a KGServerInterfaceErrorException carrying
 * the server's code and message. The fields are assigned only in the constructors and are then
 * read by every call.
 */
package com.almetix.pdfviewer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kgofd.encrypt.KGBase64;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.kg.bouncycastle.util.encoders.Hex;

public class SignatureStampUtils {
	
	private String url;
	
	private String salt;
	
	private String appid;
	
	private String esid;
	
	private String orderId;
	
	private String title;
	
	/**
	 * Leaves esid, orderId and title unset, which is enough for getRandomN and getBlockChainData
	 * because they never read them; note that salt is the third argument here but the second in
	 * the six-argument constructor.
	 */
	public SignatureStampUtils(String url, String appid, String salt) {
		this.url = url;
		this.appid = appid;
		this.salt = salt;
	}
	
	public SignatureStampUtils(String url, String salt, String appid, String esid, String orderId, String title) {
		this.url = url;
		
		this.salt = salt;
		this.appid = appid;
		
		this.esid = esid;
		this.orderId = orderId;
		this.title = title;
	}

	/**
	 * 从电子印章系统数据存证查询区块链存证数据
	 * 
	 * @param stampDataIDs 电子签章数据ID列表
	 * @return
	 * @throws UnsupportedEncodingException 
	 * @throws NoSuchAlgorithmException 
	 */
	public JSONArray getBlockChainData(JSONArray stampDataIDs) throws NoSuchAlgorithmException, UnsupportedEncodingException {

		String getBlockChainDataUrl = url + "/api/getBlockChainData";
		
		// The random value is fetched first because the checkCode is computed from it, and both
		// travel in the same request.
		String randomN = this.getRandomN();

		JSONObject jObject = new JSONObject();

		jObject.put("appid", appid);
		jObject.put("randomN", randomN);
		jObject.put("checkCode", this.getCheckCode64(randomN));
		jObject.put("stampDataIDs", stampDataIDs);
		

		HttpUtil httpUtil = new HttpUtil();
		String result = httpUtil.getResult(getBlockChainDataUrl,
				jObject);
		JSONObject retObj = JSONObject.parseObject(result);
		if (!"0".equals(retObj.getString("code"))) {
			throw new KGServerInterfaceErrorException("从电子印章系统验证电子签章区块链数据异常, code=" + retObj.getString("code") + ", message:" + retObj.getString("message"));
		}
		// Returns whatever array the reply holds under blockChainDatas; fastjson yields null when
		// that key is absent.
		JSONArray blockChainDatas = retObj.getJSONArray("blockChainDatas");
		return blockChainDatas;
	}
	
	
	/**
	 * 从电子印章系统获取文本签名值
	 * 
	 * @param message 待签名的原文
	 * @return 接口返回结果
	 * @throws UnsupportedEncodingException 
	 * @throws NoSuchAlgorithmException 
	 */
	public JSONObject textDigitalSign(byte[] message) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		String textSignUrl = url + "/api/textDigitalSign";
		
		String randomN = this.getRandomN();
		KGBase64 base64 = new KGBase64();

		JSONObject jObject = new JSONObject();

		jObject.put("appid", appid);
		jObject.put("randomN", randomN);
		jObject.put("checkCode", this.getCheckCode64(randomN));
        jObject.put("sealCode", esid);
        jObject.put("orderId", orderId);
        jObject.put("title", title);
        // The message bytes are sent as Base64 text, and the whole reply object, not just a
        // signature field, is returned to the caller.
        jObject.put("base64Content", base64.encode(message));

		HttpUtil httpUtil = new HttpUtil();
		String result = httpUtil.getResult(textSignUrl, jObject);
		JSONObject retObj = JSONObject.parseObject(result);
		if (!"0".equals(retObj.getString("code"))) {
			throw new KGServerInterfaceErrorException("从电子印章系统获取签名值异常, code=" + retObj.getString("code") + ", message:" + retObj.getString("message"));
		}
		return retObj;
	}

	/**
	 * 获取随机数
	 * 
	 * @return 随机数
	 */
	public String getRandomN() {
		String randomNUrl = url + "/api/randomN";
		JSONObject jObject = new JSONObject();
		jObject.put("appid", appid);

		HttpUtil httpUtil = new HttpUtil();
		String ret = httpUtil.getResult(randomNUrl, jObject);
		JSONObject retObj = JSONObject.parseObject(ret);
		if (!"0".equals(retObj.getString("code"))) {
			throw new KGServerInterfaceErrorException("从电子印章应用系统获取随机数异常, code=" + retObj.getString("code") + ", message:" + retObj.getString("message"));
		}
		// The random value comes from the server as a string; nothing is generated locally.
		return retObj.getString("randomN");
	}

	/**
	 * 获取校验码，checkCode为randomN和salt通过点散后求SHA-256 HEX值，然后以BASE64进行编码
	 * 
	 * @param randomN
	 * @return checkCode=base64(hash(randomN + salt))
	 * @throws UnsupportedEncodingException 
	 * @throws NoSuchAlgorithmException 
	 */
	public String getCheckCode64(String randomN) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		KGBase64 base64 = new KGBase64();
		// Hashes randomN followed directly by salt with no separator, takes the lowercase hex of
		// the digest, and Base64-encodes that hex text's UTF-8 bytes, so the hex string, not the
		// raw digest, is what gets encoded.
		return base64.encode(this.getSHA256Hex(randomN + salt).getBytes("UTF-8"));
	}

	/**
	 * 对字符串进行SHA-256编码
	 * 
	 * @param inputStr
	 *            要编码的字符串
	 * @return 经过SHA-256编码后的编码
	 * @throws java.security.NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException 
	 */
	public String getSHA256Hex(String inputStr) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		messageDigest.update(inputStr.getBytes("UTF-8"));
		// SHA-256 always yields 32 bytes, so the hex string returned below is always 64 characters
		// long.
		byte[] result = messageDigest.digest();
		return new String(Hex.encode(result));
	}

}
