package pk.melvifen.app;

/** Per-client build values. */
public final class BuildConfig {
    public static final String SERVER_URL = "https://portal.example";
    public static final String APPLICATION_ID = "pk.melvifen.app";
    public static final int VERSION_CODE = 101;
    public static final String VERSION_NAME = "1.101";
    public static final boolean PUSH = true;
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
