/*
 * Abstract factory that builds a PdfElectronicSig from two JSON objects plus the current servlet
 * request and response; subclasses decide how.
 */
package com.almetix.pdfviewer.pdf.electronicseal;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ThridPartySig {

    public abstract PdfElectronicSig getPdfElectronicSig(JSONObject jsonObject, JSONObject sealInfo, HttpServletRequest request, HttpServletResponse response);
}
