/*
 * Builds an OkHttpClient from an HttpConfig in one pass. It applies timeouts, the interceptor and
 * the retry flag unconditionally. TLS, proxy, hostname and proxy-credential settings are applied
 * only when the config provides them.
 */
package com.galsario.http.okhttp;

import com.galsario.http.HttpConfig;
import com.galsario.http.HttpInterceptor;
import util2.StringUtils;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class OkHttpClientFactory {

    public static OkHttpClient buildClient(HttpConfig config) {
        // All three timeouts share config.getTimeout() in milliseconds, and OkHttp reads 0 as no
        // timeout.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(config.getTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(config.getTimeout(), TimeUnit.MILLISECONDS)
                .addInterceptor(new HttpInterceptor().setOption(config.getInterceptorOption()))
                .retryOnConnectionFailure(config.isRetryEnabled());

        if (config.getSslConfig() != null) {
            // Socket factory and trust manager both come from one SslConfig; without one, OkHttp
            // keeps its platform TLS defaults.
            builder.sslSocketFactory(config.getSslConfig().getSocketFactory(), config.getSslConfig().getTrustManager());
        }

        // disable default proxy
        if (!config.isUseSystemProxy()) {
            // NO_PROXY makes OkHttp connect directly instead of asking the JVM's ProxySelector.
            builder.proxy(Proxy.NO_PROXY);
        }

        // A null verifier or the ALLOW_ALL_HOSTNAME_VERIFIER instance leaves OkHttp's own verifier
        // in place.
        if (config.getHostnameVerifier() != null
                && config.getHostnameVerifier() != HttpConfig.ALLOW_ALL_HOSTNAME_VERIFIER) {
            builder.hostnameVerifier(config.getHostnameVerifier());
        }

        // The authenticator is installed only when both username and password are non-empty.
        if (!StringUtils.isEmpty(config.getProxyUsername())
                && !StringUtils.isEmpty(config.getProxyPassword())) {
            builder.proxyAuthenticator((router, response) -> proxyAuthenticate(config, router, response));
        }
        return builder.build();
    }

    /**
     * OkHttp calls this when a proxy answers 407; it repeats the failed request with a Basic
     * Proxy-Authorization header built from the config's credentials.
     */
    private static Request proxyAuthenticate(HttpConfig config, Route responseRoute, Response response) throws IOException {
        String credential = Credentials.basic(config.getProxyUsername(), config.getProxyPassword());
        return response.request().newBuilder()
                .header("Proxy-Authorization", credential)
                .build();
    }
}
