package com.google.rtl.player.demo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rtl.rtlapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 194;
  public static final String VERSION_NAME = "5.2.3";
}
