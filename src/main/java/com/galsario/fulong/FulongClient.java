package com.galsario.fulong;

/**
 * The app's Fulong client: holds whether the network is up (tasks fail at once while it is not)
 * and, through Builder, the app-wide context settings each context starts from.
 */
public class FulongClient {

    private static final FulongClient instance = new FulongClient();

    private volatile boolean networkAvailable = true;

    public static FulongClient getInstance() {
        return instance;
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    /** A FulongContext builder the app keeps and builds a context from per account. */
    public static class Builder extends FulongContext.FulongClientBuilder<Builder> {
    }
}
