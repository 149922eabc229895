package com.pelrorio.adman.view;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.pelrorio.adman.view";
    public static final String BUILD_TYPE = "release";
}
