/*
 * Immutable, serializable option set for a portal login, holding only the autoRetry flag; the
 * builder's value is copied into the final field at build time, so later builder changes don't
 * affect options already built.
 */
package com.galsario.streamer.portal;

import java.io.Serializable;

public class AuthOption implements Serializable {
    public static String tag = "AuthOption";

    public final boolean autoRetry;

    @Override
    public String toString() {
        return "AuthOption{" +
                "autoRetry=" + autoRetry +
                '}';
    }

    private AuthOption(AuthOptionBuilder builder) {
        this.autoRetry = builder.autoRetry;
    }

    public static class AuthOptionBuilder {
        private boolean autoRetry;

        public AuthOption build() {
            return new AuthOption(this);
        }

        public AuthOptionBuilder setAutoRetry(boolean enabled) {
            this.autoRetry = enabled;
            return this;
        }
    }
}
