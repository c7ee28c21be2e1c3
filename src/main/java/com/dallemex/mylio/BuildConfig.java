package com.dallemex.mylio;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dallemex.mylio";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7157;
  public static final String VERSION_NAME = "3.13.7157";
}
