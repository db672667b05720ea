package com.galsario.lookup.json;

import com.google.gson.annotations.SerializedName;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The body every lookup API answers with: a result code (20200 = success), messages and the
 * API's data. The HTTP status, the server's certificates and a transport error are not in the body;
 * the caller that ran the request sets them.
 */
public abstract class BaseResponse {

    public static class HttpRes {
        private final int statusCode;
        private final int subCode;

        public HttpRes(int statusCode, int subCode) {
            this.statusCode = statusCode;
            this.subCode = subCode;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public int getSubCode() {
            return subCode;
        }
    }

    @SerializedName("result")
    private int result;

    @SerializedName("msg")
    private List<String> msg;

    private transient HttpRes httpRes;
    private transient X509Certificate[] certificate;
    private transient Exception error;

    public int getResult() {
        return result;
    }

    public List<String> getMsg() {
        return msg;
    }

    public abstract Object getData();

    public HttpRes getHttpRes() {
        return httpRes;
    }

    public void setHttpRes(HttpRes httpRes) {
        this.httpRes = httpRes;
    }

    public X509Certificate[] getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate[] certificate) {
        this.certificate = certificate;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }
}
