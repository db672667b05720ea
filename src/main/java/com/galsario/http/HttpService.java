package com.galsario.http;

import com.galsario.http.base.HttpCall;
import com.galsario.http.base.HttpCallback;
import com.galsario.http.base.HttpRequest;
import com.galsario.http.base.HttpResponse;
import com.galsario.http.okhttp.OkHttpCall;
import com.galsario.http.okhttp.OkHttpClientFactory;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * The app's HTTP client, one shared instance per mode. setConfig rebuilds the client; calls
 * already made keep the client they started on.
 */
public class HttpService {

    /** Requests run on OkHttp. */
    public static final int MODE_OKHTTP = 1;

    private static final Map<Integer, HttpService> instances = new HashMap<>();

    private final int mode;
    private HttpConfig config;
    private OkHttpClient client;
    /** The client of this config without certificate checks; built on first use. */
    private OkHttpClient unverifiedClient;

    private HttpService(int mode) {
        this.mode = mode;
        setConfig(new HttpConfig.Builder().setMode(mode).build());
    }

    public static synchronized HttpService getInstance(int mode) {
        if (mode != MODE_OKHTTP) {
            throw new IllegalArgumentException("unsupported http mode: " + mode);
        }
        HttpService service = instances.get(mode);
        if (service == null) {
            service = new HttpService(mode);
            instances.put(mode, service);
        }
        return service;
    }

    public synchronized HttpService setConfig(HttpConfig config) {
        if (config.getMode() != mode) {
            throw new IllegalArgumentException("config mode " + config.getMode() + " != " + mode);
        }
        this.config = config;
        this.client = OkHttpClientFactory.buildClient(config);
        this.unverifiedClient = config.isIgnoreCert() ? client : null;
        return this;
    }

    public synchronized HttpConfig getConfig() {
        return config;
    }

    private synchronized OkHttpClient getClient() {
        return client;
    }

    /**
     * Blocks until the response headers arrive; a transport failure comes back as a response
     * holding the exception.
     */
    public HttpResponse execute(HttpRequest request) {
        return new OkHttpCall(getClient(), request).execute();
    }

    /**
     * Like execute(request), without checking the server's certificate (one the user trusted); the
     * shared config stays as it is.
     */
    public HttpResponse executeUnverified(HttpRequest request) {
        return new OkHttpCall(getUnverifiedClient(), request).execute();
    }

    private synchronized OkHttpClient getUnverifiedClient() {
        if (unverifiedClient == null) {
            unverifiedClient = OkHttpClientFactory.buildClient(config.newBuilder().setIgnoreCert(true).build());
        }
        return unverifiedClient;
    }

    /** Closes the idle pooled connections of its clients; later requests open new ones. */
    public synchronized void shutdown() {
        client.connectionPool().evictAll();
        if (unverifiedClient != null) {
            unverifiedClient.connectionPool().evictAll();
        }
    }

    /**
     * Starts the request in the background; the callback gets the outcome.
     */
    public HttpCall newCall(HttpRequest request, HttpCallback callback) {
        HttpCall call = new OkHttpCall(getClient(), request);
        call.enqueue(callback);
        return call;
    }
}
