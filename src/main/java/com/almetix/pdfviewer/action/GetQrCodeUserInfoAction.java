/*
 * Resolves a QR code to its user and that user's seals. When the reply's code is non-zero, only
 * the code and the message are passed back. With code 0, the user fields are copied. Each entry in
 * sealDatas is base64-decoded, parsed with SealUtil.getSealInfo and flattened into JSON with an
 * image data URL.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.utils.ConnectSignatureQrcode;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetQrCodeUserInfoAction implements PdfActionInter {

	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource)
			throws IOException {
		JSONObject retObj = new JSONObject();
		try {
			JSONObject qrCodeUserInfoObject = ConnectSignatureQrcode.getQrCodeUserInfo(params.getString("qrcode"));
			int code = qrCodeUserInfoObject.getIntValue("code");
			// A non-zero code still reports status true, so the client tells the outcomes apart by
			// code. The response is written here and execute returns early.
			if (code != 0) {
				retObj.put("status", true);
				retObj.put("code", code);
				retObj.put("message", qrCodeUserInfoObject.getString("message"));
				response.getWriter().write(JSONObject.toJSONString(retObj));
				return;
			}
			JSONObject userInfoObject = qrCodeUserInfoObject.getJSONObject("userInfo");
			String qrCodeUserUid = userInfoObject.getString("userUid");
			String qrCodeUserName = userInfoObject.getString("qrCodeUserName");
			String qrCodeUid = qrCodeUserInfoObject.getString("qrCodeUid");
			JSONArray sealDatas = qrCodeUserInfoObject.getJSONArray("sealDatas");
			KGBase64 base64 = new KGBase64();
			JSONArray sealsArray = new JSONArray();
			// A missing sealDatas array gives an empty seal list, not an error.
			if (sealDatas != null) {
				for (int i = 0; i < sealDatas.size(); i++) {
					JSONObject jObject = sealDatas.getJSONObject(i);
					String sealData = jObject.getString("sealData");
					SealGM seal = SealUtil.getSealInfo(base64.decode(sealData));
					JSONObject sealObj = new JSONObject();
					sealObj.put("keySN", jObject.getString("keysn"));
					sealObj.put("unitName", "");
					sealObj.put("esid", jObject.getString("esid"));
					sealObj.put("signName", seal.getName());
					// Sizes are scaled by 2.8346457, one tenth of the factor in
					// GetPrepareSealAction, so a width of 40 becomes about 113.39.
					sealObj.put("width", seal.getWidth() * 2.8346457f);
					sealObj.put("height", seal.getHeight() * 2.8346457f);
					String imgType = seal.getPicType();
					sealObj.put("imgExt", imgType);
					sealObj.put("signSN", "");
					String imgdata = base64.encode(seal.getPicData());
					// The MIME subtype comes from the seal's own picture type. A type of png gives
					// data:image/png;base64, followed by the data.
					sealObj.put("imgdata", "data:image/" + imgType + ";base64," + imgdata);
					sealObj.put("sealData", sealData);
					sealObj.put("version", seal.getVersion());
					// A missing isGmSeal flag counts as false, so such seals are tagged GB.
					if (jObject.getBooleanValue("isGmSeal")) {
						sealObj.put("sealtag", "GM");
					} else {
						sealObj.put("sealtag", "GB");
					}
					sealsArray.add(sealObj);
				}
			}
			retObj.put("status", true);
			retObj.put("code", code);
			retObj.put("qrCodeUserUid", qrCodeUserUid);
			retObj.put("qrCodeUserName", qrCodeUserName);
			retObj.put("qrCodeUid", qrCodeUid);
			retObj.put("seal", sealsArray);

		} catch (Exception e) {
			// Only KGServerInterfaceErrorException turns into status false with its message. Any
			// other exception is rethrown unchecked, and no JSON is written.
			if (e instanceof KGServerInterfaceErrorException) {
				retObj.put("status", false);
				retObj.put("message", e.getMessage());
			} else {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		response.getWriter().write(JSONObject.toJSONString(retObj));
	}
}
