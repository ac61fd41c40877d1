/*
 * Reads a licence file, decodes it with KGBase64 using the class's own alphabet, parses the result
 * as XML and keeps the company name and expiry text in static fields. Each public getter first
 * calls license(), which reloads only on first use or when the file's modification time on disk
 * has changed. This lets the cached values follow a replaced file without a restart.
 * setLicenseFilePath chooses the file; otherwise the location of the classpath resource is
 * remembered as the path.
 */
package com.almetix.pdfviewer;

import com.almetix.encrypt.KGBase64;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

public class License {
    private static License license = new License();
    private static final String BASE64TABLE = "=ABCDEFGHIJKLabcdefghijklmnopqrstuvwxyzMNOPQRSTUVWXYZ0123456789+/";
    private static final String LIC = "/iSignature_Cloud_API.lic";
    private static String filePath = null;
    /**
     * -1 means nothing has been loaded yet and forces a read; otherwise it holds the timestamp
     * recorded at the last read.
     */
    private static long lastModified = -1;
    private static String companyName;
    private static String issue_date = null;

    public static String getCompanyName() {
        license();
        return companyName;
    }

    public static String getIssueDate() {
        license();
        return issue_date;
    }

    public static void license() {
        if (license.isReplaced()) {
            readLic(license.getLicenseFromLic());
        }
    }

    /**
     * After the first load, this reloads only if a known path exists on disk with a different
     * timestamp. When the licence sits inside a jar, the decoded URL path is not a file, so it is
     * read once and never reloaded.
     */
    private boolean isReplaced() {
        if (lastModified == -1) {
            return true;
        }
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                long newLastModified = file.lastModified();
                return newLastModified != lastModified;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A document without /almetix/iCloudRead gets the demo company text and leaves issue_date
     * untouched. Otherwise both values come from items under /almetix/iSignature_PDF_API, and the
     * issue date is the item named expiredDateTime.
     */
    private static void readLic(String content) {
        if (content == null) {
            companyName = "示例公司演示专用，请购买正式版！";
            return;
        }
        try {
            Document document = DocumentHelper.parseText(content);
            Node iCloudRead = document.selectSingleNode("/almetix/iCloudRead");
            if (iCloudRead == null) {
                companyName = "示例公司演示专用，请购买正式版！";
            } else {
                companyName = document.selectSingleNode("/almetix/iSignature_PDF_API/item[@name='company']").getText();
                issue_date = document.selectSingleNode("/almetix/iSignature_PDF_API/item[@name='expiredDateTime']").getText();
            }
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    private String getLicenseFromLic() {
        InputStream in = null;
        String license = null;
        try {
            File file = null;
            if (filePath != null) {
                file = new File(filePath);
            } else {
                URL url = License.class.getResource(LIC);
                if (url != null) {
                    filePath = URLDecoder.decode(url.getPath(), "UTF-8");
                    file = new File(filePath);
                }
            }
            if (file != null && file.exists()) {
                lastModified = file.lastModified();
                in = new FileInputStream(file);
            } else {
                // For a stream taken from the classpath, this timestamp only marks the licence as
                // loaded.
                lastModified = System.currentTimeMillis();
                in = License.class.getResourceAsStream(LIC);
            }
            if (in == null) {
                // Reset so that the next getter call tries again instead of treating the missing
                // licence as loaded.
                lastModified = -1;
                throw new IllegalArgumentException("请按要求放置授权文件iSignature_Cloud_API.lic");
            }
            in = new BufferedInputStream(in);
            byte[] buff = new byte[in.available()];
            in.read(buff);

            KGBase64 base64 = new KGBase64();
            base64.setBase64Table(BASE64TABLE);
            license = new String(base64.decode(new String(buff)), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            close(in);
        }
        return license;
    }

    /**
     * Takes effect on the next getter call if nothing was loaded yet or the new file's timestamp
     * differs from the stored one.
     */
    public static void setLicenseFilePath(String licenseFilePath) {
        filePath = licenseFilePath;
    }

    private static void close(Closeable able) {
        try {
            if (able != null) {
                able.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }
}
