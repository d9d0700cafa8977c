package jp.velvaro.mdviewer;

/**
 * Written by hand: the build does not generate it.
 */
public final class BuildConfig {
    /** Extra query for the login page; none. */
    public static final String LOGIN_QUERY = null;
}
