package com.galsario.streamer.service;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.galsario.streamer.service";

    public static final String BUILD_TYPE = "release";
}
