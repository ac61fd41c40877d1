/*
 * Turns seal blobs read from a client key into the seal descriptions the viewer shows and later
 * sends back for stamping. Each base64 blob is decoded and parsed into a Seal, and its fields are
 * mapped into JSON. Sizes are converted from millimetres to points, and the original base64 is
 * kept so StampSealOfdAction can decode it again. No document is opened and the resource is not
 * initialised; it is only used to resolve the key serial.
 */
package com.almetix.pdfviewer.action.ofd;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.ofd.gm.Seal;
import com.almetix.pdfviewer.ofd.gm.SealUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 处理客户端Key中的国密（GM）、国标（GB）印章数据（OFD）
 */
public class HandleClientSealOfdAction implements PdfActionInter {

    /**
     * The method always answers with status true. A null "seals" array or an unparsable blob
     * throws instead of producing a reply.
     */
    public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
        JSONObject retObj = new JSONObject();
        if (pdfFileResource == null) {
            pdfFileResource = PdfFileResourceManager.getPdfFileResource();
        }

        String keySN = pdfFileResource.getkeySN(params.getString("keySN"));
        JSONArray clientSeals = params.getJSONArray("seals");
        String unitName = params.getString("unitName");
        KGBase64 base64 = new KGBase64();
        JSONArray seals = new JSONArray();

        // Each element is one seal from the key, encoded in base64, and yields exactly one output
        // object in the same order.
        for (int i = 0; i < clientSeals.size(); ++i) {
            String clientSeal = clientSeals.getString(i);
            Seal seal = SealUtil.getSeal(base64.decode(clientSeal));
            JSONObject sealObj = new JSONObject();
            sealObj.put("keySN", keySN);
            sealObj.put("unitName", unitName);
            sealObj.put("signName", seal.getSealName());
            // 2.8346457 is 72/25.4, the number of points in a millimetre. A 40 mm seal becomes
            // about 113.39 pt, which StampSealOfdAction divides back to 40 mm.
            sealObj.put("width", seal.getWidth() * 2.8346457F);
            sealObj.put("height", seal.getHeight() * 2.8346457F);
            String imgType = seal.getSealPicType();
            sealObj.put("imgExt", imgType);
            sealObj.put("signSN", "");
            // The seal's sign data is placed after ";base64," as-is, so it must already be base64
            // text for the data URL to render.
            sealObj.put("imgdata", "data:image/" + imgType + ";base64," + seal.getSignData());
            // This is the untouched client blob, which the stamping step decodes as the seal data
            // it signs with.
            sealObj.put("sealData", clientSeal);
            // StampSealOfdAction checks this tag against "GB" to choose between the GB and GM
            // signing paths.
            sealObj.put("sealtag", seal.getSealType());
            seals.add(sealObj);
        }

        retObj.put("status", true);
        retObj.put("seals", seals);
        response.getWriter().println(retObj.toJSONString());
    }
}
