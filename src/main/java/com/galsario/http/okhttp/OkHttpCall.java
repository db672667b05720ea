/*
 * Wraps one OkHttp Call built in the constructor from an HttpRequest through
 * HttpUtils.toOkHttpRequest, and turns its outcome into the library's HttpResponse. execute runs
 * the call on the caller's thread. enqueue runs it in the background and reports through an
 * HttpCallback. Both paths build the response from the code, the message, the body stream and a
 * header map from extractHeaders. cancel stops either path through the same Call.
 */
package com.galsario.http.okhttp;

import com.galsario.http.base.HttpCall;
import com.galsario.http.base.HttpCallback;
import com.galsario.http.base.HttpRequest;
import com.galsario.http.base.HttpResponse;
import com.galsario.http.utils.HttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class OkHttpCall implements HttpCall {

    private HttpRequest request;
    private OkHttpClient client;
    /**
     * Made once per OkHttpCall, and OkHttp lets a Call run only once, so each instance supports a
     * single execute or enqueue.
     */
    private Call call;

    public OkHttpCall(OkHttpClient okHttpClient, HttpRequest request) {
        this.request = request;
        this.client = okHttpClient;
        this.call = okHttpClient.newCall(HttpUtils.toOkHttpRequest(request));
    }

    /**
     * Static bridge that the enqueue callback uses; it gives the same map as extractHeaders.
     */
    static Map headersFrom(OkHttpCall okHttpCall, Response okHttpResponse) {
        return okHttpCall.extractHeaders(okHttpResponse);
    }

    /**
     * Returns null when there is no response or header set, otherwise a new map with one entry per
     * header name. response.header gives the last value of a name, so a header sent twice keeps
     * only its second value.
     */
    private Map<String, String> extractHeaders(Response response) {
        if (response == null || response.headers() == null) {
            return null;
        }

        Map<String, String> headers = new HashMap<>(8);
        Iterator<String> it = response.headers().names().iterator();
        while (it.hasNext()) {
            String name = it.next();
            String value = response.header(name);
            if (value != null) {
                headers.put(name, value);
            }
        }
        return headers;
    }

    @Override
    public HttpResponse execute() {
        try {
            // Only IOException becomes HttpResponse.error; runtime exceptions, such as a second
            // execute on the same Call, reach the caller.
            Response venueResponse = call.execute();
            int code = venueResponse.code();
            String message = venueResponse.message();
            // The body is passed on unread as a stream rather than buffered here.
            HttpResponse response = HttpResponse.create(code, message, venueResponse.body() == null ? null : venueResponse.body().byteStream(),
                    OkHttpCall.this, extractHeaders(venueResponse));
            return response;
        } catch (IOException e) {
            return HttpResponse.error(OkHttpCall.this, e);
        }
    }

    @Override
    public HttpRequest getRequest() {
        return request;
    }

    @Override
    public void enqueue(HttpCallback callback) {
        // OkHttp runs these callbacks on its dispatcher thread, not the caller's; a cancel()
        // during the call arrives as onFailure.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call failedCall, IOException e) {
                // A null callback is allowed, and the outcome is then not reported.
                if (callback != null) {
                    callback.onFailure(OkHttpCall.this, e);
                }
            }

            @Override
            public void onResponse(Call respondedCall, Response response) throws IOException {
                if (callback != null) {
                    callback.onResponse(OkHttpCall.this, HttpResponse.create(response.code(), response.message(), response.body() == null ? null : response.body().byteStream(),
                            OkHttpCall.this, headersFrom(OkHttpCall.this, response)));
                }
            }
        });
    }

    @Override
    public void cancel() {
        // Cancelling makes a pending execute return HttpResponse.error and an enqueued call report
        // onFailure, since OkHttp signals it as IOException.
        if (this.call != null) {
            this.call.cancel();
        }
    }
}
