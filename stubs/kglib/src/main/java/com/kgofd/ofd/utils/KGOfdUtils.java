package com.kgofd.ofd.utils;

import com.kgofd.commons.KGCommonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Stand-in for the maker's OFD package helpers (com.kgofd.ofd.utils.KGOfdUtils): the XML entries of an
 * OFD zip (GB/T 33190) read with dom4j, the OFD namespace bound to the prefix ofd for XPath.
 */
public class KGOfdUtils {
    public static final String NS = "http://www.ofdspec.org/2016";

    public static Document getDocument(ZipFile zipFile, String entryName) throws ZipException, IOException, DocumentException {
        DocumentFactory factory = new DocumentFactory();
        factory.setXPathNamespaceURIs(Collections.singletonMap("ofd", NS));
        InputStream in = zipFile.getInputStream(zipFile.getFileHeader(entryName));
        try {
            return new SAXReader(factory).read(in);
        } finally {
            in.close();
        }
    }

    /** Width and height of a page (1 = first) in mm: its Area, else the document's PageArea. */
    public static float[] getPageSize(ZipFile zipFile, int page) throws ZipException, IOException, DocumentException {
        String docPath = getDocRoot(zipFile);
        Document doc = getDocument(zipFile, docPath);
        Element pageEl = (Element) getPages(doc).get(page - 1);
        Node box = getDocument(zipFile, KGCommonUtils.converPath(pageEl.attributeValue("BaseLoc"), docPath))
                .selectSingleNode("/ofd:Page/ofd:Area/ofd:PhysicalBox");
        if (box == null) {
            box = doc.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PageArea/ofd:PhysicalBox");
        }
        String[] b = box.getText().trim().split("\\s+");
        return new float[] { Float.parseFloat(b[2]), Float.parseFloat(b[3]) };
    }

    /** Entry name of the document's Document.xml (OFD.xml DocRoot). */
    public static String getDocRoot(ZipFile zipFile) throws ZipException, IOException, DocumentException {
        return KGCommonUtils.converPath(getDocument(zipFile, "OFD.xml").selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:DocRoot").getText().trim(), "");
    }

    public static List<?> getPages(Document document) {
        return document.selectNodes("/ofd:Document/ofd:Pages/ofd:Page");
    }

    public static void write(ZipFile zipFile, String entryName, Document document) throws IOException, ZipException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLWriter writer = new XMLWriter(out, OutputFormat.createCompactFormat());
        writer.write(document);
        writer.close();
        put(zipFile, entryName, out.toByteArray());
    }

    /** Writes (or replaces) an entry of the package in place. */
    public static void put(ZipFile zipFile, String entryName, byte[] data) throws ZipException {
        if (zipFile.getFileHeader(entryName) != null) {
            zipFile.removeFile(entryName);
        }
        ZipParameters parameters = new ZipParameters();
        parameters.setSourceExternalStream(true);
        parameters.setFileNameInZip(entryName);
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        zipFile.addStream(new ByteArrayInputStream(data), parameters);
    }

    public static byte[] read(ZipFile zipFile, String entryName) throws ZipException, IOException {
        InputStream in = zipFile.getInputStream(zipFile.getFileHeader(entryName));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[8192];
        try {
            for (int len; (len = in.read(buff)) != -1;) {
                out.write(buff, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
