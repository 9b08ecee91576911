package device.apps.scan2set;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "device.apps.scan2set";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pulsDisable";
  public static final int VERSION_CODE = 120029;
  public static final String VERSION_NAME = "1.20.29";
}
