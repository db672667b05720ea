package com.galsario.remote.tracking;

import com.galsario.http.HttpService;

/**
 * The app's remote tracking: the HTTP service hits go out on and the tracking context (getTracker)
 * that says where they go.
 */
public class RemoteTracking {

    private static final RemoteTracking instance = new RemoteTracking();

    private final TrackingContext tracker = new TrackingContext();
    private volatile HttpService httpService;

    private RemoteTracking() {
    }

    public static RemoteTracking getInstance() {
        return instance;
    }

    public RemoteTracking setHttpService(HttpService httpService) {
        this.httpService = httpService;
        return this;
    }

    public HttpService getHttpService() {
        return httpService;
    }

    public TrackingContext getTracker() {
        return tracker;
    }
}
