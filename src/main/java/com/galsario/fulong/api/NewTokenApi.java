/*
 * Creates a POST to "service" through a Builder that adds one parameter per setter call. The
 * builder starts with dev_uuid, and build() will not return the request until category, kind, mode
 * and status have each been set. The string setters skip null or empty values. The request carries
 * the session token, because isTokenRequired() is not overridden.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import util2.StringUtils;

/**
 * POST to "service". Only Builder can create it.
 */
public class NewTokenApi extends BaseApi {

    private NewTokenApi(final FulongContext s) {
        super(s);
        this.setPath("service");
    }


    @Override
    public int getApiCode() {
        return API_NEW_TOKEN;
    }


    @Override
    public String getActionName() {
        return "new_token";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }


    /**
     * Holds the one request being filled; build() returns that same instance, so setters called
     * after build() still change it.
     */
    public static class Builder {
        private NewTokenApi api;
        /**
         * Flags for the four required numeric parameters; only the matching setter sets each one.
         */
        private boolean hasCategory;
        private boolean hasStatus;
        private boolean hasKind;
        private boolean hasMode;

        public Builder(final FulongContext s) {
            api = new NewTokenApi(s);
            api.addParam("dev_uuid", s.getDevUuid());
        }

        /**
         * Checks category, kind, mode and status in that order and throws IllegalArgumentException
         * naming the first one missing, e.g. with only category and kind set the message is "mode
         * is empty".
         */
        public NewTokenApi build() {
            if (!hasCategory) {
                throw new IllegalArgumentException("category is empty");
            }
            if (!hasKind) {
                throw new IllegalArgumentException("kind is empty");
            }
            if (!hasMode) {
                throw new IllegalArgumentException("mode is empty");
            }
            if (!hasStatus) {
                throw new IllegalArgumentException("status is empty");
            }
            return api;
        }


        /**
         * Optional: a null or empty card adds nothing.
         */
        public Builder setCard(String card) {
            if (StringUtils.isEmpty(card)) {
                return this;
            }
            api.addParam("card", card);
            return this;
        }

        /**
         * Ints are sent as decimal strings, e.g. 3 becomes "3".
         */
        public Builder setCategory(int category) {
            api.addParam("category", String.valueOf(category));
            hasCategory = true;
            return this;
        }

        public Builder setIssue(String issue) {
            if (StringUtils.isEmpty(issue)) {
                return this;
            }
            api.addParam("issue", issue);
            return this;
        }

        public Builder setKind(int kind) {
            api.addParam("kind", String.valueOf(kind));
            hasKind = true;
            return this;
        }

        public Builder setMode(int mode) {
            api.addParam("mode", String.valueOf(mode));
            hasMode = true;
            return this;
        }

        public Builder setStatus(int status) {
            api.addParam("status", String.valueOf(status));
            hasStatus = true;
            return this;
        }

        public Builder setTargetDevUuid(String targetDevUuid) {
            if (StringUtils.isEmpty(targetDevUuid)) {
                return this;
            }
            api.addParam("target_dev_uuid", targetDevUuid);
            return this;
        }

        public Builder setTeamCode(String teamCode) {
            if (StringUtils.isEmpty(teamCode)) {
                return this;
            }
            api.addParam("team_code", teamCode);
            return this;
        }

        public Builder setToken(String token) {
            if (StringUtils.isEmpty(token)) {
                return this;
            }
            api.addParam("token", token);
            return this;
        }

        public Builder setName(String name) {
            if (StringUtils.isEmpty(name)) {
                return this;
            }
            api.addParam("name", name);
            return this;
        }


    }
}
