package app.build;

public final class BuildConfig {
  public static final boolean DEBUG_MODE = false;

  public static final String PACKAGE_NAME = "com.sdk";

  public static final String BUILD_TYPE = "release";

  public static final int NO_ID = -1;

  public static final String EMPTY_STRING = "";
}
