package com.cynoro.cynoro2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cynoro.igudMenaleySport";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "igudMenaleySport";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "3.1.9";
}
