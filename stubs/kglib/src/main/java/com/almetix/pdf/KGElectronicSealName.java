package com.almetix.pdf;

import com.KGitextpdf.text.pdf.PdfName;

/**
 * Stand-in for the maker's names of e-seal keys in a PDF.
 */
public class KGElectronicSealName {
    public static final PdfName SEAL = new PdfName("KGElectronicSeal");
    public static final PdfName PROVERSION = new PdfName("ProVersion");
    public static final PdfName SUBVERSION = new PdfName("SubVersion");
    public static final PdfName NEWHASH = new PdfName("NewHash");
    public static final PdfName KGFLAGS = new PdfName("KGFlags");
    public static final PdfName SEALNUM = new PdfName("SEALNUM");
    public static final PdfName CHILDLIST = new PdfName("CHILDLIST");
    public static final PdfName STRADDLE = new PdfName("STRADDLE");
}
