/*
 * Holds the fixed release version string and exposes it through one static getter.
 */
package com.almetix.pdfviewer;

public final class Version {

	private static final String VERSION  = "3.1.0.232";

    public static String getVersion() {
        return VERSION;
    }

}
