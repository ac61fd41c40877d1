/*
 * Completes pending signatures in the pre-processed PDF by writing in signature values that the
 * client produced for each entry of the "data" array. Before that, the resource is initialised and
 * an error flag can end the request early by marking it failed. stampType chooses the path: "1"
 * rebuilds RSA PKCS#7 contents with a hex certificate, "2" builds SM2 seal signatures, and any
 * other value queues electronic-signature rewrites in a hummer that writes to a temp file, which
 * is then copied over the pre-processed file. Every path writes into the same pre-processed file
 * and, on normal completion, ends with success and a status of true.
 */
package com.almetix.pdfviewer.action;

import com.KGitextpdf.text.pdf.security.TSAClientBouncyCastle;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.DigitalSignatureByKey;
import com.almetix.pdf.DigitalSignatureByKeySM2;
import com.almetix.pdf.ElectronicSignatureByKey;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.customize.DisposeSigndataToClient;
import com.almetix.pdf.executes.signature.sm2.GMSesSignature;
import com.almetix.pdf.executes.signature.sm2.SesSignature;
import com.almetix.pdf.utils.Asn1Utils;
import com.almetix.pdf.utils.VerifyCertUtils;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;
import com.almetix.pdfviewer.utils.CertUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.util.encoders.Hex;

/**
 * 填充电子签名数据
 *
 */
public class ReWriteSigDataAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request,
                        HttpServletResponse response, String action, JSONObject params,
                        PdfFileResource pdfFileResource)
            throws IOException {
		String stampType=  params.getString("stampType");
		String documentId=  params.getString("documentId");
		if (pdfFileResource== null)
            pdfFileResource= PdfFileResourceManager.getPdfFileResource();
        pdfFileResource.init(request,response,action, documentId);
		String keySN = params.getString("keySN");
        pdfFileResource.getkeySN(keySN);
		String preFile = pdfFileResource.getPrePdfFile();
		
		/**
		 * 如果是取消签章的话，标记本次处理失败并直接返回
		 */
		Boolean error = params.getBoolean("error");
		// params.getBoolean can return null, so only an explicit true cancels; the reply still
		// carries status true, while the resource is marked failed.
		if (error !=null && error) {
            pdfFileResource.fail();
            JSONObject retObj = new JSONObject();
        	retObj.put("status", true);
            response.getWriter().println(retObj.toJSONString());
			return ;
		}

		// The data array and the cert string are shared by all three branches, but each branch
		// reads different keys from the entries.
		JSONArray arr = params.getJSONArray("data");
		String cert = params.getString("cert");
		if ("1".equals(stampType)){
			//RSA证书
			X509Certificate x509Certificate = null;
			try {
				// The cert parameter is hex text; any decode or parse failure aborts the request
				// before any entry is processed.
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				byte[] certBytes = Hex.decode(cert);
				x509Certificate = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certBytes));
			}catch (Exception e){
				throw new RuntimeException(e);
			}
			try{
				// Entries are handled in array order, each with its own DigitalSignatureByKey; the
				// first exception stops the loop and is rethrown wrapped.
				for (int i = 0; i < arr.size(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					String sigKeepData = obj.getString("sigKeepData");
					String sigData = obj.getString("sigData");
					DigitalSignatureByKey digitalSignatureByKey = new DigitalSignatureByKey();
					digitalSignatureByKey.setSigKeepData(sigKeepData);
					digitalSignatureByKey.setChain(new X509Certificate[]{x509Certificate});
					// A timestamp client is attached only when TSA_URL is configured and
					// non-empty, and a new one is created for each entry.
					if (Contants.TSA_URL != null && Contants.TSA_URL.length() != 0) {
						TSAClientBouncyCastle tsaClient = new TSAClientBouncyCastle(Contants.TSA_URL, Contants.TSA_USERNAME, Contants.TSA_PASSWORD);
						digitalSignatureByKey.setTsaClient(tsaClient);
					}
					// The client's sigData goes through reversalContents before it is hex-decoded
					// and set as the external signature.
					sigData = digitalSignatureByKey.reversalContents(sigData);
					digitalSignatureByKey.setExtSignature(Hex.decode(sigData));
					digitalSignatureByKey.rewriteContentsPKCS7(preFile, null);
				}
			}catch (Exception e){
				throw new RuntimeException(e.getMessage(),e);
			}
		} else if ("2".equals(stampType)){
			//国密证书
			KGBase64 base64 = new KGBase64();
			// 国密文件
			try{
				// In this branch the signature value is read from "sigedData", not from "sigData"
				// as in the RSA branch, and needSigMessage and cert are Base64-decoded.
				for (int i = 0; i < arr.size(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					String needSigMessage = obj.getString("needSigMessage");
					String sigKeepData = obj.getString("sigKeepData");
					String sigData = obj.getString("sigedData");
					DigitalSignatureByKeySM2 digitalSignatureByKeySM2 =  new DigitalSignatureByKeySM2();
					digitalSignatureByKeySM2.setSigKeepData(sigKeepData);
					byte[] encodedSig = null;
					// The version is queried after setSigKeepData; version 2 builds a
					// GMSesSignature from the to-be-signed sequence and the signature value, with
					// no certificate check.
					if (digitalSignatureByKeySM2.getSealVersion() == 2) {
						ASN1Sequence asn1Sequence = ASN1Sequence.getInstance(base64.decode(needSigMessage));
						GMSesSignature gmSesSignature = GMSesSignature.getGMSesSignature(asn1Sequence, base64.decode(sigData));
						encodedSig = gmSesSignature.getEncoded();

					} else {
						// 将需签名数据转换为ASN1Sequence
						ASN1Sequence asn1Sequence = ASN1Sequence.getInstance(base64.decode(needSigMessage));
						byte[] certBytes = base64.decode(cert);
						// The element at index 1 of the decoded sequence is taken as the
						// to-be-signed part; its seal info is checked against a one-certificate
						// chain before the SesSignature is built.
						ASN1Sequence tbsSign = (ASN1Sequence)asn1Sequence.getObjectAt(1);
						byte[] data = tbsSign.getEncoded();
						SealGM sealGM = SealUtil.getSealInfo(data);
						Certificate certificate = CertUtils.convertCertToCertificate(certBytes);
						Certificate[] chain = new Certificate[1];
						chain[0] = certificate;
						VerifyCertUtils.verifySignCert(sealGM, chain);
						SesSignature gmSesSignature = SesSignature.getSesSignature(asn1Sequence, certBytes, base64.decode(sigData), null);
						encodedSig = gmSesSignature.getEncoded();
					}
					// The encoded signature is written as the bytes of its hex text, not as raw
					// DER.
					digitalSignatureByKeySM2.write(preFile, Hex.toHexString(encodedSig).getBytes());
				}
			}catch (Exception e){
				// Every failure in this branch marks the resource failed; an SM2 verification
				// error is answered as status false with its message instead of being thrown.
				pdfFileResource.fail();
                if (e instanceof KGErrorSm2VerifyException){
                	JSONObject retObj = new JSONObject();
                	retObj.put("status",false);
                	retObj.put("message",e.getMessage());
					response.getWriter().write(retObj.toJSONString());
					return;
				}
				throw new RuntimeException(e.getMessage(), e);
			}
		} else {
			KGPdfHummer hummer= null;
			FileOutputStream fileOutputStream=null;
			// A random UUID under USER_TMP gives each request its own temp file.
			String tmp = Contants.USER_TMP + File.separator + UUID.randomUUID().toString();
			boolean written = false;
			try {

				byte[] password=null;
				String pwd =  params.getString("pdfPwd");
				// An absent or empty pdfPwd leaves the password null, so the PDF is opened without
				// one.
				if (pwd!=null && pwd.length()>0) {
					password = pwd.getBytes("UTF-8");
				}

				fileOutputStream= new FileOutputStream(tmp);
				// The hummer reads preFile and writes to the temp file; preFile is replaced only
				// after the copy in the finally block.
				hummer=KGPdfHummer.createInstance(preFile, password, true, fileOutputStream,  true);
				for (int i = 0; i < arr.size(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					String sigKeepData = obj.getString("sigKeepData");
					String certSignMsg = obj.getString("certSignMsg");

					//外部签章
                    if(params.getBooleanValue("externalSign")){
						// 因外部也数据是bease64 需要解码后再拼接数据
						KGBase64 base64 = new KGBase64();
						byte[] signedDecode = base64.decode(certSignMsg);
						// A 64-byte decoded value is converted to ASN.1 by Asn1Utils before it is
						// spliced with the certificate; decoded values of any other length are
						// used as they are.
						if (signedDecode.length == 64) {
							signedDecode = Asn1Utils.sigData64bit2Ans1(signedDecode);
						}
						byte[] outSignData = DisposeSigndataToClient.spellSignadata(cert, signedDecode);
						certSignMsg = new String(outSignData);
					}
					ElectronicSignatureByKey electronicSignatureByKey =  new ElectronicSignatureByKey();
					electronicSignatureByKey.setKeepData(sigKeepData);
					// 设置证书签名值
					electronicSignatureByKey.setSig(certSignMsg, cert);
					// Each entry only queues its rewrite task; all of them are applied together by
					// the single doExecute call below.
					hummer.addExecute(electronicSignatureByKey.getRewriteSig());
				}
				hummer.doExecute();
				// The flag is set only after doExecute returns, so the finally block copies only
				// complete output and deletes the temp file otherwise.
				written = true;
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(),e);
			}finally {
				// The output stream and the hummer are closed before the temp file is read back,
				// so the copy sees fully written content.
				PdfUtils.close(fileOutputStream);
				if (hummer!=null){
					hummer.close();
				}
				File file = new File(tmp);
				//未写完的临时文件不覆盖预处理文档
				if (!written) {
					file.delete();
				} else if (file.exists()) {
					InputStream in =null;
					OutputStream out =null;
                    // The copy streams are closed quietly, and the temp file is deleted even if
                    // the copy throws.
                    try {
						in = new FileInputStream(file);
						out = new FileOutputStream(preFile);
						IOUtils.copy(in, out);
					}finally {
						IOUtils.closeQuietly(in);
						IOUtils.closeQuietly(out);
						file.delete();
					}
				}
			}
		}
        // All three branches reach this point only when no exception escaped and no early return
        // was taken.
        pdfFileResource.success();
		JSONObject retObj = new JSONObject();
		retObj.put("status",true);
        response.getWriter().println(retObj.toJSONString());
	}
}
