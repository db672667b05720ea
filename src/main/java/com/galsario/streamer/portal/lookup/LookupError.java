package com.galsario.streamer.portal.lookup;

import java.security.cert.X509Certificate;

/**
 * Why a lookup failed: the server's result code and message, the HTTP codes, the transport error,
 * the server's certificates (on a certificate failure) and the address asked.
 */
public class LookupError {
    public final Integer errorCode;
    public final String errorStr;
    public final int httpCode;
    public final int httpSubCode;
    public final Exception exception;
    public final X509Certificate[] certificates;
    public final String address;

    private LookupError(Builder builder) {
        errorCode = builder.errorCode;
        errorStr = builder.errorStr;
        httpCode = builder.httpCode;
        httpSubCode = builder.httpSubCode;
        exception = builder.exception;
        certificates = builder.certificates;
        address = builder.address;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorStr() {
        return errorStr;
    }

    @Override
    public String toString() {
        return "LookupError{code=" + errorCode + ", msg='" + errorStr + "', http=" + httpCode
                + ", address='" + address + "', error=" + exception + '}';
    }

    public static class Builder {
        private Integer errorCode;
        private String errorStr;
        private int httpCode;
        private int httpSubCode;
        private Exception exception;
        private X509Certificate[] certificates;
        private String address;

        public Builder setHttpCodes(int httpCode, int httpSubCode) {
            this.httpCode = httpCode;
            this.httpSubCode = httpSubCode;
            return this;
        }

        public Builder setResult(int result, String message) {
            this.errorCode = result;
            this.errorStr = message;
            return this;
        }

        public Builder setCertificate(X509Certificate[] certificates) {
            this.certificates = certificates;
            return this;
        }

        public Builder setError(Exception exception) {
            this.exception = exception;
            return this;
        }

        public Builder setServer(String address) {
            this.address = address;
            return this;
        }

        public LookupError build() {
            return new LookupError(this);
        }
    }
}
