/*
 * Loads one set of properties when the class is first initialized and exposes it as typed static
 * constants plus a raw lookup. The values come from the file named by the pdfviewer.config system
 * property, or from the classpath resource /pdfviewer.properties when that property is unset. If
 * the resource is missing, the set stays empty and every lookup yields null. The constants below
 * are computed during the same class initialization, so a load failure surfaces as a failed class
 * initialization.
 */
package com.almetix.pdfviewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class Contants {
    /**
     * This must stay above the static block and the constants, because Java runs static
     * initializers in text order and the constants only see loaded values because the load runs
     * first.
     */
    private final static Properties properties = new Properties();

    static {
        InputStream in = null;
        try {
            // An explicit path wins over the classpath copy, and a path that does not exist fails
            // hard instead of falling back.
            String path = System.getProperty("pdfviewer.config");
            if (path == null) {
                in = Contants.class.getResourceAsStream("/pdfviewer.properties");
            } else {
                File file = new File(path);
                if (!file.exists()) {
                    throw new RuntimeException("设置的配置文件路径不存在：" + path);
                }
                in = new FileInputStream(file);
            }
            if (in != null) {
                // Properties.load(InputStream) reads the bytes as ISO-8859-1, which is why
                // FONT_PATH is passed through getChinese.
                properties.load(in);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Returns user.tmp only when it is non-empty and names an existing path; otherwise it falls
     * back to the JVM working directory (user.dir).
     */
    public static String getTmpDir() {
        String userTmp = getProperty("user.tmp");
        String userDir = System.getProperty("user.dir");
        if (userTmp != null && !"".equals(userTmp)) {
            File file = new File(userTmp);
            if (file.exists()) {
                return userTmp;
            }
        }
        return userDir;
    }

    /**
     * Loads and initializes the class through the context class loader. A null or empty name
     * yields null, and an unknown name becomes a RuntimeException, which during the initialization
     * of MESSAGE_DIGEST_CLASS fails the whole class.
     */
    public static Class<?> initClass(String className) {
        if (className == null || className.length() == 0) {
            return null;
        }
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className, true, contextClassLoader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        return clazz;
    }

    /**
     * Re-reads the string's ISO-8859-1 bytes as UTF-8, turning text that Properties.load split
     * into one char per byte back into multi-byte characters. Null or empty input returns null.
     */
    private static String getChinese(String str) {
        String chinese = null;
        if (str != null && str.length() > 0) {
            try {
                byte[] isoBytes = str.getBytes("ISO-8859-1");
                chinese = new String(isoBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return chinese;
    }

    public static final String URL = getProperty("url");

    public static final String APP_CODE = getProperty("appcode");

    public static final String FILE_CLASSNAME = getProperty("fileClassName");

    public static final String CROSS_DOMAIN_URLS = getProperty("cross.domain.urls");

    public static final String USER_TMP = getTmpDir();

    /**
     * An absent key means true, and any present value other than "true" (case ignored) means
     * false. The other boolean flags use Boolean.valueOf alone, so for them an absent key means
     * false.
     */
    public static final boolean SAVELOG = getProperty("savelog") == null ? true : Boolean.valueOf(getProperty("savelog"));

    public static final boolean VERIFYPWD = Boolean.valueOf(getProperty("verifyPwd"));

    public static final boolean SERVER_SIG_P1 = Boolean.valueOf(getProperty("serverSigP1"));

    public static final Class<?> MESSAGE_DIGEST_CLASS = initClass(getProperty("messageDigest"));

    public static final String VERIFY_DIGITAL_SIGNATURE = getProperty("verifyDigitalSignature");

    public static final String THRID_PARTY_SIG = getProperty("thridPartySig");

    public static final boolean SOFTVERIFY = Boolean.valueOf(getProperty("softVerify"));

    public static final boolean CHECK_SEAL_STATS = Boolean.valueOf(getProperty("checkSealStats"));

    public static final String STAMP_SYSTEM_URL = getProperty("stampSystemUrl");

    public static final String APPID = getProperty("appid");

    public static final String SALT = getProperty("salt");

    public static final boolean VERIFY_CAPTCHA = Boolean.valueOf(getProperty("verifyCaptcha"));

    public static final String TSA_URL = getProperty("tsaUrl");

    public static final String TSA_USERNAME = getProperty("tsaUsername");

    public static final String TSA_PASSWORD = getProperty("tsaPassword");

    public static final boolean ENABLE_CONCURRENCY_LIMIT = Boolean.valueOf(getProperty("enableConcurrencyLimit"));

    public static final String FONT_PATH = getChinese(getProperty("fontPath"));

    public static final boolean SIG_WITH_DIFFERENT_CERT = Boolean.valueOf(getProperty("sigWithDifferentCert"));

    /**
     * Defaults to "0" only when the key is absent; an empty value is kept as empty.
     */
    public static final String CENTRALIZED_SEAL_ORIGIN = getProperty("centralizedSealOrigin") == null ? "0" : getProperty("centralizedSealOrigin");
}
