package com.galsario.fulong.auth;

import com.galsario.fulong.FulongContext;

/**
 * A JWT access/refresh pair with their lifetimes (seconds); the access token serves as the session
 * token.
 */
public class JwtToken extends AuthToken {

    private final Integer accessTokenTtl;
    private final String refreshToken;
    private final Integer refreshTokenTtl;

    public JwtToken(FulongContext context, String accessToken, Integer accessTokenTtl, String refreshToken, Integer refreshTokenTtl) {
        super(context, accessToken);
        this.accessTokenTtl = accessTokenTtl;
        this.refreshToken = refreshToken;
        this.refreshTokenTtl = refreshTokenTtl;
    }
}
