/*
 * Abstract signer: signs a message, returns its certificate bytes, and reports a type that
 * defaults to null.
 */
package com.almetix.pdfviewer.pdf.electronicseal;

import java.security.GeneralSecurityException;

public abstract class PdfElectronicSig {
    public abstract byte[] sign(byte[] message) throws GeneralSecurityException;

    public abstract byte[] getCertificate();

    public String esType() { return null; }
}
