package com.galsario.fulong.auth;

import com.galsario.fulong.FulongContext;

/**
 * A session token the server handed out at sign-in, for one context.
 */
public class AuthToken {

    private final FulongContext context;
    private final String token;

    public AuthToken(FulongContext context, String token) {
        this.context = context;
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
