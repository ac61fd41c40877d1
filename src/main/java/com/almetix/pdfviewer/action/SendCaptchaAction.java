/*
 * Asks a message server to start an SMS service for a key serial and replies with a JSON status.
 * Unlike the other actions, it never calls init on the resource; it only passes the key serial
 * through the resource's getkeySN.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONObject;
import com.almetix.kgcore.IMsgServer;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 发送短信
 */
public class SendCaptchaAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request,
                        HttpServletResponse response, String action, JSONObject params,
                        PdfFileResource pdfFileResource)
            throws IOException {
		JSONObject retObj = new JSONObject();
        if (pdfFileResource== null)
            pdfFileResource=PdfFileResourceManager.getPdfFileResource();
		try {
			// Any exception while sending is caught and reported as status false with its message,
			// so this action never propagates a send failure.
			sendCaptcha(pdfFileResource.getkeySN(params.getString("keySN")));
            retObj.put("status",true);
        } catch (Exception e) {
            retObj.put("status",false);
            retObj.put("message",e.getMessage());
        }
        response.getWriter().write(retObj.toJSONString());
	}
	
	/**
	 * Builds a GBK packet with OPTION set to APPLYSMSSERVICE and the key serial, and posts it to
	 * Contants.URL; the call's return value is not read.
	 */
	private void sendCaptcha(String keySN){
		IMsgServer msgServer = new IMsgServer();
		KGHttpUtils httpUtils = new KGHttpUtils();
		msgServer.setCharset("GBK");
		msgServer.SetMsgByName("OPTION", "APPLYSMSSERVICE");
		msgServer.SetMsgByName("KEYSN", keySN);
		httpUtils.sendPacktToServer(Contants.URL, msgServer);
	}

}
