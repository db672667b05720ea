package com.galsario.fulong.tracking;

/**
 * The Fulong client's usage tracking: one instance per process holding the tracking API address a
 * region lookup gives, whether tracking is on, the user agent and the entry every record starts
 * with.
 */
public final class FulongTracking {
    private static final FulongTracking INSTANCE = new FulongTracking();

    private final FulongTrackingEntry entry = new FulongTrackingEntry();

    private volatile String api;
    private volatile boolean enabled;
    private volatile String userAgent;
    private volatile String customId;

    private FulongTracking() {
    }

    public static FulongTracking getInstance() {
        return INSTANCE;
    }

    public void setApi(String api) {
        this.api = api;
    }

    /** The same as {@link #setApi}. */
    public void setApiUrl(String api) {
        setApi(api);
    }

    public String getApi() {
        return api;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public FulongTrackingEntry getEntry() {
        return entry;
    }

    /** The tracker records are made with: this instance. */
    public FulongTracking getTracker() {
        return this;
    }

    /** The custom id the user gave this device (settings), for the records. */
    public void setCustomId(String customId) {
        this.customId = customId;
    }
}
