package com.torbera.usbfilemanager;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torbera.usbfilemanager";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1001010;
  public static final String VERSION_NAME = "10.1.10";
}
