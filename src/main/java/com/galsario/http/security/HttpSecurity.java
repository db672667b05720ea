package com.galsario.http.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the app's trust store for HTTPS: the certificates the user chose to trust.
 */
public class HttpSecurity {
    private static final Logger logger = LoggerFactory.getLogger("ST-HTTP");

    private static KeyStore keyStore;

    public static synchronized void setKeyStore(KeyStore store) {
        keyStore = store;
    }

    /**
     * A trust manager over the store set by setKeyStore, or null when none is set or it cannot be
     * read.
     */
    public static synchronized X509TrustManager getTrustManager() {
        if (keyStore == null) {
            return null;
        }
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            logger.warn("trust store unusable: {}", e.getMessage());
        }
        return null;
    }

    /**
     * The server's chain a refused handshake names, else null: the platform's trust check throws a
     * CertPathValidatorException holding it.
     */
    public static X509Certificate[] getRefusedChain(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof CertPathValidatorException && ((CertPathValidatorException) t).getCertPath() != null) {
                return ((CertPathValidatorException) t).getCertPath().getCertificates().toArray(new X509Certificate[0]);
            }
        }
        return null;
    }
}
