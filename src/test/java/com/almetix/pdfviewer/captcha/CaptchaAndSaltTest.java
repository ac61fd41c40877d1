/*
 * With the captcha check on, deleteSeal is tried first with a wrong captcha for T001 and then with
 * the right one, which StandInData reads back after sendCaptcha made it. getSeals shows the stamp
 * system's refusal of the salt folded into the action's message.
 */
package com.almetix.pdfviewer.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.TestSupport;
import com.almetix.stubs.server.StandInData;

import org.junit.Test;

/** Runs with pdfviewer-captcha.properties: verifyCaptcha=true and a salt the stamp system doesn't know. */
public class CaptchaAndSaltTest extends TestSupport {

    @Test
    public void deleteSealChecksTheCaptchaTheServerMade() throws Exception {
        makePdf("captcha.pdf", 1);
        postJson(JSONObject.parseObject("{action:'sendCaptcha',keySN:'T001'}"));
        JSONObject body = JSONObject.parseObject("{action:'deleteSeal',documentId:'captcha.pdf',page:1,x:10,y:10,keySN:'T001',password:'123456'}");
        body.put("captcha", "x" + StandInData.get().captcha("T001"));
        assertEquals("验证码错误！", postJson(body).getString("message"));
        body.put("captcha", StandInData.get().captcha("T001"));
        // Past the captcha check, the fresh PDF has no seal at (10, 10), so the answer is that the
        // seal was already deleted.
        assertEquals("印章已被删除，请刷新页面重新加载文档！", postJson(body).getString("message"));
    }

    @Test
    public void aWrongSaltIsRefusedByTheStampSystem() throws Exception {
        JSONObject ret = postJson(JSONObject.parseObject("{action:'getSeals',sealType:'GB'}"));
        assertFalse(ret.getBooleanValue("status"));
        assertEquals("从电子印章系统获取印章数据异常, code=1, message:校验码错误！", ret.getString("message"));
    }
}
