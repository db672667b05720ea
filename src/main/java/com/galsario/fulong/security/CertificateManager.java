package com.galsario.fulong.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust for the client's own connections: the platform's, the app's trust store (FulongSecurity)
 * and certificates the user accepted (addCertificate). A refused chain is handed to the callback
 * before the check fails, so the user can be asked to trust it and the request retried. Each
 * getInstance() is a manager of its own, so the chain goes to the callback its caller set; the
 * accepted certificates are one store for the process.
 */
public final class CertificateManager {

    private static final Map<String, X509Certificate> accepted = new LinkedHashMap<>();
    private volatile SecurityConfig.CertificateCallback callback;

    public static CertificateManager getInstance() {
        return new CertificateManager();
    }

    public void setCertificateCallback(SecurityConfig.CertificateCallback callback) {
        this.callback = callback;
    }

    /** Trusts the certificate from now on; token names it (e.g. the host it was accepted for). */
    public void addCertificate(String token, X509Certificate certificate) {
        synchronized (accepted) {
            accepted.put(token, certificate);
        }
    }

    boolean isTrusted(Certificate certificate) {
        synchronized (accepted) {
            return accepted.containsValue(certificate);
        }
    }

    /** Whether the certificate was accepted under this token (the host it was accepted for). */
    boolean isTrusted(String token, Certificate certificate) {
        synchronized (accepted) {
            return certificate.equals(accepted.get(token));
        }
    }

    /** A trust manager over the current trust; made anew per call, so later additions count. */
    public X509TrustManager getTrustManager() {
        final X509TrustManager platform = trustManager(null);
        final KeyStore store = FulongSecurity.getKeyStore();
        final X509TrustManager app = store == null ? null : trustManager(store);
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                platform.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    platform.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    if (chain.length > 0 && isTrusted(chain[0])) {
                        return;
                    }
                    try {
                        if (app == null) {
                            throw e;
                        }
                        app.checkServerTrusted(chain, authType);
                    } catch (CertificateException refused) {
                        SecurityConfig.CertificateCallback cb = callback;
                        if (cb != null) {
                            cb.onServerCertificates(chain, refused.getMessage());
                        }
                        throw refused;
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return platform.getAcceptedIssuers();
            }
        };
    }

    private static X509TrustManager trustManager(KeyStore store) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no X509TrustManager");
    }
}
