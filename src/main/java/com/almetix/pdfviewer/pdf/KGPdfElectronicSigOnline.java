/*
 * Attaches a server-made signature and certificate to a seal annotation as two indirect PDF
 * streams under the keys certSignMsg and certContext. The first execute signs the GBK bytes of the
 * hash through the signer given to setDigitalSignature, which must be called first, and keeps the
 * stream references. Later calls on the same instance reuse those references, so every annotation
 * it stamps shares one signature.
 */
package com.almetix.pdfviewer.pdf;

import com.KGitextpdf.text.pdf.PdfAnnotation;
import com.KGitextpdf.text.pdf.PdfIndirectObject;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfStream;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicExecute;
import com.almetix.pdf.signinter.DigitalSignatureByServer;

public class KGPdfElectronicSigOnline extends KGPdfElectronicExecute {
	private PdfIndirectReference				refCertSignMsg;
	private PdfIndirectReference				refCertContext;
	private DigitalSignatureByServer		digitalSignature;

	@Override
	public void execute(PdfStamper pdfStamper, PdfAnnotation annotation, int pagen, String hash) {
		try {
			// Once both references exist, the annotation only gets links to the existing streams
			// and no new signing happens.
			if (refCertSignMsg != null && refCertContext != null) {
				annotation.put(new PdfName("certContext"), refCertContext);
				annotation.put(new PdfName("certSignMsg"), refCertSignMsg);
				pdfStamper.markUsed(annotation);
				return;
			}

			byte[] hashData = hash.getBytes("GBK");

			byte[] digest = digitalSignature.sign(hashData);
			// Only the first certificate of the returned chain is embedded.
			byte[] certBytes = digitalSignature.getCertificate()[0].getEncoded();
			KGBase64 base64 = new KGBase64();
			String certContext = "-----BEGIN CERTIFICATE-----\n" + base64.encode(certBytes)
					+ "\n-----END CERTIFICATE-----\n";

			String certSignMsg = base64.encode(digest);
			if (certSignMsg != null) {
				byte[] streambyte = certSignMsg.getBytes("UTF-16LE");
				PdfStream certSignMsgStream = new PdfStream(streambyte);
				PdfIndirectObject refObj = pdfStamper.getWriter().addToBody(certSignMsgStream);
				refCertSignMsg = refObj.getIndirectReference();
				annotation.put(new PdfName("certSignMsg"), refCertSignMsg);
			}

			if (certContext != null) {
				// The buffer is twice the text length, so the stream holds the UTF-16LE text
				// followed by an equal run of zero bytes: 130 text bytes give a 260-byte stream.
				byte[] contextBytes = new byte[certContext.getBytes("UTF-16LE").length * 2];
				System.arraycopy(certContext.getBytes("UTF-16LE"), 0, contextBytes, 0,
						certContext.getBytes("UTF-16LE").length);
				PdfStream certContextStream = new PdfStream(contextBytes);
				PdfIndirectObject contextObj = pdfStamper.getWriter().addToBody(certContextStream);
				refCertContext = contextObj.getIndirectReference();
				annotation.put(new PdfName("certContext"), refCertContext);
			}
			pdfStamper.markUsed(annotation);
		}catch(KGServerInterfaceErrorException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public DigitalSignatureByServer getDigitalSignature() {
		return digitalSignature;
	}

	public void setDigitalSignature(DigitalSignatureByServer digitalSignature) {
		this.digitalSignature = digitalSignature;
	}

}
