package com.pelrorio.adman.module.wphrase;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.pelrorio.adman.module.wphrase";
  public static final String BUILD_TYPE = "release";
}
