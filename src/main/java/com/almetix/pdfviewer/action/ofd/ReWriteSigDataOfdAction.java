/*
 * Records client-supplied signature values into an OFD document that was prepared for signing. The
 * shared file resource is set up from the document id and key serial. Then one of two things
 * happens: a client-reported error marks the resource failed, or, for stamp type "0", each entry
 * of the "data" array is passed to KGOfdHummer.doSignature against the prepared file and the
 * resource is marked succeeded. Both paths reply with a JSON status of true, and any other stamp
 * type raises an exception.
 */
package com.almetix.pdfviewer.action.ofd;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kgofd.ofd.KGOfdHummer;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.ofd.OfdUtils;
import com.almetix.pdfviewer.ofd.gb.SesSignature;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERSequence;

public class ReWriteSigDataOfdAction implements PdfActionInter {

	public void execute(HttpServletRequest request,
			HttpServletResponse response, String action, JSONObject params,
			PdfFileResource pdfFileResource) throws IOException {
		String stampType = params.getString("stampType");
		String documentId = params.getString("documentId");
		if (pdfFileResource == null) {
			pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		}
		// The resource is initialised before the key serial and the prepared file path are read
		// from it.
		pdfFileResource.init(request, response, action, documentId, "1");
		pdfFileResource.getkeySN(params.getString("keySN"));

		String preFile = pdfFileResource.getPrePdfFile();
		Boolean error = params.getBoolean("error");
		// A missing or false error flag goes on to signing; a true one marks the resource failed
		// and still replies with status true.
		if (error != null && error) {
			pdfFileResource.fail();
			JSONObject retObj = new JSONObject();
			retObj.put("status", true);
			response.getWriter().println(retObj.toJSONString());
			return;
		}

		JSONArray arr = params.getJSONArray("data");
		String cert = params.getString("cert");
		if ("0".equals(stampType)) {
			KGBase64 base64 = new KGBase64();
			try {
				for (int i = 0; i < arr.size(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					KGOfdHummer hummer = new KGOfdHummer();
					// Each entry's signData is Base64-decoded and converted with
					// OfdUtils.sigData64bit2Ans1 before either branch uses it.
					byte[] data = OfdUtils.sigData64bit2Ans1(base64.decode(obj.getString("signData")));
					try {
						// A "GM" seal hands doSignature the converted value as a Base64 string.
						// Any other seal type wraps it with the entry's toSignData sequence and
						// the request certificate into an SES signature and hands over its DER
						// bytes.
						if ("GM".equals(obj.getString("sealType"))) {
							String signData = base64.encode(data);
							hummer.doSignature(signData, obj.getString("signDirPath"), preFile);
						} else {
							byte[] tosignData = base64.decode(obj.getString("toSignData"));
							ASN1Sequence toSignD = DERSequence.getInstance(tosignData);
							DERSequence ses_signature = SesSignature.getSesSignature(toSignD, base64.decode(cert), data);
							hummer.doSignature(ses_signature.getEncoded(),obj.getString("signDirPath"), preFile);
						}
					} catch (Exception e) {
						// One failing entry stops the loop; earlier entries have already gone to
						// doSignature, and success is never reached.
						throw new RuntimeException(e.getMessage(), e);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
			pdfFileResource.success();
			JSONObject retObj = new JSONObject();
			retObj.put("status", true);
			response.getWriter().println(retObj.toJSONString());
		} else {
			// The message reads "OFD does not support this signing mode."
			throw new RuntimeException("OFD不支持这种签名方式。");
		}
	}

}
