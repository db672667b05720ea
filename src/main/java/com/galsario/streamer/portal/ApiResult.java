/*
 * Holds the outcome of a client call as a fixed integer code with optional details: an error text,
 * a numeric error code and a certificate chain, each added later through a setter. Only the code
 * is set at construction. getResultName turns the code into its constant's name for logs, and
 * toString prints the code, the text and the error code.
 */
package com.galsario.streamer.portal;

import java.security.cert.X509Certificate;

/**
 * SRS client api call result wrapper.
 */
public class ApiResult {
    /**
     * The codes are split by sign: ERROR and CANCEL are negative, SUCCESS is zero, failure kinds
     * are positive, and CUSTOM stands apart at 100.
     */
    public static final int ERROR = -3;
    public static final int CANCEL = -1;
    public static final int SUCCESS = 0;
    public static final int API_NETWORK_UNAVAILABLE = 1;
    public static final int API_CONNECTION_FAILURE = 2;
    public static final int API_TIMEOUT = 3;
    public static final int CERT_EXPIRED = 4;
    public static final int CERT_NOT_YET_VALID = 5;
    public static final int CERT_UNTRUST = 6;
    public static final int PROXY_AUTH = 7;
    public static final int SSL_PROTOCOL_ERROR = 8;
    public static final int API_AUTH_FAIL = 10;
    public static final int API_CC_INVALID = 11;
    public static final int CUSTOM = 100;

    public final int result;
    private String errorStr;
    /**
     * Boxed so that null can mean no error code was given; toString then prints null.
     */
    private Integer errorCode;

    private X509Certificate[] certificates;

    public ApiResult(int result) {
        this.result = result;
    }

    public X509Certificate[] getCertificates() {
        return certificates;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorStr() {
        return errorStr;
    }

    public String getResultName() {
        // Matches the code against the constants; a code with no case here, such as 9, falls
        // through to UNKNOWN.
        switch (result) {
            case CANCEL:
                return "CANCEL";
            case SUCCESS:
                return "SUCCESS";
            case API_NETWORK_UNAVAILABLE:
                return "API_NETWORK_UNAVAILABLE";
            case API_CONNECTION_FAILURE:
                return "API_CONNECTION_FAILURE";
            case API_TIMEOUT:
                return "API_TIMEOUT";
            case CERT_EXPIRED:
                return "CERT_EXPIRED";
            case CERT_NOT_YET_VALID:
                return "CERT_NOT_YET_VALID";
            case CERT_UNTRUST:
                return "CERT_UNTRUST";
            case PROXY_AUTH:
                return "PROXY_AUTH";
            case SSL_PROTOCOL_ERROR:
                return "SSL_PROTOCOL_ERROR";
            case API_AUTH_FAIL:
                return "API_AUTH_FAIL";
            case API_CC_INVALID:
                return "API_CC_INVALID";
            case CUSTOM:
                return "CUSTOM";
        }

        return "UNKNOWN";
    }

    public void setCertificates(X509Certificate[] certificates) {
        this.certificates = certificates;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorStr(String errorStr) {
        this.errorStr = errorStr;
    }

    @Override
    public String toString() {
        // The certificates are left out, so two results that differ only in their chain print
        // alike.
        return "ApiResult{" +
                "result=" + result +
                ", errorStr='" + errorStr + '\'' +
                ", errorCode=" + errorCode +
                '}';
    }
}
