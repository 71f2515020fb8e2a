package com.mirabex.tunekast3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mirabex.KZENFM";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "KZENFM";
  public static final int VERSION_CODE = 200;
  public static final String VERSION_NAME = "5.2.0.25";
}
