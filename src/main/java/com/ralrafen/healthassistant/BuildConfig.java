package com.ralrafen.healthassistant;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralrafen.healthassistant";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "0.13.40";
  public static final String DEFAULT_SERVER_URL = "https://server.example";
}
