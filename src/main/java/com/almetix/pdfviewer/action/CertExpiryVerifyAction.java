/*
 * Decodes a Base64 DER certificate from params and reports it as expired, expiring within 40 days,
 * or still valid, using certStatus 2, 1 or 0.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONObject;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.x509.Certificate;

/**
 * 证书过期检查
 */

public class CertExpiryVerifyAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request,
			HttpServletResponse response, String action, JSONObject params,
			PdfFileResource pdfFileResource) throws IOException {

		String certBase64 = params.getString("cert");

		KGBase64 base64 = new KGBase64();

		byte[] cert = base64.decode(certBase64);

		ASN1Sequence seq = ASN1Sequence.getInstance(cert);
		// 证书
		Certificate certificate = Certificate.getInstance(seq);

		Date endDate = certificate.getEndDate().getDate();
		Date nowDate = Calendar.getInstance().getTime();
		JSONObject retObj = new JSONObject();
		// 0 未过期； 1 剩余40天提醒； 2 到期证书失效
		int certStatus = 0;
		// A non-negative compareDate result is treated as now being at or past the end date.
		int ret = KGDateUtils.compareDate(nowDate, endDate);
		// 证书到期
		if (ret >= 0) {
			certStatus = 2;
		} else {
			// 证书未过期
			certStatus = 0;
			// 判断是否到期前40天
			int days = this.numberOfDaysApart(nowDate, endDate) + 1;
			if (days <= 40) {
				certStatus = 1;
				retObj.put("days", days);
			}
		}
		retObj.put("status", true);
		retObj.put("certStatus", certStatus);
		response.getWriter().write(retObj.toJSONString());
	}
	
	public int numberOfDaysApart(Date date1, Date date2) {
	    // 86,400,000 fits in an int, so the multiplication does not overflow, and the cast below
	    // truncates toward zero.
	    final long millisInDay = 1000 * 60 * 60 * 24;
	    long diff = date2.getTime() - date1.getTime();
	    int days = (int) (diff / millisInDay);
	    return days;
	}

}
