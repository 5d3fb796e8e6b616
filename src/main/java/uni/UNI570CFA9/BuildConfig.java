package uni.UNI570CFA9;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNI570CFA9";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 31376;
  public static final String VERSION_NAME = "3.13.76";
  public static final String UTSVersion = "35373043464139";
  public static final String OAK = "YOUR_OAK_KEY";
}
