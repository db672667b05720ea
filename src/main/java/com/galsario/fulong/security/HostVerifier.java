package com.galsario.fulong.security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Host check for uploads: the platform's check, or a leaf certificate the user trusted for this
 * host (CertificateManager.addCertificate under the host's name) whatever names it holds.
 */
public class HostVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
            return true;
        }
        try {
            return CertificateManager.getInstance().isTrusted(hostname, session.getPeerCertificates()[0]);
        } catch (javax.net.ssl.SSLPeerUnverifiedException e) {
            return false;
        }
    }
}
