package app.config;

/**
 * Build constants of the remote module.
 */
public final class AppConfig {
    /**
     * Constant false, so branches that test DEBUG never run in this build.
     */
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.example.app.remote";
    public final static String BUILD_TYPE = "release";
}
