/*
 * Finds the signature at a clicked page position in an OFD package, decodes its SES signature
 * structure, checks it and returns the seal details as JSON. execute opens the package with an
 * optional password, asks OfdUtils for the signature at page/x/y, and passes its signed-value path
 * to parseSeal. parseSeal reads the DER bytes from the zip and picks fields by position, with one
 * layout for header version 4 and another for any other value. It then calls verifySign, which
 * checks the SM2 signature, the certificate's validity at signing time and the SM3 digests listed
 * in Signature.xml, and parseCert for certificate details.
 */
package com.almetix.pdfviewer.action.ofd;

import com.alibaba.fastjson.JSONObject;
import com.kgofd.commons.KGCommonUtils;
import com.kgofd.commons.KGDateUtils;
import com.kgofd.encrypt.KGBase64;
import com.kgofd.encrypt.KGSM3Digest;
import com.kgofd.encrypt.SM2;
import com.kgofd.ofd.KGOfdHummer;
import com.kgofd.ofd.utils.KGOfdUtils;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.License;
import com.almetix.pdfviewer.PVHttpUtil;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.ofd.OfdUtils;
import com.almetix.pdfviewer.utils.StampUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.kg.bouncycastle.asn1.ASN1GeneralizedTime;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1String;
import org.kg.bouncycastle.asn1.ASN1UTCTime;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERInteger;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.x509.Certificate;
import org.kg.bouncycastle.asn1.x509.X509CertificateStructure;
import org.kg.bouncycastle.util.encoders.Hex;

public class VerifySealOfdAction implements PdfActionInter {

	public void execute(HttpServletRequest request,
			HttpServletResponse response, String action, JSONObject params,
			PdfFileResource pdfFileResource) throws IOException {

		String documentId = params.getString("documentId");
		int page = params.getIntValue("page");
		float x = params.getFloatValue("x");
		float y = params.getFloatValue("y");

		if (pdfFileResource == null) {
			pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		}

		pdfFileResource.init(request, response, action, documentId, "1");

		KGOfdHummer hummer = null;
		JSONObject retObj = new JSONObject();
		try {
			// The request's pdfPwd is passed along to open a protected package.
			hummer = OfdUtils.getOfdHummer(pdfFileResource.getPdfFile(),params.getString("pdfPwd"));
			ZipFile zipFile = hummer.getZipFile();
			Map<String, Object> map = OfdUtils.getOfdSignOfXY(zipFile, page, x, y);
			// A null map means no signature sits at that point; the reply is status false with
			// "the seal has been deleted, please refresh the page and reload the document".
			if (map != null) {
				String signedValuePath = (String) map.get("signedValuePath");
				JSONObject sealObj = parseSeal(signedValuePath, zipFile, params);

				sealObj.put("idx", map.get("idx"));
				retObj.put("status", true);
				retObj.put("seal", sealObj);
			} else {
				retObj.put("status", false);
				retObj.put("message", "印章已被删除，请刷新页面重新加载文档！");
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		// The company name is added on both the found and the not-found replies.
		retObj.put("companyName", License.getCompanyName());
		response.getWriter().write(retObj.toJSONString());
	}


	private JSONObject parseSeal(String signedValuePath, ZipFile zipFile,
			JSONObject params) throws ZipException, IOException, DocumentException {
		JSONObject sealObj = new JSONObject();
        // signPath is the directory of the signed value, e.g. "Doc_0/Signs/Sign_0/SignedValue.dat"
        // gives "Doc_0/Signs/Sign_0". A path with no "/" makes lastIndexOf return -1 and substring
        // throws.
        String signPath = signedValuePath.substring(0,signedValuePath.lastIndexOf("/"));
        sealObj.put("signPath",signPath);
        sealObj.put("stampType","0");
		try {
			FileHeader fileHeader = zipFile.getFileHeader(signedValuePath);
			ZipInputStream inputStream = zipFile.getInputStream(fileHeader);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The entry is copied in 8 KB blocks, and the stream is closed in finally even if a
			// read fails.
			try {
				int len = -1;
				byte[] buff = new byte[8192];
				while ((len = inputStream.read(buff)) != -1) {
					out.write(buff, 0, len);
				}
			} finally {
				if (null != inputStream)
					inputStream.close();
			}
			byte[] sesSignature = out.toByteArray();
			
			// Fields are reached by position: element 0 is the to-sign part, its element 1 the
			// seal, the seal's element 0 the seal info, and that element's 0 the header.
			ASN1Sequence sequence = DERSequence.getInstance(sesSignature);
			ASN1Sequence toSign = (ASN1Sequence) sequence.getObjectAt(0);
			ASN1Sequence eseal = (ASN1Sequence) toSign.getObjectAt(1);
			ASN1Sequence esealInfo = (ASN1Sequence) eseal.getObjectAt(0);
			ASN1Sequence header = (ASN1Sequence) esealInfo.getObjectAt(0);
			
			String sealID = ((ASN1String) esealInfo.getObjectAt(1)).toString();
			sealObj.put("sealID", sealID);
			
			//签名类型
			DERInteger signType = (DERInteger) header.getObjectAt(1);
			// This header integer selects between the two field layouts used below.
			int version = signType.getValue().intValue();
			sealObj.put("signType", version);
			
			String sealVid = ((ASN1String) header.getObjectAt(2)).getString();
			sealObj.put("sealVid", sealVid);

			ASN1Sequence property = (ASN1Sequence) esealInfo.getObjectAt(2);
			
			//印章类型
			BigInteger type = ((ASN1Integer) property.getObjectAt(0)).getValue();
			sealObj.put("type", type.toString());
			
			//印章名称
			String sealName = ((ASN1String) property.getObjectAt(1)).getString();
			sealObj.put("sealName",sealName);

			Date date = null;
			// Version 4 keeps validity at property positions 5 and 6 as GeneralizedTime with date
			// and time. Other versions keep it at 4 and 5 as UTCTime, formatted as date only.
			if(version == 4){
				//有效期起始时间
				date = ((ASN1GeneralizedTime) property.getObjectAt(5)).getDate();
				sealObj.put("validStart", KGDateUtils.dateTime(date));
				//有效期结束时间
				date = ((ASN1GeneralizedTime) property.getObjectAt(6)).getDate();
				sealObj.put("validEnd", KGDateUtils.dateTime(date));
			}else {
				//有效期起始时间
				date = ((ASN1UTCTime) property.getObjectAt(4)).getAdjustedDate();
				String validStart = KGDateUtils.date(date);
				sealObj.put("validStart",validStart );
				//有效期结束时间
				date = ((ASN1UTCTime) property.getObjectAt(5)).getAdjustedDate();
				String validEnd = KGDateUtils.date(date);
				sealObj.put("validEnd",validEnd);
			}

			// These encoded to-sign bytes are what the SM2 check in verifySign runs over.
			byte[] toSignData = toSign.getEncoded();
			byte[] signData = null;
			date = null;
			byte[] certData = null;
			if(version == 4){
				// 验证印章状态有效性
    			if(Contants.CHECK_SEAL_STATS){
    				PVHttpUtil pvHttpUtil = new PVHttpUtil();
    				KGBase64 base64 = new KGBase64();
    				Map<String, Object> map = pvHttpUtil.checkSealStats(Contants.URL, base64.encode(sequence.getEncoded()));
    				if(!"0".equals(map.get("code"))){
    					throw new RuntimeException("验证印章状态有效性失败："+map.get("message"));
    				}
    			}

			    // Version 4 layout: the signature value is at outer position 3, the signing time
			    // is a GeneralizedTime at to-sign position 2, and the certificate is at outer
			    // position 1.
			    signData = ((DERBitString) sequence.getObjectAt(3)).getBytes();
			    try {
			        date = ((ASN1GeneralizedTime) toSign.getObjectAt(2)).getDate();
			    } catch (ParseException e) {
			        throw new RuntimeException(e);
			    }
				certData = ((DEROctetString) sequence.getObjectAt(1)).getOctets();

			}else{
                // Other versions: the signature value is at outer position 1, the signing time is
                // the text of a bit string at to-sign position 2, and the certificate is at
                // to-sign position 5.
                signData = ((DERBitString) sequence.getObjectAt(1)).getBytes();
                String signString = new String(((DERBitString) toSign.getObjectAt(2)).getBytes());
                // 按时间串长度区分四位年份与两位年份格式
                if (signString.length() == 15) {
                    // A 15-character string is read with yyyyMMddHHmmss; any other length is read
                    // with yyMMddHHmmss.
                    date = KGDateUtils.parseUTC2Date(signString, "yyyyMMddHHmmss");
                } else {
                    date = KGDateUtils.parseUTC2Date(signString, "yyMMddHHmmss");
                }
                certData = ((DEROctetString) toSign.getObjectAt(5)).getOctets();
			}

			//印章唯一标识
			String stampId = StampUtils.getStampID(date, sesSignature);
			sealObj.put("stampID", stampId);
			
			// This formatted string is what cerValid later parses back with the pattern yyyy-MM-dd
			// HH:mm:ss.
			String signDate = KGDateUtils.dateTime(date);
	        sealObj.put("signDate", signDate);
            
			ASN1Sequence certSeq = ASN1Sequence.getInstance(certData);
			X509CertificateStructure cert = X509CertificateStructure.getInstance(certSeq);
            // userName is taken from the issuer DN, from after the first "=" up to the first ",".
            // For example, "CN=Alpha,O=Beta" gives "Alpha". With no comma it runs to the end, and
            // if CN is not first, the first attribute's value is returned.
            String sUserName = cert.getIssuer().toString();
            int idx = sUserName.indexOf(",");
            if(idx==-1){
                idx = sUserName.length();
            }
			String userName = sUserName.substring(sUserName.indexOf("=")+1,idx);

            sealObj.put("userName", userName);
			// Signature values of any length other than 64 bytes are converted with
			// sigDataAns1To64bit before the SM2 check.
			if (signData.length != 64) {
				signData = OfdUtils.sigDataAns1To64bit(signData);
			}
			boolean effectiveness = verifySign(signPath, zipFile,toSignData,signData,cert,signDate);
			sealObj.put("effectiveness", effectiveness);

			// The certificate details also carry the verification result under sigEffectiveness.
			JSONObject cer = parseCert(certData);
			cer.put("sigEffectiveness", effectiveness);

            sealObj.put("cert", cer);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		return sealObj;
	}


    /**
     * Returns false at the first failed check, in the order signature, certificate validity, file
     * digests, and true only if every check passes. A public key bit string shorter than 65 bytes
     * makes the arraycopy throw; otherwise its first byte is dropped and the next 64 are used as
     * the key.
     */
    public boolean verifySign(String signPath, ZipFile zipFile, byte[] toSignData,
                              byte[] signData,X509CertificateStructure certificateStructure
                                , String signDate) throws ZipException, DocumentException, IOException {
        //1、验证签名值,2、验证证书有效期;3、验证文件摘要

        byte[] byPuk = certificateStructure.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        //去掉第一个字节
        byte[] pk = new byte[64];
        System.arraycopy(byPuk,1,pk,0,64);

        SM2 sm2 = new SM2(true);
        boolean result = sm2.Verify(toSignData, signData, pk);
        if (!result) {
            return false;
        }
        if(!cerValid(signDate, certificateStructure)){
            return false;
        }

        Document signatureDocument = KGOfdUtils.getDocument(zipFile,signPath+"/Signature.xml");
        // The zip entry name of Signature.xml is the base against which relative FileRef values
        // are resolved.
        String signaturePath = zipFile.getFileHeader(signPath+"/Signature.xml").getFileName();
 
        Element referencesEle = (Element) signatureDocument.selectSingleNode("/ofd:Signature/ofd:SignedInfo/ofd:References");
        String checkMethod = referencesEle.attributeValue("CheckMethod");
 
        // A References element with no Reference children skips the loop and yields true without
        // any digest check.
        List<Node> referenceNodes = signatureDocument.selectNodes("/ofd:Signature/ofd:SignedInfo/ofd:References/ofd:Reference");
        FileHeader fileHeader = null;
        ZipInputStream zis = null;
        for (int j = 0; j < referenceNodes.size(); j++) {
            Element referenceEle = (Element) referenceNodes.get(j);
            String fileRef = referenceEle.attributeValue("FileRef");
            // "OFD.xml" is looked up as written; every other FileRef is resolved against the
            // Signature.xml location.
            if (!fileRef.equals("OFD.xml")) {
                fileRef = KGCommonUtils.converPath(fileRef, signaturePath);
            }
             
            // The CheckMethod is read once from References; only the SM3 identifier is accepted,
            // and any other method makes the whole check false.
            if ("1.2.156.10197.1.401".equals(checkMethod)) {
                KGBase64 base64 = new KGBase64();
                fileHeader = zipFile.getFileHeader(fileRef);
                zis = zipFile.getInputStream(fileHeader);
                // The SM3 digest of the referenced entry is Base64-encoded and compared with the
                // trimmed CheckValue text.
                byte[] digestData = KGSM3Digest.getSm3Digest(zis);
                String code = base64.encode(digestData);
                String checkValue = referenceEle.element("CheckValue").getTextTrim();
                if (!code.equals(checkValue)) {
                    return false;
                }
            } else {
                //非SM3摘要方法，文件摘要无法验证
                return false;
            }
        }
        
        return true;
    }


    /**
     * Parses DER certificate bytes into JSON holding the version, hex serial number, subject and
     * issuer CN, signature algorithm identifier and the formatted validity bounds.
     */
    private JSONObject parseCert(byte[] in) throws IOException, ParseException {
		JSONObject object = new JSONObject();
		ASN1InputStream aIn = new ASN1InputStream(in);
		ASN1Sequence seq = (ASN1Sequence) aIn.readObject();
		aIn.close();
		Certificate certificate = Certificate.getInstance(seq);
		//版本
		object.put("version", certificate.getVersionNumber());
		//证书序列号
		byte[] serialNumber = Hex.encode(certificate.getSerialNumber().getValue().toByteArray());
		object.put("serialNumber", new String(serialNumber));
		//证书主题
		String subjectDN = getCN(certificate.getSubject().toString());
		//发行者
		String issuerDN = getCN(certificate.getIssuer().toString());
		object.put("subjectDN", subjectDN);
		object.put("issuerDN", issuerDN);
		//签名算法
		object.put("sigAlg", certificate.getSignatureAlgorithm().getAlgorithm().getId());
		Date startDate = certificate.getStartDate().getDate();
		Date endDate = certificate.getEndDate().getDate();
		object.put("notBefore", KGDateUtils.dateTime(startDate));
		object.put("notAfter", KGDateUtils.dateTime(endDate));
		return object;
	}

	//返回DN项中，只取CN值
	private String getCN(String str) {
		// Searching runs on an upper-cased copy while the substring comes from the original, so
		// the value keeps its case. A comma ends the value before a plus is considered, so
		// "CN=A+X=1,O=B" gives "A+X=1".
		String upper = str.toUpperCase();
		int index = upper.indexOf("CN=");
		int spIndex = upper.indexOf(",", index);
		if (spIndex == -1) {
			spIndex = upper.indexOf("+", index);
		}
		if (spIndex != -1) {
			return str.substring(index + 3, spIndex);
		}
		return str.substring(index + 3);
	}
    public boolean cerValid(String signDate, X509CertificateStructure certificateStructure) {
        boolean ret = false;
        Date startDate = certificateStructure.getStartDate().getDate();
        Date endDate = certificateStructure.getEndDate().getDate();
        Date date = KGDateUtils.parse2Date(signDate, "yyyy-MM-dd HH:mm:ss");
        // Both comparisons are strict, so a signing time exactly equal to either bound counts as
        // invalid.
        if (startDate.before(date) && endDate.after(date)) {
            ret = true;
        }
        return ret;
    }
}
