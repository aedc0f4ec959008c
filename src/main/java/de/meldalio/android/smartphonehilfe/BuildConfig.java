package de.meldalio.android.smartphonehilfe;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "hu.telekom.android.mobilabor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hungary";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "";
}
