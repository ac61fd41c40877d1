/*
 * Creates a document resource from the class configured under Contants.FILE_CLASSNAME.
 */
package com.almetix.pdfviewer;

public class PdfFileResourceManager {

    public static PdfFileResource getPdfFileResource() {
        Class<?> clazz = Contants.initClass(Contants.FILE_CLASSNAME);
        if (clazz == null) {
            throw new IllegalArgumentException("未配置文档资源类fileClassName");
        }
        try {
            // Each call builds a new instance through the no-argument constructor, so instances
            // are never shared between requests. Construction failures are rethrown unchecked.
            return (PdfFileResource) clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
