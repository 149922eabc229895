package com.pelrorio.adman.module.triton;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.pelrorio.adman.module.triton";
  public static final String BUILD_TYPE = "release";
}
