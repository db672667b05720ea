/*
 * Checks whether a WebSocket endpoint accepts a connection. ping builds a fresh OkHttp client with
 * 5-second connect and read timeouts and the TLS settings chosen by secured. It starts the
 * handshake, then blocks the calling thread on a ProbeListener until OkHttp reports open or
 * failure. An opened socket is closed at once with the normal code 1000, and the open result is
 * returned.
 */
package com.galsario.streamer.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.fulong.security.PermissiveTrustManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.PermissiveHostnameVerifier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketProbe implements Pinger {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private SSLSocketFactory sslSocketFactory;
    private X509TrustManager trustManager;
    private HostnameVerifier hostnameVerifier;

    @Override
    public boolean ping(String address, boolean secured) {
        logger.trace("url=<{}> verify={}", address, secured);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5000, TimeUnit.MILLISECONDS).readTimeout(5000, TimeUnit.MILLISECONDS);

        // With secured true, the socket factory and trust manager from the setters are used when
        // present; otherwise OkHttp's defaults stay.
        if (secured) {
            if (sslSocketFactory != null) {
                if (trustManager != null) {
                    builder.sslSocketFactory(sslSocketFactory, trustManager);
                } else {
                    // Without a trust manager the one-argument overload is used, which leaves
                    // OkHttp to work out the trust manager itself.
                    builder.sslSocketFactory(sslSocketFactory);
                }
            }
            if (hostnameVerifier != null) {
                builder.hostnameVerifier(hostnameVerifier);
            }
        } else {
            try {
                X509TrustManager trustManager = new PermissiveTrustManager();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, null);
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            } catch (NoSuchAlgorithmException e) {
                logger.warn("SSLContext create failed\n", e);
            } catch (KeyManagementException e) {
                logger.warn("SSLContext init failed\n", e);
            }
            builder.hostnameVerifier(new PermissiveHostnameVerifier());
        }

        OkHttpClient client = builder.build();
        // Offers the com.galsario.remote subprotocol in the handshake request.
        Request request = new Request.Builder()
                .url(address)
                .addHeader("Sec-WebSocket-Protocol", "com.galsario.remote")
                .build();
        ProbeListener listener = new ProbeListener();

        WebSocket ws = client.newWebSocket(request, listener);
        // Blocks until onOpen or onFailure has run. When the server does not answer, only the
        // client timeouts bound this wait.
        final boolean isOpened = listener.awaitResult();
        if (isOpened) {
            ws.close(1000, "Bye");
        }
        logger.trace("result:{}", isOpened);
        return isOpened;
    }

    public WebSocketProbe setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        logger.trace("verifier={}", hostnameVerifier);
        this.hostnameVerifier = hostnameVerifier;
        return this;
    }

    /**
     * Passing null here clears any trust manager set earlier.
     */
    public WebSocketProbe setSocketFactory(SSLSocketFactory factory) {
        logger.trace("factory={}", factory);
        return setSocketFactory(factory, null);
    }

    public WebSocketProbe setSocketFactory(SSLSocketFactory factory, X509TrustManager trustManager) {
        logger.trace("factory={} trustManager={}", factory, trustManager);
        this.sslSocketFactory = factory;
        this.trustManager = trustManager;
        return this;
    }

    private static class ProbeListener extends WebSocketListener {
        /**
         * Written only inside the synchronized callbacks, and read under the same lock by
         * awaitResult.
         */
        private boolean opened;
        // set once the handshake has either succeeded or failed
        private boolean completed;

        @Override
        public synchronized void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
            logger.trace("ws={} response={}", webSocket, response);
            opened = true;
            completed = true;
            // Because completed is checked under this lock before waiting, a result that arrives
            // before awaitResult starts is not missed.
            notify();
        }

        @Override
        public synchronized void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, @Nullable Response response) {
            logger.trace("ws={} response={} - {}", webSocket, response, t.getMessage());
            opened = false;
            completed = true;
            notify();
        }

        @Override
        public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
            logger.trace("ws={} code={} reason=<{}>", webSocket, code, reason);
        }

        @Override
        public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
            logger.trace("ws={} code={} reason=<{}>", webSocket, code, reason);
            // Answers the server's close frame with code 1000 so the closing handshake finishes.
            webSocket.close(1000, null);
        }

        public synchronized boolean awaitResult() {
            logger.trace("+");
            try {
                // An interrupt ends the wait early and returns opened as it stands, which is false
                // unless onOpen has already run.
                if (!completed) {
                    wait();
                }
            } catch (InterruptedException ignore) {
            }
            logger.trace("- {}", opened);
            return opened;
        }

        /**
         * Timed variant: it returns false if neither callback arrives within millis.
         */
        public synchronized boolean awaitResult(int millis) {
            logger.trace("timeoutMillis={}", millis);
            try {
                if (!completed) {
                    wait(millis);
                }
            } catch (InterruptedException ignore) {
            }
            return opened;
        }
    }
}
