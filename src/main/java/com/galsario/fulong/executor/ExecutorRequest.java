package com.galsario.fulong.executor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One Fulong API request as the executor runs it: base URL and path, method, query params, body
 * params (a form) or a raw body, and the values sent as headers: the session token (or a
 * request's own auth token, which wins), device UUID, app version, region and language.
 */
public class ExecutorRequest {

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

    private String baseUrl;
    private String path;
    private String region;
    private String devUuid;
    private String appVersion;
    private String language;
    private String token;
    private String authToken;
    private String requestBody;
    private boolean verifyCert = true;
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();

    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    /** The type of the raw body; a form when the request has none. */
    public String getContentType() {
        return CONTENT_TYPE_FORM;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getDevUuid() {
        return devUuid;
    }

    public void setDevUuid(String devUuid) {
        this.devUuid = devUuid;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getSessionToken() {
        return token;
    }

    /** The account's session token, sent with the request; null for requests that need none. */
    public void setSessionToken(String token) {
        this.token = token;
    }

    public String getAuthToken() {
        return authToken;
    }

    /** A token of this request's own (e.g. a support-session id), sent instead of the session token. */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getRequestBody() {
        return requestBody;
    }

    /** A raw body of getContentType(), sent instead of the body params. */
    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    /** A body param of POST and PUT; GET and DELETE send it in the query. Null values are dropped. */
    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public boolean isVerifyCert() {
        return verifyCert;
    }

    /** False runs the request without checking the server's certificate (one the user trusted). */
    public void setVerifyCert(boolean verifyCert) {
        this.verifyCert = verifyCert;
    }

    /** One element of an array body param, sent as "name[]". */
    public void addArrayParam(String name, String value) {
        params.put(name + "[]", value);
    }

    /** A param sent in the URL query whatever the method. */
    public void addQueryParam(String name, String value) {
        queryParams.put(name, value);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }
}
