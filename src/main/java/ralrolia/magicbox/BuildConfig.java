package ralrolia.magicbox;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ralrolia.magicbox";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.99";
  public static final int VERSION_CODE = 168;
}
