package com.selvolix.weighingscale;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.selvolix.weighingscale";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 449;
    public static final String VERSION_NAME = "1.4.449";
}
