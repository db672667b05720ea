package com.galsario.fulong.security;

import java.security.KeyStore;

/**
 * The app's trust store (the certificates the user chose to trust), which CertificateManager
 * trusts besides the platform's.
 */
public final class FulongSecurity {

    private static volatile KeyStore keyStore;

    public static void setKeyStore(KeyStore store) {
        keyStore = store;
    }

    public static KeyStore getKeyStore() {
        return keyStore;
    }

    private FulongSecurity() {
    }
}
