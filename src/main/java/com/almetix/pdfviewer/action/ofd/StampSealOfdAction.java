/*
 * Prepares OFD signatures for a client key to sign. After the optional captcha and password
 * checks, each requested seal gets a signature directory with its image in the pre-processed
 * document. The data the key must sign is then computed: an SM3 digest of the directory's
 * Signature.xml for GB seals, or the hummer's GM to-sign data using the client certificate for
 * other seals. The reply lists, for each seal, its directory path, its seal type and the base64
 * bytes to sign.
 */
package com.almetix.pdfviewer.action.ofd;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.MsgServerUtils;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.ofd.OfdUtils;
import com.almetix.pdfviewer.ofd.gb.SesSignature;
import com.kgofd.encrypt.KGSM3Digest;
import com.kgofd.ofd.KGOfdHummer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;

/**
 * OFD签章：在预处理文档中为每个印章准备签名目录，返回待客户端Key签名的数据，由reWriteSigData回写签名值
 */
public class StampSealOfdAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
		String documentId = params.getString("documentId");
		if (pdfFileResource == null) {
			pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		}
		pdfFileResource.init(request, response, action, documentId, "1");
		// The key serial is resolved through the resource and used by both verification calls.
		String keySN = pdfFileResource.getkeySN(params.getString("keySN"));

		JSONObject retObj = new JSONObject();
		try {
			if (Contants.VERIFY_CAPTCHA)
				MsgServerUtils.verifyCaptcha(keySN, params.getString("captcha"));
			if (Contants.VERIFYPWD)
				MsgServerUtils.verifyPwd(keySN, params.getString("password"));

			// The hummer works on the pre-processed copy, so the signature directories added below
			// do not touch the source document.
			KGOfdHummer hummer = OfdUtils.getOfdHummer(pdfFileResource.getPdfFile(), params.getString("pdfPwd"), pdfFileResource.getPrePdfFile());
			ZipFile zipFile = hummer.getZipFile();
			KGBase64 base64 = new KGBase64();
			// The pattern gives fourteen digits running from year to second followed by Z. With
			// the time zone set to UTC, the Z suffix is accurate.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			JSONArray seals = params.getJSONArray("seals");
			JSONArray data = new JSONArray();
			for (int i = 0; i < seals.size(); i++) {
				JSONObject seal = seals.getJSONObject(i);
				//PDF坐标的单位是Pt（1/72 英寸），Ofd的坐标单位是毫米（mm），(x,y)为印章中心
				float w = seal.getFloatValue("width") / 2.8346457f;
				float h = seal.getFloatValue("height") / 2.8346457f;
				// The boundary is left, top, width, height in millimetres, built from the centre
				// point. For example, x 300 pt is about 105.83 mm; with a 40 mm width the left
				// edge is 105.83 − 20 = 85.83 mm.
				float[] boundary = { seal.getFloatValue("x") / 2.8346457f - w / 2, seal.getFloatValue("y") / 2.8346457f - h / 2, w, h };
				String imgdata = seal.getString("imgdata");
				// The image is the part of the data URL after its first comma, decoded from
				// base64. addSignature returns the new signature directory's path inside the zip.
				String signDirPath = hummer.addSignature(seal.getIntValue("page"), boundary,
						base64.decode(imgdata.substring(imgdata.indexOf(",") + 1)), seal.getString("imgExt"));
				byte[] sealData = base64.decode(seal.getString("sealData"));
				byte[] toSignData = null;
				JSONObject obj = new JSONObject();
				// Only the exact tag "GB" takes the GB path. Any other value, including a missing
				// tag, goes to GM.
				if ("GB".equals(seal.getString("sealtag"))) {
					String signature = signDirPath + "/Signature.xml";
					// The SM3 digest is taken over the Signature.xml that addSignature has just
					// written into the zip.
					byte[] dataHash = KGSM3Digest.getSm3Digest(zipFile.getInputStream(zipFile.getFileHeader(signature)));
					// The signature path is given a leading slash so it is referenced from the
					// root of the OFD package.
					toSignData = SesSignature.getToSignData(sealData, format.format(new Date()), dataHash, "/" + signature).getEncoded();
					obj.put("sealType", "GB");
				} else {
					// The GM path needs the base64 "cert" parameter. It is decoded once per seal,
					// inside the loop.
					toSignData = hummer.getGMToSignData(signDirPath, sealData, base64.decode(params.getString("cert")));
					obj.put("sealType", "GM");
				}
				obj.put("signDirPath", signDirPath);
				// The client returns the signature value together with signDirPath so it can be
				// written back into the matching directory.
				obj.put("toSignData", base64.encode(toSignData));
				data.add(obj);
			}
			retObj.put("status", true);
			retObj.put("data", data);
		} catch (Exception e) {
			// On failure the resource is told before the reply is built or the exception rethrown.
			// The success path does not report to the resource.
			pdfFileResource.fail();
			if (e instanceof KGServerInterfaceErrorException) {
				retObj.put("status", false);
				retObj.put("message", e.getMessage());
			} else {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		response.getWriter().write(retObj.toJSONString());
	}
}
