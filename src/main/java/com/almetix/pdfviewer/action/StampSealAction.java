package com.almetix.pdfviewer.action;

import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.parser.ImageRenderInfo;
import com.KGitextpdf.text.pdf.parser.PdfReaderContentParser;
import com.KGitextpdf.text.pdf.parser.RenderListener;
import com.KGitextpdf.text.pdf.parser.TextRenderInfo;
import com.KGitextpdf.text.pdf.parser.Vector;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.PdfElectronicSeal;
import com.almetix.pdf.signinter.DigitalSignatureByServer;
import com.almetix.pdf.utils.AnalyticalSealUtil;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.MsgServerUtils;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.SignatureStampUtils;
import com.almetix.pdfviewer.Version;
import com.almetix.pdfviewer.exception.KGNotFindTextException;
import com.almetix.pdfviewer.pdf.DigitalSignatureOnlineClient;
import com.almetix.pdfviewer.pdf.KGPdfElectronicSigOnline;
import com.almetix.pdfviewer.pdf.KGPdfElectronicThirdSig;
import com.almetix.pdfviewer.pdf.PdfUtils;
import com.almetix.pdfviewer.pdf.electronicseal.ElectronicSealFactory;
import com.almetix.pdfviewer.pdf.electronicseal.PdfElectronicSig;
import com.almetix.pdfviewer.utils.CertUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.kg.bouncycastle.asn1.ASN1Sequence;

/**
 * 盖章
 */
public class StampSealAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
		String documentId = params.getString("documentId");
		String certOrigin = params.getString("certOrigin");
		String stampType = params.getString("stampType");
		if (pdfFileResource == null) {
			pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		}
		pdfFileResource.init(request, response, action, documentId);
		String keySN = pdfFileResource.getkeySN(params.getString("keySN"));
		if (params.getString("qrCodeUid") != null) {
			//扫码签章
			throw new UnsupportedOperationException();
		}
		if ("1".equals(stampType) || "2".equals(stampType)) {
			//数字签名
			throw new UnsupportedOperationException();
		}

		JSONObject retObj = new JSONObject();
		KGPdfHummer hummer = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			if (Contants.VERIFY_CAPTCHA)
				MsgServerUtils.verifyCaptcha(keySN, params.getString("captcha"));
			if (Contants.VERIFYPWD)
				MsgServerUtils.verifyPwd(keySN, params.getString("password"));

			String pdfFile = pdfFileResource.getPdfFile();
			in = pdfFileResource.getPdfFileStream();
			out = pdfFileResource.getSavePdfFileSteam();
			hummer = PdfUtils.getPdfHummer(pdfFile, in, out, params.getString("pdfPwd"));
			PdfReader pdfReader = hummer.getPdfReader();
			JSONArray seals = params.getJSONArray("seals");
			List<PdfElectronicSeal> electronicSeals = new ArrayList<PdfElectronicSeal>();
			for (int i = 0; i < seals.size(); i++) {
				PdfElectronicSeal electronicSeal = getElectronicSeal(request, response, params, seals.getJSONObject(i), pdfReader, keySN, pdfFileResource.getDocumentName());
				hummer.addExecute(electronicSeal);
				electronicSeals.add(electronicSeal);
			}
			hummer.doExecute();

			JSONArray retSeals = new JSONArray();
			JSONArray data = new JSONArray();
			for (PdfElectronicSeal electronicSeal : electronicSeals) {
				for (int[] piece : electronicSeal.getPieces()) {
					JSONObject sealObj = new JSONObject();
					sealObj.put("page", piece[0]);
					sealObj.put("id", piece[1] + "R");
					retSeals.add(sealObj);
				}
				JSONObject sigObj = new JSONObject();
				sigObj.put("sigKeepData", electronicSeal.getSigKeepData());
				sigObj.put("needSigMessage", electronicSeal.getNewHash());
				data.add(sigObj);
			}
			retObj.put("status", true);
			retObj.put("seals", retSeals);
			if ("1".equals(certOrigin)) {
				retObj.put("data", data);
			}
		} catch (Exception e) {
			if (e instanceof KGServerInterfaceErrorException || e instanceof KGNotFindTextException) {
				retObj.put("status", false);
				retObj.put("message", e.getMessage());
			} else {
				throw new RuntimeException(e.getMessage(), e);
			}
		} finally {
			PdfUtils.close(in);
			PdfUtils.close(out);
			if (hummer != null)
				hummer.close();

			//证书签章：预处理文档留待reWriteSigData
			if (!retObj.getBooleanValue("status"))
				pdfFileResource.fail();
			else if (!"1".equals(certOrigin))
				pdfFileResource.success();
		}
		response.getWriter().write(retObj.toJSONString());
	}

	private PdfElectronicSeal getElectronicSeal(HttpServletRequest request, HttpServletResponse response, JSONObject params, final JSONObject seal, PdfReader pdfReader, final String keySN, final String documentName) throws Exception {
		String certOrigin = params.getString("certOrigin");
		final KGBase64 base64 = new KGBase64();
		String imgdata = seal.getString("imgdata");
		float width = seal.getFloatValue("width");
		float height = seal.getFloatValue("height");
		PdfElectronicSeal electronicSeal = new PdfElectronicSeal(base64.decode(imgdata.substring(imgdata.indexOf(',') + 1)), width, height);
		electronicSeal.setProperty("AppName", "iSignature PDFViewer " + Version.getVersion());
		electronicSeal.setProperty("KeySerial", seal.getString("keySN"));
		electronicSeal.setProperty("UserName", seal.getString("userName"));
		electronicSeal.setProperty("CompName", seal.getString("unitName"));
		electronicSeal.setProperty("SealSerial", seal.getString("signSN"));
		electronicSeal.setProperty("KeyName", seal.getString("signName"));

		int page = seal.getIntValue("page");
		if (seal.getBooleanValue("straddle")) {
			//骑缝章
			int lastPage = seal.getIntValue("lastPage") > 0 ? seal.getIntValue("lastPage") : pdfReader.getNumberOfPages();
			float y = pdfReader.getPageSize(page).getHeight() - seal.getFloatValue("y");
			electronicSeal.setStraddle(page, lastPage, y - height / 2);
		} else if (seal.getString("keyword") != null) {
			float[] place = findKeyword(pdfReader, seal.getString("keyword"));
			electronicSeal.setPosition((int) place[0], place[1] - width / 2, place[2] - height / 2);
		} else {
			Rectangle pageRect = pdfReader.getPageSizeWithRotation(page);
			electronicSeal.setPosition(page, seal.getFloatValue("x") - width / 2, pageRect.getHeight() - seal.getFloatValue("y") - height / 2);
		}

		if ("-1".equals(certOrigin)) {
			return electronicSeal;
		}
		if ("GB".equals(seal.getString("sealtag"))) {
			//国标印章由电子印章系统签名
			electronicSeal.setElectronicExecute(new KGPdfElectronicThirdSig(new PdfElectronicSig() {
				private byte[] cert;

				@Override
				public byte[] sign(byte[] message) throws GeneralSecurityException {
					SignatureStampUtils signatureStampUtils = new SignatureStampUtils(Contants.STAMP_SYSTEM_URL, Contants.SALT, Contants.APPID, seal.getString("esid"), documentName, documentName);
					try {
						byte[] ses = base64.decode(signatureStampUtils.textDigitalSign(message).getString("signedValue"));
						cert = AnalyticalSealUtil.sealinfo(ASN1Sequence.getInstance(ses)).getCert();
						return ses;
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}

				@Override
				public byte[] getCertificate() {
					return cert;
				}

				@Override
				public String esType() {
					return "GB";
				}
			}));
		} else if ("0".equals(certOrigin)) {
			if (Contants.SERVER_SIG_P1) {
				electronicSeal.setDigitalSignature(new DigitalSignatureOnlineClient(Contants.URL, keySN, seal.getString("signSN")));
			} else {
				KGPdfElectronicSigOnline sigOnline = new KGPdfElectronicSigOnline();
				sigOnline.setDigitalSignature(new DigitalSignatureByServer() {
					private X509Certificate[] certs;

					@Override
					public byte[] sign(byte[] message) throws GeneralSecurityException {
						Map<String, Object> map = new KGHttpUtils().sign(Contants.URL, keySN, message, null);
						certs = new X509Certificate[]{(X509Certificate) CertUtils.convertCertToCertificate((byte[]) map.get("certBytes"))};
						return (byte[]) map.get("signData");
					}

					@Override
					public X509Certificate[] getCertificate() {
						return certs;
					}

					@Override
					public String getEncryptionAlgorithm() {
						return null;
					}

					@Override
					public String getHashAlgorithm() {
						return null;
					}
				});
				electronicSeal.setElectronicExecute(sigOnline);
			}
		} else if ("1".equals(certOrigin)) {
			electronicSeal.setSignByKey(true);
		} else if ("2".equals(certOrigin)) {
			electronicSeal.setElectronicExecute(new KGPdfElectronicThirdSig(ElectronicSealFactory.getThridPartySig().getPdfElectronicSig(params, seal, request, response)));
		}
		return electronicSeal;
	}

	/**
	 * 查找关键字位置：页码及关键字中心点（PDF坐标）
	 */
	private float[] findKeyword(PdfReader pdfReader, String keyword) throws IOException, KGNotFindTextException {
		PdfReaderContentParser parser = new PdfReaderContentParser(pdfReader);
		for (int page = 1; page <= pdfReader.getNumberOfPages(); page++) {
			final StringBuilder text = new StringBuilder();
			final List<Vector[]> points = new ArrayList<Vector[]>();
			parser.processContent(page, new RenderListener() {
				@Override
				public void renderText(TextRenderInfo renderInfo) {
					for (TextRenderInfo info : renderInfo.getCharacterRenderInfos()) {
						for (int i = 0; i < info.getText().length(); i++) {
							text.append(info.getText().charAt(i));
							points.add(new Vector[]{info.getBaseline().getStartPoint(), info.getAscentLine().getEndPoint()});
						}
					}
				}

				@Override
				public void beginTextBlock() {
				}

				@Override
				public void endTextBlock() {
				}

				@Override
				public void renderImage(ImageRenderInfo renderInfo) {
				}
			});
			int idx = text.indexOf(keyword);
			if (idx != -1) {
				Vector start = points.get(idx)[0];
				Vector end = points.get(idx + keyword.length() - 1)[1];
				return new float[]{page, (start.get(Vector.I1) + end.get(Vector.I1)) / 2, (start.get(Vector.I2) + end.get(Vector.I2)) / 2};
			}
		}
		throw new KGNotFindTextException("文档中没有找到关键字：" + keyword);
	}
}
