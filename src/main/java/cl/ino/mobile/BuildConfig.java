package cl.ino.mobile;

public final class BuildConfig {
    public static final String APPLICATION_ID = "cl.ino.mobile";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 80;
    public static final String VERSION_NAME = "3.9.4";
}
