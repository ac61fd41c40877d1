package com.kgofd.ofd.utils;

import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * Stand-in for the maker's OFD package helpers.
 */
public class KGOfdUtils {
    public static Document getDocument(ZipFile zipFile, String entryName) throws ZipException, IOException, DocumentException {
        throw new UnsupportedOperationException();
    }

    /** Width and height of a page in mm. */
    public static float[] getPageSize(ZipFile zipFile, int page) throws ZipException, IOException, DocumentException {
        throw new UnsupportedOperationException();
    }
}
