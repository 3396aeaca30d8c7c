package com.fenterio.vmms;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public class BuildConfig {
  private BuildConfig() {
  }

  public static final boolean DEBUG = true;

  public static final String APPLICATION_ID = "com.fenterio.vmms";

  public static final String BUILD_TYPE = "Debug";

  public static final String FLAVOR = "";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "1.4.0";
}
