/*
 * Reads a document's PDF and returns verification details for every electronic seal it contains.
 * The resource is initialised for the document, its stream is opened through a read-oriented
 * hummer, and a PdfElectronicSealDetails task collects the seal list. Each seal is mapped to a
 * JSON object in list order, and the array is returned with a status of true.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.PdfElectronicSealDetails;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取批量的签名验证信息
 */
public class VerifyAllSealAction implements PdfActionInter {

    @Override
    public void execute(HttpServletRequest request,
                        HttpServletResponse response, String action, JSONObject params,
                        PdfFileResource pdfFileResource)
            throws IOException {
        String documentId = params.getString("documentId");
        if (pdfFileResource== null)
            pdfFileResource=PdfFileResourceManager.getPdfFileResource();
        pdfFileResource.init(request,response,action, documentId);
        KGPdfHummer hummer=null;
        InputStream in=null;
        ByteArrayOutputStream byteArrayOutputStream=null;
        JSONObject retObj = new JSONObject();
        try {
            // 获取文件流
            String pdfFile = pdfFileResource.getPdfFile();
            in= pdfFileResource.getPdfFileStream();
            byteArrayOutputStream = new ByteArrayOutputStream();
            // The optional pdfPwd is passed straight through, and the hummer's output goes to an
            // in-memory buffer.
            hummer=PdfUtils.getPdfHummerOfdqzqRead(pdfFile, in, byteArrayOutputStream, params.getString("pdfPwd"));
            // 获取电子签章明细数据
            PdfElectronicSealDetails pdfElectronicSealDetails= new PdfElectronicSealDetails();
            hummer.addExecute(pdfElectronicSealDetails);
            hummer.doExecute();

            JSONArray jArray = new JSONArray();
            List<PdfElectronicSealDetails.Signinfo> signinfos = pdfElectronicSealDetails.getSeals();

            // The output array keeps the order of the seal list, with one object for each seal.
            for (PdfElectronicSealDetails.Signinfo signinfo : signinfos) {
                JSONObject sealObject = new JSONObject();
                sealObject.put("newHash",signinfo.getNewHash());
                // 是否被篡改 true :被篡改 false：文档可用
                sealObject.put("effectiveness",!signinfo.isTamper());
                // sigData is included only when signature bytes exist and is decoded as UTF-8
                // text.
                if (signinfo.getSignData()!=null)
                sealObject.put("sigData",new String(signinfo.getSignData(),"UTF-8"));
                jArray.add(sealObject);
            }
                  // 表示成功
			  retObj.put("status",true);
              retObj.put("signInfoArray", jArray);
		}  catch (Exception e) {
            // Any failure propagates wrapped in a RuntimeException, so nothing is written to the
            // response in that case.
            throw new RuntimeException(e.getMessage(),e);
        }finally {
            // The input, the buffer and the hummer are closed on both success and failure.
            PdfUtils.close(in);
            PdfUtils.close(byteArrayOutputStream);
            if(hummer!=null)
                hummer.close();
        }
        response.getWriter().write(retObj.toJSONString());
    }
}
