package com.galsario.http.base;

import com.galsario.http.utils.HttpUtils;
import util2.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * One HTTP request: base URL (and port), path, method, headers and params. GET and DELETE send
 * the params as the URL query, POST and PUT as a form body (HttpUtils.toOkHttpRequest).
 */
public class HttpRequest {

    public enum Method {
        GET, POST, PUT, DELETE
    }

    public enum ContentType {
        CONTENT_TYPE_URL("application/x-www-form-urlencoded");

        public final String value;

        ContentType(String value) {
            this.value = value;
        }
    }

    private final String baseUrl;
    private final int port;
    private final String path;
    private final int requestCode;
    private final String apiName;
    private final Method method;
    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final String body;
    private final String bodyType;

    private HttpRequest(Builder builder) {
        baseUrl = builder.baseUrl;
        port = builder.port;
        path = builder.path;
        requestCode = builder.requestCode;
        apiName = builder.apiName;
        method = builder.method;
        headers = new LinkedHashMap<>(builder.headers);
        params = new LinkedHashMap<>(builder.params);
        body = builder.body;
        bodyType = builder.bodyType;
    }

    /**
     * The base URL with the port (when one above 0 was given) and the path appended; for GET and
     * DELETE the params follow as the query.
     */
    public String getUrl() {
        HttpUrl.Builder url = HttpUrl.get(baseUrl).newBuilder();
        if (port > 0) {
            url.port(port);
        }
        if (!StringUtils.isEmpty(path)) {
            url.addEncodedPathSegments(path.startsWith("/") ? path.substring(1) : path);
        }
        if ((method == Method.GET || method == Method.DELETE) && !params.isEmpty()) {
            try {
                String query = new String(HttpUtils.encodeQuery(params), StandardCharsets.UTF_8);
                String current = url.build().encodedQuery();
                url.encodedQuery(current == null ? query : current + "&" + query);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return url.build().toString();
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * The raw body a POST or PUT sends instead of the form params, or null.
     */
    public String getBody() {
        return body;
    }

    public String getBodyType() {
        return bodyType;
    }

    /**
     * Tags the OkHttp request with "apiName(requestCode)" so logs tell the APIs apart.
     */
    public Object getTag() {
        return apiName + "(" + requestCode + ")";
    }

    public static class Builder {
        private String baseUrl;
        private int port = -1;
        private String path;
        private int requestCode = -1;
        private String apiName = "unknown";
        private Method method = Method.GET;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, String> params = new LinkedHashMap<>();
        private String body;
        private String bodyType;

        public Builder() {
        }

        public Builder(String url, int port) {
            this.baseUrl = url;
            this.port = port;
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setApiName(String apiName) {
            this.apiName = apiName;
            return this;
        }

        public Builder setMethod(Method method) {
            this.method = method;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Builder addParam(String name, String value) {
            params.put(name, value);
            return this;
        }

        /**
         * A raw body (JSON, for instance) of the given content type for POST and PUT.
         */
        public Builder setBody(String contentType, String body) {
            this.bodyType = contentType;
            this.body = body;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
