/*
 * Checks whether an HTTPS endpoint answers by POSTing an empty JSON object; only status 200 counts
 * as success. With secured set, the socket factory and hostname verifier from the setters are
 * applied when present, and otherwise the platform defaults stay. Without it, a TLS context built
 * on PermissiveTrustManager and a PermissiveHostnameVerifier are used instead. I/O failures end in
 * false rather than an exception.
 */
package com.galsario.streamer.service;

import com.galsario.fulong.security.PermissiveTrustManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.PermissiveHostnameVerifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpsProbe implements Pinger {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;

    @Override
    public boolean ping(String address, boolean secured) {
        boolean result = false;
        try {
            final URL url = new URL(address);
            // The address must use the https scheme for this cast to hold.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Asks the server to close the connection after this single exchange.
            connection.setRequestProperty("Connection", "Close");
            // Connect and read are each bounded at 5 seconds, so a stalled phase gives up after
            // that long.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (secured) {
                if (sslSocketFactory != null) {
                    connection.setSSLSocketFactory(sslSocketFactory);
                }
                if (hostnameVerifier != null) {
                    connection.setHostnameVerifier(hostnameVerifier);
                }
            } else {
                try {
                    X509TrustManager trustManager = new PermissiveTrustManager();
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[]{trustManager}, null);
                    connection.setSSLSocketFactory(sslContext.getSocketFactory());
                } catch (NoSuchAlgorithmException e) {
                    logger.warn("SSLContext create failed\n", e);
                } catch (KeyManagementException e) {
                    logger.warn("SSLContext init failed\n", e);
                }
                connection.setHostnameVerifier(new PermissiveHostnameVerifier());
            }
            final byte[] content = "{}".getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            // Fixed-length streaming sends the 2-byte body with a Content-Length header instead of
            // buffering or chunking it.
            connection.setFixedLengthStreamingMode(content.length);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(content);
            } catch (IOException e) {
                logger.warn("Failed to write request content - {}", e.getMessage());
            }

            // Any status other than 200, including other 2xx codes such as 204, counts as a failed
            // probe.
            result = connection.getResponseCode() == HttpsURLConnection.HTTP_OK;
            connection.disconnect();
        } catch (IOException e) {
            logger.warn("Failed to probe - {}", e.getMessage());
        }
        return result;
    }

    /**
     * Applied only when ping is called with secured true; null leaves the default verifier in
     * place.
     */
    public HttpsProbe setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
        return this;
    }

    public HttpsProbe setSocketFactory(SSLSocketFactory factory) {
        this.sslSocketFactory = factory;
        return this;
    }
}
