package v4;

/**
 * What the lookup requests tell the server about this app: user agent, device UUID and version.
 * The app fills it in before its first lookup; unset values are null.
 */
public class AppInfo {

    private static final AppInfo instance = new AppInfo();

    private volatile String userAgent;
    private volatile String devUuid;
    private volatile String version;

    private AppInfo() {
    }

    public static AppInfo getInstance() {
        return instance;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public AppInfo setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public String getDevUuid() {
        return devUuid;
    }

    public AppInfo setDevUuid(String devUuid) {
        this.devUuid = devUuid;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public AppInfo setVersion(String version) {
        this.version = version;
        return this;
    }
}
