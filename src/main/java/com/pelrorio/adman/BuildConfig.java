package com.pelrorio.adman;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.pelrorio.adman";
  public static final String BUILD_TYPE = "release";
  public static final long VERSION_CODE = 90102L;
  public static final String VERSION_NAME = "9.1.2-SNAPSHOT";
}
