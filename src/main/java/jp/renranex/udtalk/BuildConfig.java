package jp.renranex.udtalk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.renranex.udtalk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 405;
  public static final String VERSION_NAME = "239";
}
