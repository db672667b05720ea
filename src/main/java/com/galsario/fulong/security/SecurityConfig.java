package com.galsario.fulong.security;

import java.security.cert.X509Certificate;

/**
 * Hooks of the client's TLS setup.
 */
public final class SecurityConfig {

    /** Told of a server chain the trust check refused, with the reason. */
    public interface CertificateCallback {
        void onServerCertificates(X509Certificate[] chain, String errMsg);
    }

    private SecurityConfig() {
    }
}
