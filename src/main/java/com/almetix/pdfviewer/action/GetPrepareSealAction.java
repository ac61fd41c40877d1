/*
 * Fetches seals by name from the server at Contants.URL and returns them as JSON for display.
 * getSealInformations sends a GETNETFILESIGNATURESLIST request with the names. It pairs the
 * semicolon-separated USERINFO and NETFILESIGNATURES replies by position into SealInformation
 * objects. execute then scales each seal's size, converts its image through getGrayImage and
 * ImageUtils.imgToTransparence, and embeds the result as a base64 PNG data URL.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.IMsgServer;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.kgcore.SealInformation;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.utils.ImageUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetPrepareSealAction implements PdfActionInter {
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
		String sealNames = params.getString("sealNames");
		// A missing or empty sealNames ends the request with IllegalArgumentException before any
		// server call is made.
		if (sealNames == null || sealNames.length() == 0) {
			throw new IllegalArgumentException("印章名称列表为空！");
		}
		JSONObject retObj = new JSONObject();
		JSONArray sealsArray = new JSONArray();
		List<SealInformation> sealInformations = getSealInformations(sealNames);
		for (SealInformation sealInformation : sealInformations) {
			JSONObject sealObj = new JSONObject();
			KGBase64 base64 = new KGBase64();
			sealObj.put("keysn", sealInformation.getKeySN());
			sealObj.put("sealName", sealInformation.getImgSignName());
			// Width and height are multiplied by 28.346457, so a width of 4 becomes about 113.39.
			sealObj.put("width", Float.valueOf(sealInformation.getImgWidth()) * 28.346457f);
			sealObj.put("height", Float.valueOf(sealInformation.getImgHeight()) * 28.346457f);
			byte[] grayImage = getGrayImage(sealInformation.getImgValue());
			sealObj.put("imgdata", "data:image/png;base64," + base64.encode(ImageUtils.imgToTransparence(grayImage)));
			sealsArray.add(sealObj);
		}
		retObj.put("status", true);
		retObj.put("seals", sealsArray);
		response.getWriter().write(retObj.toJSONString());
	}

	private byte[] getGrayImage(byte[] image) {
		byte[] grayImage = null;
		try {
			BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(image));
			// The decoded image goes through imageToGray with the fixed color RGB(105,105,105). An
			// IOException is rethrown unchecked.
			grayImage = com.almetix.img.ImageUtils.imageToGray(bufferedImage, new Color(105, 105, 105));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return grayImage;
	}

	private List<SealInformation> getSealInformations(String sealNames) {
		KGHttpUtils kgHttpUtils = new KGHttpUtils();
		IMsgServer msgServer = new IMsgServer();
		// The request uses the GBK charset. sendPacktToServer fills the reply fields, which are
		// then read back from the same msgServer object.
		msgServer.setCharset("GBK");
		msgServer.SetMsgByName("OPTION", "GETNETFILESIGNATURESLIST");
		msgServer.SetMsgByName("SIGNATURENAME", sealNames);
		kgHttpUtils.sendPacktToServer(Contants.URL, msgServer);
		String userInfo = msgServer.GetMsgByName("USERINFO");
		String netFileSignatures = msgServer.GetMsgByName("NETFILESIGNATURES");
		// Empty signature data aborts the whole request with IllegalArgumentException.
		if(netFileSignatures == null || netFileSignatures.length() == 0){
			throw new IllegalArgumentException("印章信息数据为空");
		}
		List<SealInformation> list = new ArrayList<SealInformation>();
		String[] userInfos = userInfo.split(";");
		String[] signDatas = netFileSignatures.split(";");
		String signData = null;
		SealInformation sealInformation = null;
		if (signDatas != null && signDatas.length > 0) {
			for (int i = 0; i < signDatas.length; i++) {
				sealInformation = new SealInformation();
				// Entry i of USERINFO belongs to entry i of NETFILESIGNATURES. The first comma
				// field of the user entry serves as both key SN and key serial, so a user entry
				// "A1,x" gives A1 for both.
				sealInformation.setKeySN(userInfos[i].split(",")[0]);
				sealInformation.setKeySerial(userInfos[i].split(",")[0]);
				signData = signDatas[i];
				String[] signParams = signData.split(",");
				// The seal name is the second comma field, and it is taken only when there are at
				// least three fields. parserSignData then fills the seal from the whole entry.
				if (signParams.length > 2) {
					sealInformation.setImgSignName(signParams[1]);
				}
				kgHttpUtils.parserSignData(signData, KGServerTypeEnum.AUTO, sealInformation);
				list.add(sealInformation);
			}
		}
		return list;
	}
}
