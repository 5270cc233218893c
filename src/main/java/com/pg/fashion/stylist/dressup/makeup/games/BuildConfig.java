package com.pg.fashion.stylist.dressup.makeup.games;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pg.fashion.stylist.dressup.makeup.games";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.1.13";
}
