package com.elbetec.praxis_app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elbetec.praxis_app.iin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "iin";
  public static final int VERSION_CODE = 4251;
  public static final String VERSION_NAME = "3.2.4251";

}
