package com.galsario.fulong.auth;

import com.galsario.fulong.keystore.KeyStoreInfo;

/**
 * The credentials requests carry: the session token (sent with every request that needs one), the
 * keystore that encrypts passwords, and whether the account signs in through SSO.
 */
public class AuthInfo {

    private volatile String token;
    private final KeyStoreInfo keyStoreInfo;
    private final boolean sso;

    public AuthInfo(String token, KeyStoreInfo keyStoreInfo, boolean sso) {
        this.token = token;
        this.keyStoreInfo = keyStoreInfo;
        this.sso = sso;
    }

    public String getToken() {
        return token;
    }

    void setToken(String token) {
        this.token = token;
    }

    public KeyStoreInfo getKeyStoreInfo() {
        return keyStoreInfo;
    }

    public boolean isSso() {
        return sso;
    }
}
