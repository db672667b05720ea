package com.galsario.http.base;

import java.io.IOException;

/**
 * Result of an enqueued HttpCall. Exactly one of the two methods is called, on the HTTP client's
 * thread.
 */
public interface HttpCallback {

    void onResponse(HttpCall call, HttpResponse response) throws IOException;

    /**
     * The request failed before a response came: no connection, timeout or cancel.
     */
    void onFailure(HttpCall call, IOException e);
}
