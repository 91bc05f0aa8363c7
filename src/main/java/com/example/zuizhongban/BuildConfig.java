package com.example.zuizhongban;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.zuizhongban";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 109;
  // Field from default config.
  public static final String VERSION_NAME = "1.5.5";
}
