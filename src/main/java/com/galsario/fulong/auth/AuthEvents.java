package com.galsario.fulong.auth;

/**
 * Authorisation events of one account, reported by AuthManager.
 */
public final class AuthEvents {

    public interface Listener {
        /** A request was refused for its credentials; code is the API result code. */
        void onAuthFailed(String message, int code);

        /** A request with the session token succeeded after a failure (or for the first time). */
        void onAuthSuccess();

        /** The failure state was reset. */
        void onAuthCleared();
    }

    private AuthEvents() {
    }
}
