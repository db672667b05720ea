package com.galsario.fulong.auth;

import com.galsario.fulong.response.ApiResponse;

import java.util.List;

/**
 * Keeps the session token of an account and tells the listener when the server accepts or refuses
 * it. Tokens from sign-in are saved here; every token-carrying response is reported here.
 */
public class AuthManager {

    private final AuthInfo authInfo;
    private volatile AuthEvents.Listener listener;
    private Boolean authorised;
    private JwtToken jwtToken;

    public AuthManager(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public void setListener(AuthEvents.Listener listener) {
        this.listener = listener;
    }

    /** Makes the token the session token of later requests; a JwtToken keeps its refresh part. */
    public synchronized void save(AuthToken token) {
        authInfo.setToken(token.getToken());
        if (token instanceof JwtToken) {
            jwtToken = (JwtToken) token;
        }
    }

    /**
     * Called with each API answer to a request that carried the session token. 20200 counts as
     * accepted, 40402 and 414xx as refused; the listener hears of each change.
     */
    public void onApiResult(ApiResponse response) {
        int code = response.getCode();
        Boolean now;
        if (code == 20200) {
            now = Boolean.TRUE;
        } else if (code == 40402 || code / 100 == 414) {
            now = Boolean.FALSE;
        } else {
            return;
        }
        synchronized (this) {
            if (now.equals(authorised)) {
                return;
            }
            authorised = now;
        }
        AuthEvents.Listener l = listener;
        if (l != null) {
            if (now) {
                l.onAuthSuccess();
            } else {
                List<String> details = response.getDetails();
                l.onAuthFailed(details.isEmpty() ? response.getMessage() : details.get(0), code);
            }
        }
    }

    /** Forgets the last verdict, so the next refusal is reported again. */
    public void reset() {
        synchronized (this) {
            authorised = null;
        }
        AuthEvents.Listener l = listener;
        if (l != null) {
            l.onAuthCleared();
        }
    }
}
