package com.melretix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melretix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "altarix";
  public static final int VERSION_CODE = 52;
  public static final String VERSION_NAME = "1.5.10";
}
