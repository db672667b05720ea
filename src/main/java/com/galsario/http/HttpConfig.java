package com.galsario.http;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Settings of one HttpService client: mode, certificate handling, timeout and logging. Immutable;
 * newBuilder starts a changed copy.
 */
public class HttpConfig {

    /**
     * Accepts every host name. Set as the verifier when certificates are ignored.
     */
    public static final HostnameVerifier ALLOW_ALL_HOSTNAME_VERIFIER = (hostname, session) -> true;

    /**
     * Milliseconds, for connect, read and write each.
     */
    private static final int TIMEOUT = 30000;

    private final int mode;
    private final boolean ignoreCert;
    private final X509TrustManager trustManager;

    private HttpConfig(Builder builder) {
        mode = builder.mode;
        ignoreCert = builder.ignoreCert;
        trustManager = builder.trustManager;
    }

    public Builder newBuilder() {
        return new Builder()
                .setMode(mode)
                .setIgnoreCert(ignoreCert)
                .setTrustManager(trustManager);
    }

    public int getMode() {
        return mode;
    }

    public boolean isIgnoreCert() {
        return ignoreCert;
    }

    public int getTimeout() {
        return TIMEOUT;
    }

    public int getInterceptorOption() {
        return HttpInterceptor.OPTION_BASIC;
    }

    public boolean isRetryEnabled() {
        return true;
    }

    /**
     * Requests go straight to the server, not through the system proxy.
     */
    public boolean isUseSystemProxy() {
        return false;
    }

    public HostnameVerifier getHostnameVerifier() {
        return ignoreCert ? ALLOW_ALL_HOSTNAME_VERIFIER : null;
    }

    public String getProxyUsername() {
        return null;
    }

    public String getProxyPassword() {
        return null;
    }

    /**
     * Null when the platform's trust applies: certificates are not ignored and no trust manager was
     * set. Ignoring certificates trusts every chain.
     */
    public SslConfig getSslConfig() {
        if (ignoreCert) {
            return new SslConfig(new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            });
        }
        return trustManager == null ? null : new SslConfig(trustManager);
    }

    public static class SslConfig {
        private final X509TrustManager trustManager;
        private final SSLSocketFactory socketFactory;

        SslConfig(X509TrustManager trustManager) {
            this.trustManager = trustManager;
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{trustManager}, null);
                socketFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        public SSLSocketFactory getSocketFactory() {
            return socketFactory;
        }

        public X509TrustManager getTrustManager() {
            return trustManager;
        }
    }

    public static class Builder {
        private int mode = HttpService.MODE_OKHTTP;
        private boolean ignoreCert;
        private X509TrustManager trustManager;

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setIgnoreCert(boolean ignoreCert) {
            this.ignoreCert = ignoreCert;
            return this;
        }

        public Builder setTrustManager(X509TrustManager trustManager) {
            this.trustManager = trustManager;
            return this;
        }

        public HttpConfig build() {
            return new HttpConfig(this);
        }
    }
}
