/*
 * Looks up blockchain records for the given stamp data IDs through SignatureStampUtils, which is
 * configured from Contants, and writes the returned array straight to the response. No file
 * resource is used.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.SignatureStampUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 验证区块链信息数据
 */
public class VerifyBlockChainAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request,
                        HttpServletResponse response, String action, JSONObject params,
                        PdfFileResource pdfFileResource)
            throws IOException {
		JSONArray stampDataIDs =  params.getJSONArray("stampDataIDs");
		// Only the stamp system URL, the SALT and the APPID are supplied; the last three
		// constructor arguments are null.
		SignatureStampUtils stampUtils = new SignatureStampUtils(Contants.STAMP_SYSTEM_URL, Contants.SALT, Contants.APPID, null, null, null);
		JSONArray blockChainArray=null;
		try {
			 // Any lookup failure is rethrown wrapped, so the response is written only when an
			 // array was returned.
			 blockChainArray = stampUtils.getBlockChainData(stampDataIDs);
		}catch (Exception e){
			throw new RuntimeException(e.getMessage(),e);
		}
		// The reply is the bare JSON array, not an object with a status field as in the other
		// actions.
		response.getWriter().write(blockChainArray.toJSONString());
	}

}
