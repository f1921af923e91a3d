package com.zenmedor.ariela;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenmedor.ariela";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ariela";
  public static final int VERSION_CODE = 235;
  public static final String VERSION_NAME = "1.4.7";
  public static final String signatureHash = "F1:6D:7D:CE:31:D6:C7:5C:79:B6:C7:C1:27:16:D5:5C:35:19:15:55";
  public static final String buildTime = "2021-02-20 09:50:54";
}
