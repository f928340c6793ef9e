package com.sollario.feedapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String PIANO_ID = "YOUR_PIANO_ID";
  public static final String APPLICATION_ID = "com.newspaperdirect.chicagosun.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.9.0";
  public static final int VERSION_CODE = 10701810;
}
