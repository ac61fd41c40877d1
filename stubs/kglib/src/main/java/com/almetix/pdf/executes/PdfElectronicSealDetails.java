package com.almetix.pdf.executes;

import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.almetix.pdf.utils.HashPDFDoc10;
import com.almetix.pdf.utils.KGPdfUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the maker's execute that lists a document's e-seals (a straddle seal once, by its parent)
 * with the NewHash computed now, whether it differs from the one stamped, and the certificate signature.
 */
public class PdfElectronicSealDetails extends KGPdfExecute {
    private final List<Signinfo> seals = new ArrayList<Signinfo>();

    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper) throws Exception {
        Set<Integer> seen = new HashSet<Integer>();
        for (int page = 1; page <= pdfReader.getNumberOfPages(); page++) {
            PdfArray annots = pdfReader.getPageN(page).getAsArray(PdfName.ANNOTS);
            for (int i = 0; annots != null && i < annots.size(); i++) {
                PdfDictionary seal = annots.getAsDict(i);
                if (!KGElectronicSealName.SEAL.equals(seal.getAsName(PdfName.SUBTYPE))) {
                    continue;
                }
                if (seal.get(PdfName.PARENT) != null) {
                    seal = seal.getAsDict(PdfName.PARENT);
                }
                if (seen.add(seal.getIndRef().getNumber())) {
                    PdfDictionary info = seal.getAsDict(PdfName.INFO);
                    KGMessageDigest messageDigest = new KGDefaultMessageDigest();
                    LinkedHashMap<Integer, PdfIndirectReference> refs = new LinkedHashMap<Integer, PdfIndirectReference>();
                    String hash = HashPDFDoc10.getHash(pdfReader, messageDigest, false, refs);
                    Signinfo signinfo = new Signinfo();
                    signinfo.newHash = info.get(KGElectronicSealName.KGFLAGS) == null ? KGPdfUtils.calc10NewHash(seal, hash, messageDigest)
                            : KGPdfUtils.calc10NewHash(pdfReader, seal, hash, messageDigest, true, refs);
                    signinfo.tamper = !signinfo.newHash.equals(info.getAsString(KGElectronicSealName.NEWHASH).toString());
                    PRStream sig = (PRStream) seal.getAsStream(new PdfName("certSignMsg"));
                    if (sig != null) {
                        signinfo.signData = new String(PdfReader.getStreamBytes(sig), "UTF-16LE").getBytes("UTF-8");
                    }
                    seals.add(signinfo);
                }
            }
        }
    }

    public List<Signinfo> getSeals() {
        return seals;
    }

    public static class Signinfo {
        private String newHash;
        private boolean tamper;
        private byte[] signData;

        public String getNewHash() {
            return newHash;
        }

        public boolean isTamper() {
            return tamper;
        }

        public byte[] getSignData() {
            return signData;
        }
    }
}
