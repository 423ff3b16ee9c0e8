package com.obvatia.jianBi;

public final class BuildConfig {
  public static final boolean DEBUG=false;

  public static final String APPLICATION_ID="com.obvatia.jianBi";

  public static final String BUILD_TYPE="release";

  public static final int VERSION_CODE=4715;

  public static final String VERSION_NAME="4.715.44N";
}
