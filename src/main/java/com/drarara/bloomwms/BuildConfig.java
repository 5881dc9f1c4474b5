package com.drarara.bloomwms;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.drarara.bloomwms";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String LIVE_URL = "https://prod-server.example";
  public static final String TEST_URL = "https://staging-server.example";
  public static final Boolean IS_TEST_APP = false;
}
