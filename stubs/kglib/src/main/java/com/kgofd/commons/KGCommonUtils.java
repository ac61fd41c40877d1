package com.kgofd.commons;

/**
 * Stand-in for the maker's OFD path helper (com.kgofd.commons.KGCommonUtils).
 */
public class KGCommonUtils {
    /** The zip entry name of path (a BaseLoc/FileRef), read relative to the folder of the entry base; absolute when it starts with /. */
    public static String converPath(String path, String base) {
        if (path.startsWith("/")) {
            return path.substring(1);
        }
        return base.substring(0, base.lastIndexOf('/') + 1) + path;
    }
}
