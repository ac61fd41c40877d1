/*
 * Builds one request packet per call, tags it with an OPTION code and its fields, and posts it to
 * Contants.URL through the single shared KGHttpUtils instance. Each method fills its own fresh
 * IMsgServer, so calls share no packet state.
 */
package com.almetix.pdfviewer;

import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.IMsgServer;
import com.almetix.kgcore.KGHttpUtils;

import java.io.UnsupportedEncodingException;

public class MsgServerUtils {
    public static KGHttpUtils httpUtils = new KGHttpUtils();

    public static void verifyCaptcha(String keySN, String captcha) {
        IMsgServer msgServer = new IMsgServer();
        // The SMS-related calls set GBK; the password and signature calls keep the packet's
        // default charset.
        msgServer.setCharset("GBK");
        msgServer.SetMsgByName("OPTION", "CHECKSMSSERVICE");
        msgServer.SetMsgByName("KEYSN", keySN);
        msgServer.SetMsgByName("VERIFYCODE", captcha);
        httpUtils.sendPacktToServer(Contants.URL, msgServer);
    }

    public static String getPhone(String keySN) {
        IMsgServer msgServer = new IMsgServer();
        msgServer.setCharset("GBK");
        msgServer.SetMsgByName("OPTION", "TELPHONEBYKEYSN");
        msgServer.SetMsgByName("KEYSN", keySN);
        httpUtils.sendPacktToServer(Contants.URL, msgServer);
        // Reads PHONE from the same packet object that was sent, after sendPacktToServer returns.
        return msgServer.GetMsgByName("PHONE");
    }

    public static void verifyPwd(String keySN, String pwd) {
        IMsgServer msgServer = new IMsgServer();
        msgServer.SetMsgByName("OPTION", "COMPAREPASSWORD");
        msgServer.SetMsgByName("KEYSN", keySN);
        msgServer.SetMsgByName("PASSWORD", pwd);
        httpUtils.sendPacktToServer(Contants.URL, msgServer);
    }

    public static void verifySignature(String newDigest, byte[] sigData, byte[] cert, String keysn) throws UnsupportedEncodingException {
        IMsgServer msgServer = new IMsgServer();
        KGBase64 base64 = new KGBase64();
        msgServer.SetMsgByName("OPTION", "VERIFYSIGNATURE");
        // The digest travels as Base64 of its GBK bytes under CERTTEXT, while the certificate
        // itself goes under CERTCONTEXT.
        msgServer.SetMsgByName("CERTTEXT", base64.encode(newDigest.getBytes("GBK")));
        msgServer.SetMsgByName("SIGNEDDATA", base64.encode(sigData));
        msgServer.SetMsgByName("CERTCONTEXT", base64.encode(cert));
        msgServer.SetMsgByName("KEYSN", keysn);
        httpUtils.sendPacktToServer(Contants.URL, msgServer);
    }
}
