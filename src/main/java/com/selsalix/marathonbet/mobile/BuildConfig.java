package com.selsalix.marathonbet.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.selsalix.marathonbet.mobile";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20000536;
  public static final String VERSION_NAME = "19";
  public static final String GEO_GATE = "false";
  public static final String ENV = "PROD_COM";
}
