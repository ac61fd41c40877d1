/*
 * Creates the signature verifier and the third-party signer from class names held in Contants. An
 * empty or null verifier name falls back to VerifyDigitalSignatureImpl, while an unconfigured
 * third-party signer is an error. Both go through one reflective helper.
 */
package com.almetix.pdfviewer.pdf.electronicseal;

import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.pdf.electronicseal.impl.VerifyDigitalSignatureImpl;

public class ElectronicSealFactory {

    /**
     * A null or zero-length VERIFY_DIGITAL_SIGNATURE selects the built-in implementation. Any
     * other value must name a class that implements VerifyDigitalSignature, or the cast fails.
     */
    public static VerifyDigitalSignature getVerifyDigitalSignature() {
        if (Contants.VERIFY_DIGITAL_SIGNATURE == null || Contants.VERIFY_DIGITAL_SIGNATURE.length() == 0) {
            return new VerifyDigitalSignatureImpl();
        }
        return (VerifyDigitalSignature) newInstance(Contants.VERIFY_DIGITAL_SIGNATURE);
    }

    /**
     * There is no default here. A missing setting throws IllegalArgumentException with a message
     * naming the thridPartySig setting.
     */
    public static ThridPartySig getThridPartySig() {
        if (Contants.THRID_PARTY_SIG == null || Contants.THRID_PARTY_SIG.length() == 0) {
            throw new IllegalArgumentException("未配置第三方签章实现类thridPartySig");
        }
        return (ThridPartySig) newInstance(Contants.THRID_PARTY_SIG);
    }

    /**
     * The class is loaded through Contants.initClass and needs a public no-argument constructor.
     * Any failure is wrapped in a RuntimeException.
     */
    private static Object newInstance(String className) {
        try {
            return Contants.initClass(className).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
