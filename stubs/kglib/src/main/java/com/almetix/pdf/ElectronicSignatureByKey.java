package com.almetix.pdf;

import com.KGitextpdf.text.pdf.PRIndirectReference;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.almetix.pdf.executes.KGPdfExecute;
import com.almetix.pdf.executes.PdfElectronicSeal;

/**
 * Stand-in for the maker's second step of an e-seal signed by the client's key: puts the key's signature
 * over NewHash (certSignMsg) and its certificate (certContext) into the seal that sigKeepData names
 * (PdfElectronicSeal.getSigKeepData: the seal's object number).
 */
public class ElectronicSignatureByKey {
    private String keepData;
    private String certSignMsg;
    private String cert;

    public void setKeepData(String sigKeepData) {
        this.keepData = sigKeepData;
    }

    public void setSig(String certSignMsg, String cert) {
        this.certSignMsg = certSignMsg;
        this.cert = cert;
    }

    public KGPdfExecute getRewriteSig() {
        return new KGPdfExecute() {
            @Override
            public void execute(PdfReader pdfReader, PdfStamper pdfStamper) throws Exception {
                PRIndirectReference ref = new PRIndirectReference(pdfReader, Integer.parseInt(keepData));
                PdfDictionary seal = (PdfDictionary) PdfReader.getPdfObject(ref);
                PdfElectronicSeal.putSig(pdfStamper.getWriter(), seal, certSignMsg, cert);
                pdfStamper.markUsed(ref);
            }
        };
    }
}
