/*
 * Reads X.509 certificate bytes two ways: as a JCA Certificate built through the KGBC provider, or
 * as a JSON summary of version, hex serial, subject and issuer common names, an algorithm label
 * and validity dates. The summary path parses the ASN.1 structure directly and uses getCN to cut
 * the CN out of each name.
 */
package com.almetix.pdfviewer.utils;

import com.KGitextpdf.text.pdf.security.DigestAlgorithms;
import com.alibaba.fastjson.JSONObject;
import com.almetix.commons.KGDateUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.util.encoders.Hex;

/**
 * 证书工具类
 */
public class CertUtils {

	/**
	 * 使用KGBC将证书字节转换为证书对象
	 * 
	 * @param cert 签名证书
	 * @return 证书对象
	 * @throws CertificateException
	 * @throws NoSuchProviderException
	 */
	public static Certificate convertCertToCertificate(byte[] cert) throws CertificateException, NoSuchProviderException {
		// Throws NoSuchProviderException unless a provider named KGBC is registered with the JCA.
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "KGBC");
		Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(cert));
		return certificate;
	}

	/**
	 * 解析证书，获取相关信息
	 * 
	 * @param cert
	 */
	public static  JSONObject parseCert(byte[] cert) throws IOException {
		ASN1Sequence seq = ASN1Sequence.getInstance(cert);
		org.kg.bouncycastle.asn1.x509.Certificate kgcert = org.kg.bouncycastle.asn1.x509.Certificate.getInstance(seq);
		
		JSONObject object=new JSONObject();
		object.put("version",kgcert.getVersionNumber ());
		
		
		// toByteArray keeps the two's-complement sign byte, so serial 255 gives bytes 00 FF and
		// the hex text 00ff.
		byte[] serial = Hex.encode(kgcert.getSerialNumber().getValue().toByteArray());
		object.put("serialNumber",new String(serial));
		//subject  
		String subjectDN = getCN(kgcert.getSubject().toString());
		String issuerDN = getCN(kgcert.getIssuer().toString());
		object.put("subjectDN",subjectDN);
		object.put("issuerDN", issuerDN);
		String oid = kgcert.getSignatureAlgorithm().getAlgorithm().toString();
		String digestAlg = DigestAlgorithms.getDigest(oid);
		// When the lookup gives back the OID itself, no digest name was found, so SM3 is assumed.
		if (digestAlg.equals(oid)) {
			digestAlg = "SM3";
		}
		String val = kgcert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().toString();
		String sigAlg = null;
		// Only these two key OIDs are accepted; any other key type aborts the parse.
		if ("1.2.840.113549.1.1.1".equals(val)) {
			sigAlg = "RSA";
		} else if ("1.2.840.10045.2.1".equals(val)) {
			sigAlg = "SM2";
		} else {
			throw new RuntimeException("目前不支持签名算法oid：" + val);
		}

		// For example, digest SHA256 and key RSA give SHA256withRSA.
		object.put("sigAlg",digestAlg + "with" + sigAlg);
		
		
		object.put("notBefore",KGDateUtils.dateTime(kgcert.getStartDate().getDate()));
		object.put("notAfter",KGDateUtils.dateTime(kgcert.getEndDate().getDate()));

		return object ;
	}
	

	public static String getCN(String str) {
		String upperStr = str.toUpperCase();
		// Indexes come from the upper-cased copy so that cn= also matches, while the value is cut
		// from the original to keep its case. The value ends at the first comma after CN=, else at
		// the first plus, else at the end; CN=Bob+SERIALNUMBER=1 gives Bob.
		int cnIndex = upperStr.indexOf("CN=");
		int pIndex = upperStr.indexOf(",", cnIndex);
		if (pIndex == -1) {
			pIndex = upperStr.indexOf("+", cnIndex);
		}

		String subjectStr;
		if (pIndex != -1) {
			subjectStr = str.substring(cnIndex + 3, pIndex);
		} else {
			subjectStr = str.substring(cnIndex + 3);
		}
		return subjectStr;
	}
}
