package app.info;

/**
 * Build constants of the user agent module.
 */
public final class BuildInfo {
    public final static String BUILD_TYPE = "release";
    public final static String USER_AGENT = "com.example.app.useragent";
    public final static String VERSION_NAME = "1.0.2";
    public final static long VERSION_CODE = 1100L;
    /**
     * Constant false, so any code gated on DEBUG never runs in this build.
     */
    public final static boolean DEBUG = false;
}
