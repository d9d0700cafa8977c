package jp.velvaro.mdviewer;

/**
 * Written by hand: the build does not generate it.
 */
public final class BuildConfig {
    /** Extra query for the login page and the store server; none. */
    public static final String LOGIN_QUERY = null;

    /**
     * The store server: by default its stand-in (stubs/) on this machine; the system property
     * "mdcms.url" sets another.
     */
    public static final String MDCMS_URL = System.getProperty("mdcms.url", "http://127.0.0.1:18080");
    public static final String MDCMS_APP_ID = System.getProperty("mdcms.appid", "mdviewer");
    public static final String MDCMS_SECRET_KEY = System.getProperty("mdcms.secret", "");
}
