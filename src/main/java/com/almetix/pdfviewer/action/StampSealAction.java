/*
 * Handles a stamping request. The document is read through a PdfFileResource and the result goes
 * to its save stream. QR scans and stampType "1" or "2" go through stampSig: it adds one signature
 * field per seal, then signs once and points every field at that signature. In that path
 * getSignature produces the signature bytes or queues data to be signed, and kgProperty encodes
 * the seal properties. Any other request adds one PdfElectronicSeal per seal to a KGPdfHummer, and
 * getElectronicSeal chooses how that seal is signed from certOrigin. findKeyword gives a seal's
 * position when it names a keyword instead of coordinates. The reply holds the status, a page and
 * object id for each placed seal, and the data to sign when certOrigin is "1".
 */
package com.almetix.pdfviewer.action;

import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.AcroFields;
import com.KGitextpdf.text.pdf.PdfAnnotation;
import com.KGitextpdf.text.pdf.PdfAppearance;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfFormField;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfObject;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfSignatureAppearance;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfStream;
import com.KGitextpdf.text.pdf.parser.ImageRenderInfo;
import com.KGitextpdf.text.pdf.parser.PdfReaderContentParser;
import com.KGitextpdf.text.pdf.parser.RenderListener;
import com.KGitextpdf.text.pdf.parser.TextRenderInfo;
import com.KGitextpdf.text.pdf.parser.Vector;
import com.KGitextpdf.text.pdf.security.BouncyCastleDigest;
import com.KGitextpdf.text.pdf.security.DigestAlgorithms;
import com.KGitextpdf.text.pdf.security.ExternalSignatureContainer;
import com.KGitextpdf.text.pdf.security.MakeSignature;
import com.KGitextpdf.text.pdf.security.SecurityIDs;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.PdfElectronicSeal;
import com.almetix.pdf.signinter.DigitalSignatureByServer;
import com.almetix.pdf.utils.AnalyticalSealUtil;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.MsgServerUtils;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.PdfViewer;
import com.almetix.pdfviewer.SignatureStampUtils;
import com.almetix.pdfviewer.Version;
import com.almetix.pdfviewer.exception.KGNotFindTextException;
import com.almetix.pdfviewer.ofd.gb.SesSignature;
import com.almetix.pdfviewer.pdf.DigitalSignatureOnlineClient;
import com.almetix.pdfviewer.pdf.KGPdfElectronicSigOnline;
import com.almetix.pdfviewer.pdf.KGPdfElectronicThirdSig;
import com.almetix.pdfviewer.pdf.PdfUtils;
import com.almetix.pdfviewer.pdf.electronicseal.ElectronicSealFactory;
import com.almetix.pdfviewer.pdf.electronicseal.PdfElectronicSig;
import com.almetix.pdfviewer.utils.CertUtils;
import com.almetix.pdfviewer.utils.ConnectSignatureQrcode;
import com.kgofd.encrypt.KGSM3Digest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.kg.bouncycastle.asn1.ASN1Encodable;
import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.DERSet;
import org.kg.bouncycastle.crypto.engines.RC4Engine;
import org.kg.bouncycastle.crypto.params.KeyParameter;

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
		// init must come before any getter below, because resources such as FolderPdfFileResource
		// only resolve their file here.
		pdfFileResource.init(request, response, action, documentId);
		String keySN = pdfFileResource.getkeySN(params.getString("keySN"));
		String qrCodeUid = params.getString("qrCodeUid");

		JSONObject retObj = new JSONObject();
		KGPdfHummer hummer = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			//扫码签章由扫码用户确认，不校验验证码和口令
			if (Contants.VERIFY_CAPTCHA && qrCodeUid == null)
				MsgServerUtils.verifyCaptcha(keySN, params.getString("captcha"));
			if (Contants.VERIFYPWD && qrCodeUid == null)
				MsgServerUtils.verifyPwd(keySN, params.getString("password"));
			if (qrCodeUid != null) {
				//扫码用户以电子印章系统的扫码结果为准
				JSONObject qrCodeUserInfo = ConnectSignatureQrcode.getQrCodeUserInfo(qrCodeUid);
				if (qrCodeUserInfo.getIntValue("code") != 0)
					throw new KGServerInterfaceErrorException(qrCodeUserInfo.getString("message"));
				// These values are stored into params so kgProperty can write the scanning user's
				// details into each field.
				params.put("qrCodeUserUid", qrCodeUserInfo.getJSONObject("userInfo").getString("userUid"));
				params.put("qrCodeUserName", qrCodeUserInfo.getJSONObject("userInfo").getString("qrCodeUserName"));
			}

			String pdfFile = pdfFileResource.getPdfFile();
			in = pdfFileResource.getPdfFileStream();
			out = pdfFileResource.getSavePdfFileSteam();
			JSONArray seals = params.getJSONArray("seals");
			JSONArray retSeals = new JSONArray();
			JSONArray data = new JSONArray();
			// stampType is ignored when qrCodeUid is present, because a QR scan always takes the
			// shared-signature path.
			if (qrCodeUid != null || "1".equals(stampType) || "2".equals(stampType)) {
				//扫码签章、数字签名：每个印章一个签名域，共用一个签名
				out.write(stampSig(IOUtils.toByteArray(in), params, seals, pdfFileResource.getDocumentName(), retSeals, data));
				if (qrCodeUid != null)
					ConnectSignatureQrcode.deleteQrUid(qrCodeUid);
			} else {
				hummer = PdfUtils.getPdfHummer(pdfFile, in, out, params.getString("pdfPwd"));
				PdfReader pdfReader = hummer.getPdfReader();
				List<PdfElectronicSeal> electronicSeals = new ArrayList<PdfElectronicSeal>();
				for (int i = 0; i < seals.size(); i++) {
					PdfElectronicSeal electronicSeal = getElectronicSeal(request, response, params, seals.getJSONObject(i), pdfReader, keySN, pdfFileResource.getDocumentName());
					hummer.addExecute(electronicSeal);
					electronicSeals.add(electronicSeal);
				}
				hummer.doExecute();

				for (PdfElectronicSeal electronicSeal : electronicSeals) {
					// Each piece is an array of page and object number, so a seal split across
					// pages reports one entry per page, for example {page:3, id:"57R"}.
					for (int[] piece : electronicSeal.getPieces()) {
						JSONObject sealObj = new JSONObject();
						sealObj.put("page", piece[0]);
						sealObj.put("id", piece[1] + "R");
						retSeals.add(sealObj);
					}
					JSONObject sigObj = new JSONObject();
					sigObj.put("sigKeepData", electronicSeal.getSigKeepData());
					// This is collected for every seal, but it reaches the client only when
					// certOrigin is "1".
					sigObj.put("needSigMessage", electronicSeal.getNewHash());
					data.add(sigObj);
				}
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
			// Streams and the hummer are closed before success() or fail(), so the saved output is
			// complete before it is committed or discarded.
			PdfUtils.close(in);
			PdfUtils.close(out);
			if (hummer != null)
				hummer.close();

			//被拒绝：丢弃并释放文档锁；证书签章：预处理文档留待reWriteSigData
			if (!retObj.getBooleanValue("status")) {
				pdfFileResource.fail();
				PdfViewer.removeCache(documentId);
			} else if (!"1".equals(certOrigin))
				pdfFileResource.success();
		}
		// This runs only when the catch did not rethrow.
		response.getWriter().write(retObj.toJSONString());
	}

	/**
	 * 数字签名：先为每个印章加签名域（KGPROPERTY为印章属性，外观为印章图片），再以第一个印章在第一个域签名，其余域共用该签名（/V）
	 */
	private byte[] stampSig(byte[] pdf, JSONObject params, JSONArray seals, final String documentName, JSONArray retSeals, final JSONArray data) throws Exception {
		//扫码签章由电子印章系统签名
		final String stampType = params.getString("qrCodeUid") != null ? null : params.getString("stampType");
		final String cert = params.getString("cert");
		String pdfPwd = params.getString("pdfPwd");
		KGBase64 base64 = new KGBase64();
		ByteArrayOutputStream fieldOut = new ByteArrayOutputStream();
		// This is the first pass: fields and appearances are added to a copy in fieldOut. Signing
		// happens in a second pass over that output.
		KGPdfHummer hummer = PdfUtils.getPdfHummer(null, new ByteArrayInputStream(pdf), fieldOut, pdfPwd);
		PdfStamper stamper = hummer.getPdfStamper();
		final List<String> names = new ArrayList<String>();
		Image firstImage = null;
		for (int i = 0; i < seals.size(); i++) {
			JSONObject seal = seals.getJSONObject(i);
			int page = seal.getIntValue("page");
			float width = seal.getFloatValue("width");
			float height = seal.getFloatValue("height");
			float x = seal.getFloatValue("x");
			float y;
			// A keyword overrides page and x. The keyword centre is already in PDF coordinates, so
			// y needs no flipping.
			if (seal.getString("keyword") != null) {
				float[] place = findKeyword(hummer.getPdfReader(), seal.getString("keyword"));
				page = (int) place[0];
				x = place[1];
				y = place[2];
			} else {
				// Client y counts from the top of the page, so it is flipped. For a page 842 high
				// and y 100, the PDF y is 742.
				y = hummer.getPdfReader().getPageSizeWithRotation(page).getHeight() - seal.getFloatValue("y");
			}
			PdfFormField field = PdfFormField.createSignature(stamper.getWriter());
			// Indirect object numbers are unique in the document, so the field name is too. The
			// same number plus "R" is returned as the seal id.
			String name = "Signature" + field.getIndirectReference().getNumber();
			field.setFieldName(name);
			// (x, y) is the seal centre. With x 300 and width 100, the widget spans x 250 to 350.
			field.setWidget(new Rectangle(x - width / 2, y - height / 2, x + width / 2, y + height / 2), null);
			field.setFlags(PdfAnnotation.FLAGS_PRINT);
			field.put(new PdfName("KGPROPERTY"), stamper.getWriter().addToBody(new PdfStream(kgProperty(params, seal))).getIndirectReference());
			String imgdata = seal.getString("imgdata");
			// Everything up to the first comma is dropped, so a data-URL prefix such as
			// "data:image/png;base64," is removed. A string with no comma is decoded whole,
			// because indexOf returns -1.
			Image image = Image.getInstance(base64.decode(imgdata.substring(imgdata.indexOf(',') + 1)));
			PdfAppearance appearance = PdfAppearance.createAppearance(stamper.getWriter(), width, height);
			appearance.addImage(image, width, 0, 0, height, 0, 0);
			field.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, appearance);
			stamper.addAnnotation(field, page);
			names.add(name);
			firstImage = firstImage == null ? image : firstImage;
			JSONObject sealObj = new JSONObject();
			sealObj.put("page", page);
			sealObj.put("id", field.getIndirectReference().getNumber() + "R");
			retSeals.add(sealObj);
		}
		stamper.close();
		hummer.close();

		ByteArrayOutputStream sigOut = new ByteArrayOutputStream();
		hummer = PdfUtils.getPdfHummerOfSig(null, new ByteArrayInputStream(fieldOut.toByteArray()), sigOut, pdfPwd);
		final PdfStamper sigStamper = hummer.getPdfStamper();
		PdfSignatureAppearance appearance = sigStamper.getSignatureAppearance();
		// Only the first field receives the signature itself, drawn as the first seal's image.
		appearance.setVisibleSignature(names.get(0));
		appearance.setSignatureGraphic(firstImage);
		appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
		appearance.setSignatureEvent(new PdfSignatureAppearance.SignatureEvent() {
			@Override
			public void getSignatureDictionary(PdfDictionary sig) {
				//其余签名域的/V指向同一签名
				AcroFields fields = sigStamper.getAcroFields();
				// The first field's /V already holds the new signature dictionary when this event
				// fires. Copying the reference into every widget makes all the fields share one
				// signature.
				PdfObject sigRef = fields.getFieldItem(names.get(0)).getWidget(0).get(PdfName.V);
				for (String name : names) {
					PdfDictionary widget = fields.getFieldItem(name).getWidget(0);
					widget.put(PdfName.V, sigRef);
					// markUsed is what makes the stamper write the modified widget out.
					sigStamper.markUsed(widget);
				}
			}
		});
		final JSONObject seal = seals.getJSONObject(0);
		String sealData = seal.getString("sealData");
		MakeSignature.signExternalContainer(appearance, new ExternalSignatureContainer() {
			@Override
			public byte[] sign(InputStream content) throws GeneralSecurityException {
				try {
					return getSignature(content, stampType, seal, names.get(0), documentName, cert, data);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public void modifySigningDictionary(PdfDictionary signDic) {
				if ("1".equals(stampType)) {
					signDic.put(PdfName.FILTER, PdfName.ADOBE_PPKLITE);
					signDic.put(PdfName.SUBFILTER, PdfName.ADBE_PKCS7_DETACHED);
				} else {
					signDic.put(PdfName.FILTER, new PdfName("GM.PkiLite"));
				}
			}
		}, 8192 + (sealData == null ? 0 : sealData.length()));
		hummer.close();
		return sigOut.toByteArray();
	}

	/**
	 * 签名域内容：扫码签章为电子印章系统的国标签章数据；客户端证书签名时为空，待签数据（RSA为PKCS#7签名属性，
	 * 国密为TBS_Sign）放入data，由reWriteSigData写入签名
	 */
	private byte[] getSignature(InputStream content, String stampType, JSONObject seal, String name, String documentName, String cert, JSONArray data) throws IOException, GeneralSecurityException {
		KGBase64 base64 = new KGBase64();
		JSONObject sigObj = new JSONObject();
		ASN1Primitive toSign;
		// The seal system signs the byte ranges directly, and nothing is added to data.
		if (stampType == null) {
			SignatureStampUtils signatureStampUtils = new SignatureStampUtils(Contants.STAMP_SYSTEM_URL, Contants.SALT, Contants.APPID, seal.getString("esid"), documentName, documentName);
			return base64.decode(signatureStampUtils.textDigitalSign(IOUtils.toByteArray(content)).getString("signedValue"));
		} else if ("1".equals(stampType)) {
			// The SHA-256 digest of the signed byte ranges goes into PKCS#7 signed attributes, as
			// a content-type attribute and a message-digest attribute. The client signs their DER
			// set.
			byte[] hash = DigestAlgorithms.digest(content, new BouncyCastleDigest().getMessageDigest("SHA256"));
			ASN1EncodableVector attributes = new ASN1EncodableVector();
			attributes.add(new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier(SecurityIDs.ID_CONTENT_TYPE), new DERSet(new ASN1ObjectIdentifier(SecurityIDs.ID_PKCS7_DATA))}));
			attributes.add(new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier(SecurityIDs.ID_MESSAGE_DIGEST), new DERSet(new DEROctetString(hash))}));
			toSign = new DERSet(attributes);
			sigObj.put("sigKeepData", name);
		} else {
			byte[] eseal = base64.decode(seal.getString("sealData"));
			byte[] hash = KGSM3Digest.getSm3Digest(content);
			// The time is formatted in GMT as yyyyMMddHHmmss with a "Z" appended.
			String time = KGDateUtils.format2GMTTime(new Date(), "yyyyMMddHHmmss") + "Z";
			int version = SealUtil.getSealInfo(eseal).getVersion();
			// For seal version 2 the to-be-signed sequence is assembled here. It holds the
			// version, the seal, the time, the SM3 hash, the field name, the certificate and the
			// identifier. Other versions are built by SesSignature.
			if (version == 2) {
				ASN1EncodableVector tbs = new ASN1EncodableVector();
				tbs.add(new ASN1Integer(2));
				tbs.add(ASN1Primitive.fromByteArray(eseal));
				tbs.add(new DERBitString(time.getBytes("US-ASCII")));
				tbs.add(new DERBitString(hash));
				tbs.add(new DERIA5String(name));
				tbs.add(new DEROctetString(base64.decode(cert)));
				tbs.add(new ASN1ObjectIdentifier("1.2.156.10197.1.501"));
				toSign = new DERSequence(tbs);
			} else {
				toSign = SesSignature.getToSignData(eseal, time, hash, name);
			}
			// The version is kept with the field name, for example "2,Signature12".
			sigObj.put("sigKeepData", version + "," + name);
		}
		sigObj.put("needSigMessage", base64.encode(toSign.getEncoded("DER")));
		data.add(sigObj);
		// Returning no bytes leaves the reserved /Contents area unfilled, so the signature can be
		// written in later.
		return new byte[0];
	}

	/**
	 * 签名域的印章属性（KGPROPERTY）：XML经RC4加密，以金格码表Base64编码
	 */
	private byte[] kgProperty(JSONObject params, JSONObject seal) throws UnsupportedEncodingException {
		String[] properties = {"SignatureName", seal.getString("signName"), "SignatureApp", "iSignature PDFViewer " + Version.getVersion(),
				"SignatureUnit", seal.getString("unitName"), "SignatureUser", seal.getString("userName"), "SignatureKeySN", seal.getString("keySN"),
				"SignatureSN", seal.getString("signSN"), "ScanStamp", "1", "ScanUserid", params.getString("qrCodeUserUid"), "ScanUserName", params.getString("qrCodeUserName")};
		Element root = DocumentHelper.createElement("KGSignaturePDF");
		// Twelve entries cover the first six name/value pairs. A QR scan uses all 18 entries,
		// which adds ScanStamp, ScanUserid and ScanUserName. Null values are written as empty
		// text.
		for (int i = 0; i < (params.getString("qrCodeUid") == null ? 12 : properties.length); i += 2) {
			root.addElement(properties[i]).setText(properties[i + 1] == null ? "" : properties[i + 1]);
		}
		byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + root.asXML()).getBytes("UTF-8");
		RC4Engine rc4 = new RC4Engine();
		// The XML is encrypted with RC4 under a fixed key, then Base64-encoded with the custom
		// alphabet set below.
		rc4.init(true, new KeyParameter("www.vendor.example".getBytes()));
		byte[] enc = new byte[xml.length];
		rc4.processBytes(xml, 0, xml.length, enc, 0);
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
		return base64.encode(enc).getBytes("US-ASCII");
	}

	/**
	 * Builds one image seal with its properties and position. It then attaches a signer chosen by
	 * sealtag and certOrigin. When certOrigin is "-1" no signer is attached, and the same is true
	 * for any unmatched value.
	 */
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
			// The value passed is the bottom edge: the flipped centre y minus half the seal's
			// height.
			electronicSeal.setStraddle(page, lastPage, y - height / 2);
		} else if (seal.getString("keyword") != null) {
			float[] place = findKeyword(pdfReader, seal.getString("keyword"));
			// The keyword centre is turned into the lower-left corner by subtracting half the
			// width and half the height.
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
						// The certificate is taken from the returned seal data, so getCertificate
						// returns null until sign has run.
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
			// SERVER_SIG_P1 selects DigitalSignatureOnlineClient. Otherwise an anonymous signer
			// calls the server and keeps the returned certificate.
			if (Contants.SERVER_SIG_P1) {
				electronicSeal.setDigitalSignature(new DigitalSignatureOnlineClient(Contants.URL, keySN, seal.getString("signSN")));
			} else {
				KGPdfElectronicSigOnline sigOnline = new KGPdfElectronicSigOnline();
				sigOnline.setDigitalSignature(new DigitalSignatureByServer() {
					private X509Certificate[] certs;

					@Override
					public byte[] sign(byte[] message) throws GeneralSecurityException {
						Map<String, Object> map = new KGHttpUtils().sign(Contants.URL, keySN, message, null);
						// The certificate comes back with each signature, so getCertificate is
						// only filled after sign.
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
			// Signing is left to the client key, which matches the data that execute returns for
			// certOrigin "1".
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
		// Pages are searched in order, and the first page containing the keyword wins. If no page
		// matches, KGNotFindTextException is thrown.
		for (int page = 1; page <= pdfReader.getNumberOfPages(); page++) {
			final StringBuilder text = new StringBuilder();
			final List<Vector[]> points = new ArrayList<Vector[]>();
			parser.processContent(page, new RenderListener() {
				@Override
				public void renderText(TextRenderInfo renderInfo) {
					for (TextRenderInfo info : renderInfo.getCharacterRenderInfos()) {
						for (int i = 0; i < info.getText().length(); i++) {
							text.append(info.getText().charAt(i));
							// One point pair is added for each character appended, so text indexes
							// and points indexes stay aligned.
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
				// The result is the midpoint between the first character's baseline start and the
				// last character's ascent-line end. Points (100,700) and (160,712) give a centre
				// of (130,706).
				return new float[]{page, (start.get(Vector.I1) + end.get(Vector.I1)) / 2, (start.get(Vector.I2) + end.get(Vector.I2)) / 2};
			}
		}
		throw new KGNotFindTextException("文档中没有找到关键字：" + keyword);
	}
}
