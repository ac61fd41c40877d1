package com.almetix.pdf;

import com.almetix.pdf.executes.KGPdfExecute;

/**
 * Stand-in for the maker's second step of an e-seal signed by the client's key.
 */
public class ElectronicSignatureByKey {
    public void setKeepData(String sigKeepData) {
        throw new UnsupportedOperationException();
    }

    public void setSig(String certSignMsg, String cert) {
        throw new UnsupportedOperationException();
    }

    public KGPdfExecute getRewriteSig() {
        throw new UnsupportedOperationException();
    }
}
