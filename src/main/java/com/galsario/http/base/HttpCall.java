package com.galsario.http.base;

/**
 * One request ready to run, either blocking (execute) or in the background (enqueue).
 */
public interface HttpCall {

    HttpResponse execute();

    void enqueue(HttpCallback callback);

    void cancel();

    HttpRequest getRequest();
}
