package com.example.hanakori;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.hanakori";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.22";
  public static final String CRASH_BUILD_ID = "build-1784885423879";
  public static final String HANAKORI_UPDATE_MANIFEST_URL = "https://anime-portal.example/videos/api/mobile/app-update";
}
