/*
 * Builds a seal ID from the signing time and the seal data: the time formatted as yyyyMMdd,
 * followed by the Base64 of a KGDefaultMessageDigest hash of the seal bytes.
 */
package com.almetix.pdfviewer.utils;

import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;

import java.util.Date;

/**
 * 印章工具类
 */
public class StampUtils {
	 
	/**
	 * 获取签章编号（签章数据为Base64）
	 */
	public static String getStampID( Date signTime, String ses) {
		KGBase64 base64=new KGBase64();
		// Decoding the Base64 text first means both overloads hash the same raw bytes.
		byte[] sesData=base64.decode(ses);
		return getStampID(signTime,sesData);
	}
	
	/**
	 * 获取签章编号
	 */
	public static String getStampID(Date signTime, byte[] ses) {
		KGBase64 base64=new KGBase64();
		KGDefaultMessageDigest dm=new KGDefaultMessageDigest();
		dm.update(ses);
		byte[] digest=dm.digest();
		String dataEdition=KGDateUtils.format2GMTTime(signTime,"yyyyMMdd");
		String stampID=dataEdition+base64.encode(digest);
		return stampID;
	}
}
