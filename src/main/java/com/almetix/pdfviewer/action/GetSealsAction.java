/*
 * Answers a request for the seals a key serial may stamp with, by writing a JSON object that holds
 * a status flag and either a seal array or a message. execute resolves the document resource and
 * the key serial, defaults sealType to PT, and refuses PT when docType is "1". It then picks a
 * source: the stamp system for GB seals or when CENTRALIZED_SEAL_ORIGIN is "1", or the signature
 * server when that setting is "0". Both sources turn each seal into a similar JSON entry with
 * name, size, image data URL, raw seal data and a sealtag.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.kgcore.SealInformation;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.pdf.utils.ConnectStampSystemUtil;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.MsgServerUtils;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.ofd.gm.Seal;
import com.almetix.pdfviewer.ofd.gm.SealUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetSealsAction implements PdfActionInter {
    public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
        // docType comes from the raw request parameters, not from params, and "1" is the only
        // value checked below.
        String docType = request.getParameter("docType");
        if (pdfFileResource == null) {
            pdfFileResource = PdfFileResourceManager.getPdfFileResource();
        }

        // The requested keySN goes through the resource, whose getkeySN decides which serial is
        // actually used.
        String keysn = pdfFileResource.getkeySN(params.getString("keySN"));
        String sealType = params.getString("sealType");
        JSONObject retObj = new JSONObject();
        // The default is written back into params because getSealsFromISignatureServer reads
        // sealType from params again to choose between the plain and GM seal queries.
        if (sealType == null || sealType.length() == 0) {
            sealType = "PT";
            params.put("sealType", sealType);
        }

        // A refused request gets a reply without the sigWithDifferentCert field.
        if ("PT".equals(sealType) && "1".equals(docType)) {
            retObj.put("status", false);
            retObj.put("message", "OFD文档不支持sealType为PT！");
            response.getWriter().write(retObj.toJSONString());
        } else {
            // Routing: sealType GB always goes to the stamp system, and origin "1" sends every
            // type there. Origin "0" with a non-GB type goes to the signature server. Any other
            // origin leaves retObj empty, so the reply holds only sigWithDifferentCert.
            if (!"GB".equals(sealType) && !"1".equals(Contants.CENTRALIZED_SEAL_ORIGIN)) {
                if ("0".equals(Contants.CENTRALIZED_SEAL_ORIGIN)) {
                    retObj = this.getSealsFromISignatureServer(keysn, params.getString("password"), params);
                }
            } else {
                List<String> esids = pdfFileResource.getGBEsids();
                retObj = this.getSealsFromStampSystem(esids);
            }

            // Added to every reply on this branch, failures included.
            retObj.put("sigWithDifferentCert", Contants.SIG_WITH_DIFFERENT_CERT);
            response.getWriter().write(retObj.toJSONString());
        }
    }

    /**
     * Builds one entry per esid. An exception for any esid discards the entries built so far and
     * returns status false with the exception message. An empty esid list gives status true and an
     * empty array.
     */
    private JSONObject getSealsFromStampSystem(List<String> esids) {
        JSONObject retObj = new JSONObject();
        JSONArray seals = new JSONArray();

        try {
            ConnectStampSystemUtil connectStampSystemUtil = null;

            for (int i = 0; i < esids.size(); ++i) {
                String esid = esids.get(i);
                // A new connector is made for each esid because the esid is a constructor
                // argument.
                connectStampSystemUtil = new ConnectStampSystemUtil(Contants.STAMP_SYSTEM_URL, Contants.SALT, Contants.APPID, esid);
                JSONObject sealObject = connectStampSystemUtil.getSealByEsid();
                JSONObject sealObj = new JSONObject();
                KGBase64 base64 = new KGBase64();
                String sealData = sealObject.getString("sealData");
                // sealData arrives base64 encoded. It is decoded only to read the name, size and
                // picture, and the encoded form is stored unchanged as sealData.
                Seal seal = SealUtil.getSeal(base64.decode(sealData));
                sealObj.put("keySN", sealObject.getString("keySn"));
                sealObj.put("unitName", sealObject.getString("orgName"));
                sealObj.put("esid", esid);
                sealObj.put("signName", seal.getSealName());
                // Width and height are scaled by 2.8346457, so a seal 40 wide becomes about
                // 113.39.
                sealObj.put("width", seal.getWidth() * 2.8346457F);
                sealObj.put("height", seal.getHeight() * 2.8346457F);
                String imgType = seal.getSealPicType();
                sealObj.put("imgExt", imgType);
                // On this path signSN stays empty, version is fixed at 4 and sealtag at GB.
                sealObj.put("signSN", "");
                String imgdata = seal.getSignData();
                // signData goes into the data URL as it is, whereas the signature-server path
                // base64-encodes raw image bytes.
                sealObj.put("imgdata", "data:image/" + imgType + ";base64," + imgdata);
                sealObj.put("sealType", seal.getSealType());
                sealObj.put("sealData", sealData);
                sealObj.put("sealtag", "GB");
                sealObj.put("version", 4);
                seals.add(sealObj);
            }
        } catch (Exception e) {
            retObj.put("status", false);
            retObj.put("message", e.getMessage());
            return retObj;
        }

        retObj.put("status", true);
        retObj.put("seals", seals);
        return retObj;
    }

    /**
     * Only KGServerInterfaceErrorException becomes status false with the server's message. Any
     * other exception is wrapped in a RuntimeException and escapes execute without a reply being
     * written.
     */
    private JSONObject getSealsFromISignatureServer(String keysn, String pwd, JSONObject params) {
        JSONObject retObj = new JSONObject();
        KGHttpUtils httpUtils = new KGHttpUtils();
        String authorizeCode = params.getString("appCode");
        // The authorization code is applied only when appCode is present and non-empty.
        if (authorizeCode != null && !authorizeCode.equals("")) {
            httpUtils.setAuthOrizeCode(authorizeCode);
        }

        List<SealInformation> seals = null;

        try {
            // The password is checked only when VERIFY_CAPTCHA is false, and any exception from
            // verifyPwd ends the method through the catch below.
            if (!Contants.VERIFY_CAPTCHA) {
                MsgServerUtils.verifyPwd(keysn, pwd);
            }

            // PT uses the plain query with the AUTO server type. Every other type that reaches
            // here uses the GM query, since GB never comes to this method.
            if ("PT".equals(params.getString("sealType"))) {
                seals = httpUtils.getServerSeal(Contants.URL, KGServerTypeEnum.AUTO, keysn, null);
            } else {
                seals = httpUtils.getServerGMSeal(Contants.URL, null, keysn, null);
            }

            // filterSealNames is parsed as a JSON array of names and applied after the fetch.
            String filterSealNames = params.getString("filterSealNames");
            if (filterSealNames != null && !"".equals(filterSealNames)) {
                seals = this.filterSeal(seals, filterSealNames);
            }
        } catch (Exception e) {
            if (!(e instanceof KGServerInterfaceErrorException)) {
                throw new RuntimeException(e);
            }

            retObj.put("status", false);
            retObj.put("message", e.getMessage());
            return retObj;
        }

        // A null or empty list, including one emptied by the filter, gives status false with the
        // no-seal message.
        if (seals != null && seals.size() != 0) {
            KGBase64 base64 = new KGBase64();
            JSONArray array = new JSONArray();
            Iterator<SealInformation> sealIterator = seals.iterator();

            while (sealIterator.hasNext()) {
                SealInformation seal = sealIterator.next();
                int version = 0;
                String sealData = seal.getSealData();
                // version stays 0 when a seal has no sealData and is otherwise read from the
                // parsed GM structure. That value then sets sealtag to PT for 0 and to GM for
                // anything else.
                if (sealData != null && sealData.length() != 0) {
                    SealGM sealInfo = com.almetix.kgcore.gm.SealUtil.getSealInfo(base64.decode(sealData));
                    version = sealInfo.getVersion();
                }

                String sealtag = "PT";
                if (version != 0) {
                    sealtag = "GM";
                }

                JSONObject sealObj = new JSONObject();
                sealObj.put("version", version);
                sealObj.put("keySN", seal.getKeySN());
                sealObj.put("userName", seal.getImgUserName());
                sealObj.put("unitName", seal.getImgUnitName());
                sealObj.put("signSN", seal.getSignSN());
                sealObj.put("signName", seal.getImgSignName());
                // Sizes are parsed as floats and scaled by 28.346457, ten times the stamp-system
                // factor, so 4 becomes about 113.39.
                sealObj.put("width", Float.valueOf(seal.getImgWidth()) * 28.346457F);
                sealObj.put("height", Float.valueOf(seal.getImgHeight()) * 28.346457F);
                // The extension is expected to carry one leading character before the type, so
                // ".png" gives png. An empty extension would make substring throw.
                String imgType = seal.getImgFileExt().substring(1);
                sealObj.put("imgdata", "data:image/" + imgType + ";base64," + base64.encode(seal.getImgValue()));
                sealObj.put("imgExt", imgType);
                sealObj.put("sealData", seal.getSealData());
                sealObj.put("phone", seal.getPhone());
                sealObj.put("sealtag", sealtag);
                array.add(sealObj);
            }

            retObj.put("status", true);
            retObj.put("seals", array);
            return retObj;
        } else {
            retObj.put("status", false);
            retObj.put("message", "没有可用的印章！");
            return retObj;
        }
    }

    /**
     * Walks the requested names in order and keeps the first seal whose sign name equals each one.
     * A name with no match adds nothing, a repeated name adds the same seal twice, and later seals
     * sharing a matched name are dropped.
     */
    private List<SealInformation> filterSeal(List<SealInformation> seals, String filterSealNames) {
        List<SealInformation> filterSeals = new ArrayList<SealInformation>();
        JSONArray namesArray = JSONObject.parseArray(filterSealNames);

        for (int i = 0; i < namesArray.size(); ++i) {
            String sealName = namesArray.getString(i);

            Iterator<SealInformation> sealIterator = seals.iterator();

            while (sealIterator.hasNext()) {
                SealInformation sealInformation = sealIterator.next();
                if (sealInformation.getImgSignName().equals(sealName)) {
                    filterSeals.add(sealInformation);
                    break;
                }
            }
        }

        return filterSeals;
    }
}
