package com.ellemex.videorepcounter;

/**
 * Build-time constants, including the build timestamp and the git revision
 * the build was made from.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.ellemex.videorepcounter";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    public static final String BUILD_DATE = "2026-05-12 22:50 UTC";
    public static final String GIT_SHA = "1a7ede3e";
}
