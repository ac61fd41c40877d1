/*
 * Answers a viewer request to verify the seal or signature found at a page point and writes the
 * result as JSON to the response. execute opens the requested PDF through the file resource and
 * finds the annotation at the given coordinates. It then sends seal annotations to parseSeal and
 * signature widgets to parseSig. parseSeal checks the seal's stored digest and, depending on
 * configuration and the certOrigin parameter, verifies the embedded certificate signature here or
 * hands the data back for the client to check. parseSig checks either an SM2 signature or a PKCS#7
 * signature with an optional timestamp, and it can query a remote seal-status service.
 */
package com.almetix.pdfviewer.action;

import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.security.PdfPKCS7;
import com.alibaba.fastjson.JSONObject;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.almetix.pdf.executes.entity.SignSealInfo;
import com.almetix.pdf.executes.signature.VerifySignatureSM2;
import com.almetix.pdf.utils.KGPdfUtils;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.License;
import com.almetix.pdfviewer.PVHttpUtil;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;
import com.almetix.pdfviewer.pdf.electronicseal.ElectronicSealFactory;
import com.almetix.pdfviewer.pdf.electronicseal.VerifyDigitalSignature;
import com.almetix.pdfviewer.pdf.electronicseal.impl.VerifyDigitalSignatureImpl;
import com.almetix.pdfviewer.pdf.electronicseal.impl.VerifyDigitalSignatureSoftVImpl;
import com.almetix.pdfviewer.utils.CertUtils;
import com.almetix.pdfviewer.utils.StampUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentException;
import org.kg.bouncycastle.cert.X509CertificateHolder;
import org.kg.bouncycastle.cms.CMSSignedData;
import org.kg.bouncycastle.cms.SignerInformation;
import org.kg.bouncycastle.tsp.TimeStampToken;
import org.xml.sax.SAXException;

public class VerifySealAction implements PdfActionInter {
	/**
	 * Reads documentId, page and the x/y point from params. The resource must be initialised
	 * before getPdfFile or getPdfFileStream is called. The response always gets status and
	 * companyName unless a non-service exception is rethrown.
	 */
	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
		String documentId = params.getString("documentId");
		int page = params.getIntValue("page");
		float x = params.getFloatValue("x");
		float y = params.getFloatValue("y");
		// A caller may pass no resource, in which case the manager supplies one before init.
		if (pdfFileResource == null) {
			pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		}
		pdfFileResource.init(request, response, action, documentId);
		KGPdfHummer hummer = null;
		InputStream in = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		JSONObject retObj = new JSONObject();
		try {
			String pdfFile = pdfFileResource.getPdfFile();
			in = pdfFileResource.getPdfFileStream();
			byteArrayOutputStream = new ByteArrayOutputStream();
			// The reader is opened with the optional pdfPwd; the stream, buffer and hummer are all
			// released in the finally block.
			hummer = PdfUtils.getPdfHummerOfdqzqRead(pdfFile, in, byteArrayOutputStream, params.getString("pdfPwd"));
			PdfReader pdfReader = hummer.getPdfReader();

			Map<String, Object> map = PdfUtils.getPdfDictionaryOfXY(pdfReader, page, x, y);
			// A null map means nothing was found at the point, so the client is told the seal is
			// gone and asked to reload the document.
			if (map != null) {
				PdfDictionary annot = (PdfDictionary) map.get("annot");
				PdfName subtype = annot.getAsName(PdfName.SUBTYPE);
				PdfName ft = annot.getAsName(PdfName.FT);
				JSONObject sealObj = null;
				if (KGElectronicSealName.SEAL.equals(subtype)) {
					PdfIndirectReference parentRef = annot.getAsIndirectObject(PdfName.PARENT);
					if (parentRef != null) {
						// A seal annotation with a Parent is verified through the parent
						// dictionary, which is where parseSeal reads the seal entries from.
						annot = (PdfDictionary) PdfReader.getPdfObject(parentRef);
					}
					sealObj = parseSeal(annot, pdfReader, pdfFileResource.getDocumentName(), params);
				} else if (PdfName.WIDGET.equals(subtype) && PdfName.SIG.equals(ft)) {
					sealObj = parseSig(annot, pdfReader, pdfFileResource.getDocumentName());
				}
				retObj.put("status", true);
				retObj.put("seal", sealObj);
			} else {
				retObj.put("status", false);
				retObj.put("message", "印章已被删除，请刷新页面重新加载文档！");
			}
		} catch (Exception e) {
			// Only a seal-status service failure from parseSig becomes a JSON error. Any other
			// exception is rethrown, so nothing is written to the response.
			if (e instanceof KGServerInterfaceErrorException) {
				retObj.put("status", false);
				retObj.put("message", e.getMessage());
			} else {
				throw new RuntimeException(e.getMessage(), e);
			}
		} finally {
			PdfUtils.close(in);
			PdfUtils.close(byteArrayOutputStream);
			if (hummer != null) {
				hummer.close();
			}
		}
		// Runs after the finally block on both the success and the service-error path.
		retObj.put("companyName", License.getCompanyName());
		response.getWriter().write(retObj.toJSONString());
	}

	/**
	 * Builds stampType "0" seal details from the map returned by KGPdfUtils.parseSeal. It
	 * recomputes the document digest against the stored strMd5 value. When the certContext and
	 * certSignMsg streams exist and certOrigin is not "-1", it also decodes the certificate and
	 * checks the signature.
	 */
	private JSONObject parseSeal(PdfDictionary annot, PdfReader pdfReader, String documentName, JSONObject params) throws IOException, GeneralSecurityException {
		String certOrigin = params.getString("certOrigin");
		JSONObject sealObj = new JSONObject();
		sealObj.put("stampType", "0");
		Map<String, String> sealMap = KGPdfUtils.parseSeal(annot);
		sealObj.put("appName", sealMap.get("AppName"));
		sealObj.put("keySN", sealMap.get("KeySerial"));
		String userName = sealMap.get("UserName");
		// userName is the only field defaulted to an empty string; the other map fields may be put
		// as null.
		if (userName == null) {
			userName = "";
		}
		sealObj.put("userName", userName);
		sealObj.put("unitName", sealMap.get("CompName"));
		sealObj.put("signSN", sealMap.get("SealSerial"));
		sealObj.put("signName", sealMap.get("KeyName"));
		sealObj.put("createTime", sealMap.get("CreateTime"));
		sealObj.put("documentName", documentName);
		String hash = sealMap.get("strMd5");
		KGMessageDigest messageDigest = null;
		if (Contants.MESSAGE_DIGEST_CLASS != null) {
			try {
				// A configured digest class is instantiated on every call. If instantiation fails,
				// the error is wrapped in RuntimeException, which execute rethrows.
				messageDigest = (KGMessageDigest) Contants.MESSAGE_DIGEST_CLASS.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			messageDigest = new KGDefaultMessageDigest();
		}
		// The result supplies both effectiveness and new_hash, and new_hash is later passed to the
		// signature verifiers.
		JSONObject jObject = PdfUtils.verifyEletronicSeal(pdfReader, annot, messageDigest, hash);
		sealObj.put("effectiveness", jObject.getBoolean("effectiveness"));
		PdfIndirectReference certRef = annot.getAsIndirectObject(new PdfName("certContext"));
		PdfIndirectReference signDataRef = annot.getAsIndirectObject(new PdfName("certSignMsg"));
		// certOrigin "-1" turns off all certificate and signature handling, so only the digest
		// check is reported.
		if(certRef!=null && signDataRef!=null  && !"-1".equals(certOrigin)){
			PRStream certStream = (PRStream) pdfReader.getPdfObject(certRef.getNumber());
			byte[] certData = PdfReader.getStreamBytesRaw(certStream);
			// Both streams may be Flate-compressed, and each is inflated only when its Filter says
			// so.
			if (PdfName.FLATEDECODE.equals(certStream.get(PdfName.FILTER))) {
				certData = PdfReader.FlateDecode(certData);
			}
			// The certificate text is stored as UTF-16LE; line breaks are removed so that the
			// Base64 decoder sees one continuous string.
			String cert = new String(certData, "UTF-16LE");
			cert = cert.replaceAll("\r\n", "");
			cert = cert.replaceAll("\n", "");
			// Because bidx is the 27-character marker length, not the marker's position, this
			// keeps the text from just past a BEGIN marker at the very start up to the END marker.
			if (cert.indexOf("-----BEGIN CERTIFICATE-----") != -1) {
				int bidx = "-----BEGIN CERTIFICATE-----".length();
				int eidx = cert.indexOf("-----END CERTIFICATE-----");
				cert = cert.substring(bidx, eidx);
			}
			KGBase64 base64 = new KGBase64();
			byte[] certb = base64.decode(cert);
			JSONObject object = CertUtils.parseCert(certb);
			PRStream signDataStream = (PRStream) pdfReader.getPdfObject(signDataRef.getNumber());
			byte[] signData = PdfReader.getStreamBytesRaw(signDataStream);
			if (PdfName.FLATEDECODE.equals(signDataStream.get(PdfName.FILTER))) {
				signData = PdfReader.FlateDecode(signData);
			}
			String sigData = new String(signData, "UTF-16LE");
			String new_hash = jObject.getString("new_hash");
			// SOFTVERIFY overrides certOrigin. The raw signature text bytes go to the soft
			// verifier, and a stampID is added only when that verifier yields a sign date.
			if(Contants.SOFTVERIFY){
				boolean sigEffectiveness = false;
				VerifyDigitalSignatureSoftVImpl verifyDigitalSignatureSoftVImpl = new VerifyDigitalSignatureSoftVImpl();
				sigEffectiveness = verifyDigitalSignatureSoftVImpl.verify(certb, sigData.getBytes(), new_hash, annot, sealMap,object);
				Date signDate = verifyDigitalSignatureSoftVImpl.getSignDate();
				object.put("sigEffectiveness", sigEffectiveness);
				if(signDate != null){
					sealObj.put("stampID", StampUtils.getStampID(signDate, sigData));
				}

			}else {
				// With "0" and "2" the signature is Base64-decoded and checked on the server, by
				// the default implementation or by the factory one. With "1" nothing is verified
				// here and the client gets newHash and sigData to check. Any other value leaves
				// sigEffectiveness unset.
				if ("0".equals(certOrigin)) {
					boolean sigEffectiveness = false;
					byte[] _sigdata = base64.decode(sigData);
					//验证默认算法数据
					VerifyDigitalSignatureImpl verifyDigitalSignatureDefault = new VerifyDigitalSignatureImpl();
					sigEffectiveness = verifyDigitalSignatureDefault.verify(certb, _sigdata, new_hash, annot, sealMap, object);
					object.put("sigEffectiveness", sigEffectiveness);
				} else if ("1".equals(certOrigin)) {
					//返回数据，客户端验证
					object.put("newHash", new_hash);
					object.put("sigData", sigData);
					// bSignByCalibrary is copied only when it exists and is not empty.
					if (annot.getAsString(new PdfName("bSignByCalibrary")) != null && !"".equals(annot.getAsString(new PdfName("bSignByCalibrary")).toString())) {
						object.put("bSignByCalibrary", annot.getAsString(new PdfName("bSignByCalibrary")));
					}
				}else if ("2".equals(certOrigin)) {
					boolean sigEffectiveness = false;
					byte[] _sigdata = base64.decode(sigData);
					//使用工厂提供的验证实现
					VerifyDigitalSignature verifyDigitalSignature = ElectronicSealFactory.getVerifyDigitalSignature();
					sigEffectiveness = verifyDigitalSignature.verify(certb, _sigdata, new_hash, annot, sealMap, object);
					object.put("sigEffectiveness", sigEffectiveness);
				}
			}
			// The parsed certificate object, carrying any verification fields added above, is
			// nested under "cert".
			sealObj.put("cert", object);
		}
		return sealObj;
	}

	/**
	 * Builds stampType "1" details for a signature field. It starts from the KGPROPERTY stream if
	 * present, else from ISP, else from an empty object. It then verifies the field's V dictionary
	 * as SM2 or PKCS#7 and records certificate, sign time and whole-document coverage.
	 */
	private JSONObject parseSig(PdfDictionary annot, PdfReader pdfReader, String documentName) throws IOException, DocumentException, GeneralSecurityException, SAXException {
		JSONObject sealObj = null;
		PRStream kgProperty = (PRStream) annot.getAsStream(new PdfName("KGPROPERTY"));
		if (kgProperty != null) {
			sealObj = PdfUtils.parseKgProperty(kgProperty);
			sealObj.put("documentName", documentName);
		} else {
			PRStream isp = (PRStream) annot.getAsStream(new PdfName("ISP"));
			if (isp != null) {
				sealObj = PdfUtils.parseISP(isp);
				sealObj.put("documentName", documentName);
			}
		}
		if (sealObj == null) {
			sealObj = new JSONObject();
		}
		sealObj.put("stampType", "1");
		String name = annot.getAsString(PdfName.T).toUnicodeString();
		PdfDictionary v = annot.getAsDict(PdfName.V);
		String filterValue = v.getAsName(PdfName.FILTER).toString();
		boolean res = true;
		JSONObject certobj = null;
		String signDateTime = null;
		// The filter name includes its leading slash and is compared case-insensitively, so
		// "/gm.pkilite" also selects the SM2 path.
		if (filterValue.toUpperCase().equals("/GM.PkiLite".toUpperCase())) {
			VerifySignatureSM2 verifySignatureSM2 = new VerifySignatureSM2(v, null, pdfReader);
			try {
				verifySignatureSM2.verify();
			} catch (KGErrorSm2VerifyException e) {
				// An SM2 verification failure only marks the result invalid. The signature info is
				// still read below for the certificate and time.
				res = false;
			}
			SignSealInfo signSealInfo = verifySignatureSM2.getSignSealInfo();
			String timeInfo = signSealInfo.getSignDate();
			Date date = KGDateUtils.parseZ2Date(timeInfo);
			signDateTime = KGDateUtils.dateTime(date);
			String esid = signSealInfo.getEsId();
			certobj = CertUtils.parseCert(signSealInfo.getCert());
			String subjectDN = certobj.getString("subjectDN");
			// The remote status check runs only when CHECK_SEAL_STATS is on and the certificate
			// subject DN equals the 14-character seal id. A response code other than "0" throws
			// the exception that execute reports as status false.
			if (subjectDN.length() == 14 && esid.length() == 14 && subjectDN.equals(esid) && Contants.CHECK_SEAL_STATS) {
				PVHttpUtil pvHttpUtil = new PVHttpUtil();
				KGBase64 base64 = new KGBase64();
				Map<String, Object> map = pvHttpUtil.checkSealStats(Contants.URL, base64.encode(signSealInfo.getSesSignature()));
				if (!"0".equals(map.get("code"))) {
					throw new KGServerInterfaceErrorException("验证印章状态有效性失败："+map.get("message"));
				}
			}
			sealObj.put("stampID", StampUtils.getStampID(date, signSealInfo.getSesSignature()));
		} else {
			PdfPKCS7 pk = pdfReader.getAcroFields().verifySignature(name);
			res = pk.verify();
			certobj = CertUtils.parseCert(pk.getSigningCertificate().getEncoded());
			signDateTime = KGDateUtils.dateTime(pk.getSignDate().getTime());

			// When a timestamp token exists, the first signer's certificate is matched by its SID.
			// The TSA result is valid only if the imprint verifies and the timestamp time lies
			// within that certificate's validity.
			TimeStampToken timeStampToken = pk.getTimeStampToken();
			if (timeStampToken != null) {
				CMSSignedData cmsSignedData = timeStampToken.toCMSSignedData();
				Collection<SignerInformation> signaturesCollection = cmsSignedData.getSignerInfos().getSigners();
				SignerInformation signerInformation = signaturesCollection.iterator().next();
				Collection<X509CertificateHolder> x509Certificates = timeStampToken.getCertificates().getMatches(signerInformation.getSID());
				X509CertificateHolder certificate = x509Certificates.iterator().next();
				JSONObject tsaCert = CertUtils.parseCert(certificate.getEncoded());
				boolean tsaEffectiveness = pk.verifyTimestampImprint();
				Date tsaTime = pk.getTimeStampDate().getTime();
				boolean certEffectiveness = verifyTsaTime(tsaTime, tsaCert.getString("notBefore"), tsaCert.getString("notAfter"));
				JSONObject tsaObject = new JSONObject();
				tsaObject.put("tsaEffectiveness", tsaEffectiveness && certEffectiveness);
				tsaObject.put("tsaTime", KGDateUtils.dateTime(tsaTime));
				tsaObject.put("tsaCert", tsaCert);
				sealObj.put("tsaInfo", tsaObject);
			}
		}
		certobj.put("effectiveness", res);
		// appendContent is set only for valid signatures. It is true when the signature does not
		// cover the whole file, meaning content was added after signing.
		if (res) {
			if (pdfReader.getAcroFields().signatureCoversWholeDocument(name)) {
				certobj.put("appendContent", false);
			} else {
				certobj.put("appendContent", true);
			}
		}
		sealObj.put("cert", certobj);
		sealObj.put("signDateTime", signDateTime);
		return sealObj;
	}

	/**
	 * Both bounds are inclusive and the dates are parsed as yyyy-MM-dd HH:mm:ss. A timestamp
	 * exactly equal to notBefore or notAfter counts as inside the period.
	 */
	private boolean verifyTsaTime(Date tsaTime, String notBefore, String notAfter) {
		Date notBeforeDate = KGDateUtils.parse2Date(notBefore, "yyyy-MM-dd HH:mm:ss");
		Date notAfterDate = KGDateUtils.parse2Date(notAfter, "yyyy-MM-dd HH:mm:ss");
		return (KGDateUtils.compareDate(tsaTime, notBeforeDate) >= 0) && (KGDateUtils.compareDate(tsaTime, notAfterDate) <= 0);
	}

}
