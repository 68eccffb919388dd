package com.elsavia.mnctjy.mz;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elsavia.mnctjy.mz";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mz";
  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "1.4";
  // Fields from build type: release
  public static final boolean SDK_DEBUG = false;
}
