package com.android.billingclient.ktx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.android.billingclient.ktx";
  public static final String VERSION_NAME = "4.0.0-ktx";
}
