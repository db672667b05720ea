package com.galsario.fulong.executor;

import com.galsario.fulong.FulongClient;
import com.galsario.http.HttpService;
import com.galsario.http.base.HttpRequest;
import com.galsario.http.base.HttpResponse;
import com.galsario.http.utils.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLException;

import okhttp3.HttpUrl;

/**
 * Runs ExecutorRequests on the app's HttpService (of the mode set here) on the calling thread.
 */
public final class FulongExecutor {

    private static volatile int mode = HttpService.MODE_OKHTTP;

    public static void setMode(int httpMode) {
        mode = httpMode;
    }

    /** The HttpService requests run on. */
    public static HttpService getService() {
        return HttpService.getInstance(mode);
    }

    /**
     * Runs the request and hands the outcome to the callback; a host that cannot be reached is
     * reported first through onHostFailed.
     *
     * @return what the callback returned
     */
    public static boolean execute(int requestId, ExecutorRequest request, TaskExecutor.ExecutorCallback callback) {
        TaskExecutor.TaskResult result = execute(request);
        IOException e = result.getException();
        if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof SSLException) {
            HttpUrl url = HttpUrl.parse(request.getBaseUrl());
            if (url != null) {
                callback.onHostFailed(url.host(), url.port());
            }
        }
        return callback.onResult(requestId, result);
    }

    /**
     * Runs the request, without a certificate check when its context says not to verify; a failure
     * before any response comes back as HTTP_RESULT_FAILED.
     */
    public static TaskExecutor.TaskResult execute(ExecutorRequest request) {
        if (!FulongClient.getInstance().isNetworkAvailable()) {
            return new TaskExecutor.TaskResult(TaskExecutor.ExecutionResult.HTTP_RESULT_FAILED, -1, null, null,
                    new IOException("network unavailable"));
        }
        HttpService service = getService();
        HttpResponse response = request.isVerifyCert()
                ? service.execute(toHttpRequest(request))
                : service.executeUnverified(toHttpRequest(request));
        if (response.getException() != null) {
            return new TaskExecutor.TaskResult(TaskExecutor.ExecutionResult.HTTP_RESULT_FAILED, -1, null, null,
                    response.getException());
        }
        try {
            return new TaskExecutor.TaskResult(TaskExecutor.ExecutionResult.HTTP_RESULT_SUCC, response.getStatusCode(),
                    response.getBody(), response, null);
        } catch (IOException e) {
            return new TaskExecutor.TaskResult(TaskExecutor.ExecutionResult.HTTP_RESULT_FAILED, -1, null, null, e);
        }
    }

    /**
     * Base URL and path are joined with exactly one '/' between them; query params go in the URL,
     * body params as the form (GET and DELETE: in the query too).
     */
    static HttpRequest toHttpRequest(ExecutorRequest request) {
        String base = request.getBaseUrl();
        String path = request.getPath() == null ? "" : request.getPath();
        String url = base.endsWith("/") || path.isEmpty() ? base : base + "/";
        url += path.startsWith("/") && url.endsWith("/") ? path.substring(1) : path;
        if (!request.getQueryParams().isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + encode(request.getQueryParams());
        }
        HttpRequest.Builder builder = new HttpRequest.Builder()
                .setBaseUrl(url)
                .setMethod(HttpRequest.Method.valueOf(request.getHttpMethod().name()))
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Language", request.getLanguage())
                .addHeader("X-SP-DevUUID", request.getDevUuid())
                .addHeader("X-SP-Version", request.getAppVersion())
                .addHeader("X-SP-Region", request.getRegion());
        String token = request.getAuthToken() != null ? request.getAuthToken() : request.getSessionToken();
        if (token != null) {
            builder.addHeader("Authorization", "Bearer " + token);
        }
        for (Map.Entry<String, String> param : request.getParams().entrySet()) {
            builder.addParam(param.getKey(), param.getValue());
        }
        if (request.getRequestBody() != null) {
            builder.setBody(request.getContentType(), request.getRequestBody());
        }
        return builder.build();
    }

    private static String encode(Map<String, String> params) {
        try {
            return new String(HttpUtils.encodeQuery(params), StandardCharsets.UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private FulongExecutor() {
    }
}
