/*
 * Returns the user behind a key serial as JSON with keySN, userName, unitName, a signSN and a
 * status. execute verifies the password, then getServerSeal asks the signature server for a
 * USERINFO string of the form "keySN,userName,unitName" through an IMsgServer message, and execute
 * splits it on commas. getGAServerSeal builds the same three-part string from the SIGNPOWER reply
 * of a different command when the server type is GA.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.IMsgServer;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.kgcore.enmu.KGQueryByEnum;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.MsgServerUtils;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetUserAction implements PdfActionInter {
    public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
        JSONObject retObj = new JSONObject();
        if (pdfFileResource == null) {
            pdfFileResource = PdfFileResourceManager.getPdfFileResource();
        }

        String keysn = pdfFileResource.getkeySN(params.getString("keySN"));
        String pwd = params.getString("password");
        String userInfo = null;

        try {
            // The password is always verified here. Interface-error exceptions become status
            // false, and all other exceptions are rethrown.
            MsgServerUtils.verifyPwd(keysn, pwd);
            // Called with AUTO, so execute never takes the GA branch.
            userInfo = this.getServerSeal(Contants.URL, KGServerTypeEnum.AUTO, keysn, null);
        } catch (Exception e) {
            if (e instanceof KGServerInterfaceErrorException) {
                retObj.put("status", false);
                retObj.put("message", e.getMessage());
                response.getWriter().write(retObj.toJSONString());
                return;
            }

            throw new RuntimeException(e);
        }

        // At least three comma-separated parts are expected. A null userInfo or fewer parts makes
        // these lines throw, and a comma inside a name would shift the fields.
        String[] userinfo_arr = userInfo.split(",");
        retObj.put("keySN", userinfo_arr[0]);
        retObj.put("userName", userinfo_arr[1]);
        retObj.put("unitName", userinfo_arr[2]);
        KGBase64 base64 = new KGBase64();
        // signSN is the same for every user: fixed bytes, base64 encoded, with "=" appended.
        String signSN = base64.encode("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUV".getBytes("utf-8")) + "=";
        retObj.put("signSN", signSN);
        retObj.put("status", true);
        response.getWriter().write(retObj.toJSONString());
    }

    /**
     * Builds a GETNETFILESIGNATURES request in GBK. keySN is sent as VIRTUALKEYNUMBER or USERCODE
     * according to getQueryBy(), and under neither name for any other value. After sending,
     * USERINFO is read back from the same msgServer object.
     */
    public String getServerSeal(String url, KGServerTypeEnum serverTypeEnum, String keySN, String sealName) {
        // A fresh KGHttpUtils is used, so getQueryBy reflects its default setting.
        KGHttpUtils httpUtils = new KGHttpUtils();
        if (serverTypeEnum == KGServerTypeEnum.GA) {
            return this.getGAServerSeal(url, keySN, sealName);
        } else {
            IMsgServer msgServer = new IMsgServer();
            msgServer.setCharset("GBK");
            msgServer.SetMsgByName("OPTION", "GETNETFILESIGNATURES");
            if (KGQueryByEnum.KEYSN == httpUtils.getQueryBy()) {
                msgServer.SetMsgByName("VIRTUALKEYNUMBER", keySN);
            } else if (KGQueryByEnum.USERCODE == httpUtils.getQueryBy()) {
                msgServer.SetMsgByName("USERCODE", keySN);
            }

            msgServer.SetMsgByName("SIGNATURENAME", sealName);
            httpUtils.sendPacktToServer(url, msgServer);
            String userInfo = msgServer.GetMsgByName("USERINFO");
            return userInfo;
        }
    }

    public String getGAServerSeal(String url, String keySN, String sealName) {
        String userinfo = null;
        KGHttpUtils httpUtils = new KGHttpUtils();
        IMsgServer msgServer = new IMsgServer();
        msgServer.setCharset("GBK");
        msgServer.SetMsgByName("OPTION", "CHECKSIGNBYALL");
        msgServer.SetMsgByName("COMMAND", "GETKEYSIGNINFO");
        msgServer.SetMsgByName("SIGNPRIORPUB", "8");
        msgServer.SetMsgByName("KEYSN", keySN);
        httpUtils.sendPacktToServer(url, msgServer);
        // SIGNPOWER holds ';'-separated records of ','-separated fields. Only the first record is
        // used, with field 12 decoded from base64 as the user name and field 10 as the unit name.
        // A null SIGNPOWER makes the method return null.
        String signsString = msgServer.GetMsgByName("SIGNPOWER");
        if (signsString != null) {
            String[] signs = signsString.split(";");
            if (signs.length > 0) {
                String[] sign = signs[0].split(",");
                String userName = msgServer.DecodeBase64(sign[12]);
                String unitName = msgServer.DecodeBase64(sign[10]);
                userinfo = keySN + "," + userName + "," + unitName;
            }
        }

        return userinfo;
    }
}
