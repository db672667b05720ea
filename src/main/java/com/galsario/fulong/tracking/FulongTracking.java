package com.galsario.fulong.tracking;

/**
 * The Fulong client's usage tracking: one instance per process holding the tracking API address a
 * region lookup gives.
 */
public final class FulongTracking {
    private static final FulongTracking INSTANCE = new FulongTracking();

    private volatile String api;

    private FulongTracking() {
    }

    public static FulongTracking getInstance() {
        return INSTANCE;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getApi() {
        return api;
    }
}
