/*
 * Acts as the front controller for the viewer's JSON endpoint. A static block registers the
 * BouncyCastle provider, fills one handler table for PDF and one for OFD, calls
 * HttpClientSupportSSL.init and builds an Ehcache cache from /ehcache-pdfviewer.xml. execute reads
 * the action name, picks the table by the docType parameter and delegates to the handler. When
 * ENABLE_CONCURRENCY_LIMIT is on, the cache acts as a per-document lock keyed by documentId: it is
 * taken before writing actions and released afterwards, so two requests cannot modify the same
 * document at once.
 */
package com.almetix.pdfviewer;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.action.AddWatermarkAction;
import com.almetix.pdfviewer.action.CertExpiryVerifyAction;
import com.almetix.pdfviewer.action.CheckLastoneAction;
import com.almetix.pdfviewer.action.DeleteSealAction;
import com.almetix.pdfviewer.action.DownloadAction;
import com.almetix.pdfviewer.action.GetAnnotsListAction;
import com.almetix.pdfviewer.action.GetFontsAction;
import com.almetix.pdfviewer.action.GetLicenseInfoAction;
import com.almetix.pdfviewer.action.GetPhoneAction;
import com.almetix.pdfviewer.action.GetPrepareSealAction;
import com.almetix.pdfviewer.action.GetQrCodeImageAction;
import com.almetix.pdfviewer.action.GetQrCodeUserInfoAction;
import com.almetix.pdfviewer.action.GetSealsAction;
import com.almetix.pdfviewer.action.GetUserAction;
import com.almetix.pdfviewer.action.HandleCilentSealAction;
import com.almetix.pdfviewer.action.ImageToBase64Action;
import com.almetix.pdfviewer.action.ImageToTransparenceAction;
import com.almetix.pdfviewer.action.ImportAnnotsAction;
import com.almetix.pdfviewer.action.ReWriteSigDataAction;
import com.almetix.pdfviewer.action.SendCaptchaAction;
import com.almetix.pdfviewer.action.StampSealAction;
import com.almetix.pdfviewer.action.VerifyAllSealAction;
import com.almetix.pdfviewer.action.VerifyBlockChainAction;
import com.almetix.pdfviewer.action.VerifySealAction;
import com.almetix.pdfviewer.action.VerifySealOnLoadAction;
import com.almetix.pdfviewer.action.annot.AddAnnotAction;
import com.almetix.pdfviewer.action.annot.DeleteAnnotAction;
import com.almetix.pdfviewer.action.ofd.CheckLastoneOfdAction;
import com.almetix.pdfviewer.action.ofd.DeleteSealOfdAction;
import com.almetix.pdfviewer.action.ofd.DownloadOfdAction;
import com.almetix.pdfviewer.action.ofd.HandleClientSealOfdAction;
import com.almetix.pdfviewer.action.ofd.ReWriteSigDataOfdAction;
import com.almetix.pdfviewer.action.ofd.StampSealOfdAction;
import com.almetix.pdfviewer.action.ofd.VerifySealOfdAction;

import java.io.InputStream;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.io.IOUtils;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;

public class PdfViewer {
    private static final String CHARSET = "UTF-8";
    /**
     * Each handler is a single instance shared by all requests and keyed by the exact action name
     * the client sends, so a name such as improtAnnots must match as spelled.
     */
    private final static Map<String, PdfActionInter> map = new HashMap<String, PdfActionInter>();
    /**
     * Used only when docType is "1"; several entries are the same classes as in the PDF table, as
     * separate instances.
     */
    private final static Map<String, PdfActionInter> mapOfd = new HashMap<String, PdfActionInter>();
    private static final Cache cache;

    static {
        Security.addProvider(new BouncyCastleProvider());
        map.put("download", new DownloadAction());
        map.put("getSeals", new GetSealsAction());
        map.put("stampSeal", new StampSealAction());
        map.put("verifySealOnLoad", new VerifySealOnLoadAction());
        map.put("verifySeal", new VerifySealAction());
        map.put("verifyBlockChain", new VerifyBlockChainAction());
        map.put("deleteSeal", new DeleteSealAction());
        map.put("handleCilentSeal", new HandleCilentSealAction());
        map.put("reWriteSigData", new ReWriteSigDataAction());
        map.put("checkLastone", new CheckLastoneAction());
        map.put("verifyAllSeal", new VerifyAllSealAction());
        map.put("getAnnotsList", new GetAnnotsListAction());
        map.put("imageToTransparence", new ImageToTransparenceAction());
        map.put("improtAnnots", new ImportAnnotsAction());
        map.put("addWatermark", new AddWatermarkAction());
        map.put("imageToBase64", new ImageToBase64Action());
        map.put("getFonts", new GetFontsAction());
        map.put("sendCaptcha", new SendCaptchaAction());
        map.put("getPhone", new GetPhoneAction());
        map.put("getUser", new GetUserAction());
        map.put("getLicenseInfo", new GetLicenseInfoAction());
        map.put("getPrepareSeal", new GetPrepareSealAction());
        map.put("addAnnot", new AddAnnotAction());
        map.put("deleteAnnot", new DeleteAnnotAction());
        map.put("getQrCodeImage", new GetQrCodeImageAction());
        map.put("getQrCodeUserInfo", new GetQrCodeUserInfoAction());
        map.put("certExpiryVerify", new CertExpiryVerifyAction());

        mapOfd.put("download", new DownloadOfdAction());
        mapOfd.put("getSeals", new GetSealsAction());
        mapOfd.put("stampSeal", new StampSealOfdAction());
        mapOfd.put("handleCilentSeal", new HandleClientSealOfdAction());
        mapOfd.put("reWriteSigData", new ReWriteSigDataOfdAction());
        mapOfd.put("verifySeal", new VerifySealOfdAction());
        mapOfd.put("verifyBlockChain", new VerifyBlockChainAction());
        mapOfd.put("deleteSeal", new DeleteSealOfdAction());
        mapOfd.put("checkLastone", new CheckLastoneOfdAction());
        mapOfd.put("sendCaptcha", new SendCaptchaAction());
        mapOfd.put("getPhone", new GetPhoneAction());
        mapOfd.put("getFonts", new GetFontsAction());
        mapOfd.put("imageToBase64", new ImageToBase64Action());
        mapOfd.put("addWatermark", new AddWatermarkAction());
        mapOfd.put("getLicenseInfo", new GetLicenseInfoAction());
        mapOfd.put("certExpiryVerify", new CertExpiryVerifyAction());

        HttpClientSupportSSL.init();
        InputStream in = null;
        try {
            in = PdfViewer.class.getResourceAsStream("/ehcache-pdfviewer.xml");
            CacheManager cacheManager = CacheManager.create(in);
            cache = cacheManager.getCache("pdfviewerCache");
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Adds or replaces a handler in the PDF table only, so OFD requests never reach it.
     */
    public static void put(String key, PdfActionInter obj) {
        map.put(key, obj);
    }

    public static void execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
        execute(request, response, null);
    }

    public static void execute(HttpServletRequest request, HttpServletResponse response, PdfFileResource pdfFileResource) throws Exception {
        request.setCharacterEncoding(CHARSET);
        response.setCharacterEncoding(CHARSET);
        response.setContentType("application/json;charset=" + CHARSET);
        String contentType = request.getContentType();
        JSONObject reqJsonObj = null;
        String action = null;
        // Only a JSON body provides documentId and certOrigin; for form or query requests they
        // stay null, and only action is read from the parameter.
        if (contentType != null && contentType.startsWith("application/json")) {
            String content = new String(IOUtils.toByteArray(request.getInputStream()), CHARSET);
            reqJsonObj = JSONObject.parseObject(content);
            action = reqJsonObj.getString("action");
        } else {
            action = request.getParameter("action");
        }

        String documentId = null;
        String certOrigin = null;
        // Read as a request parameter even when the body is JSON, so a JSON post reaches the OFD
        // table only with docType=1 on the query string.
        String docType = request.getParameter("docType");

        boolean isKeySign = false;
        if (reqJsonObj != null) {
            documentId = reqJsonObj.getString("documentId");
            certOrigin = reqJsonObj.getString("certOrigin");
            // A stamp with certOrigin "1" is the one case that keeps the document lock after
            // success; a later reWriteSigData for the same documentId releases it.
            isKeySign = "stampSeal".equals(action) && "1".equals(certOrigin);
        }

        // 解决并发
        if (Contants.ENABLE_CONCURRENCY_LIMIT) {
            // Only these four actions take the lock. getCacheValue is a quick pre-check, and
            // setCache repeats the check under the key's write lock so that two racing requests
            // cannot both succeed. A rejected request returns here, before the try, so its finally
            // block cannot remove the lock held by the other request.
            if ("stampSeal".equals(action) || "deleteSeal".equals(action) || "improtAnnots".equals(action) || "addWatermark".equals(action)) {
                if (getCacheValue(documentId) != null || !setCache(documentId, "documentId")) {
                    JSONObject retObj = new JSONObject();
                    retObj.put("status", false);
                    retObj.put("message", "当前文档其他人正在操作，请您稍后再操作！");
                    response.getWriter().print(retObj.toJSONString());
                    return;
                }
            }
        }

        try {
            PdfActionInter pdfAction = null;
            if ("1".equals(docType)) {
                pdfAction = mapOfd.get(action);
            } else {
                pdfAction = map.get(action);
            }
            // An unknown action fails inside the try, so the lock handling below still runs.
            if (pdfAction == null) {
                throw new IllegalArgumentException("aciton not exist：" + action);
            }
            pdfAction.execute(request, response, action, reqJsonObj, pdfFileResource);
        } catch (Exception e) {
            // A key-sign stamp skips the release in finally, so a failure must release its lock
            // here, or the document would stay locked.
            if (Contants.ENABLE_CONCURRENCY_LIMIT && isKeySign) {
                removeCache(documentId);
            }
            throw e;
        } finally {
            if (Contants.ENABLE_CONCURRENCY_LIMIT) {
                // reWriteSigData is in this release list but not in the acquire list because it
                // ends the lock left by a key-sign stamp. For example, after a stampSeal with
                // certOrigin "1" succeeds, its entry stays, and further locking actions on that
                // document are refused until reWriteSigData for it runs. For every other listed
                // action, the lock is dropped whether the action succeeded or failed.
                if ("stampSeal".equals(action) || "deleteSeal".equals(action) || "reWriteSigData".equals(action)
                        || "improtAnnots".equals(action) || "addWatermark".equals(action)) {
                    if (!isKeySign) {
                        removeCache(documentId);
                    }
                }
            }
        }
    }

    /**
     * Performs an atomic test-and-put per key, returning false if the key already has an entry and
     * true after inserting it. The write lock is released in finally even if put throws.
     */
    public static boolean setCache(String key, String value) {
        cache.acquireWriteLockOnKey(key);
        try {
            if (cache.get(key) != null) {
                return false;
            }
            Element element = new Element(key, value);
            cache.put(element);
            return true;
        } finally {
            cache.releaseWriteLockOnKey(key);
        }
    }

    /**
     * Returns null when the key has no entry; otherwise it returns the string form of the stored
     * value.
     */
    public static String getCacheValue(String key) {
        Element element = cache.get(key);
        if (element == null) {
            return null;
        } else {
            return element.getObjectValue().toString();
        }
    }

    public static void removeCache(String key) {
        cache.remove(key);
    }
}
