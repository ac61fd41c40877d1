package com.kgofd.commons;

/**
 * Stand-in for the maker's OFD path helper.
 */
public class KGCommonUtils {
    /** The zip entry name of path, read relative to the folder of the entry base (absolute when it starts with /). */
    public static String converPath(String path, String base) {
        throw new UnsupportedOperationException();
    }
}
