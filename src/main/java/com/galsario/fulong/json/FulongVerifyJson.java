package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Data of a sign-in (user/verify) answer: the user with its tokens, an xauth session id when a second sign-in step is needed, and the notices to show.
 */
public class FulongVerifyJson {
    @SerializedName("user")
    private FulongUserJson user;
    @SerializedName("xauth")
    private String xauth;
    @SerializedName("backend_info")
    private FulongBackendInfoJson backendInfo;
    @SerializedName("notifications")
    private List<FulongNotificationJson> notifications;

    public FulongUserJson getUser() {
        return user;
    }

    public FulongBackendInfoJson getBackendInfo() {
        return backendInfo;
    }

    public String getXauth() {
        return xauth;
    }

    public List<FulongNotificationJson> getNotifications() {
        return notifications;
    }

    /** The signed-in user and the tokens the server handed out. */
    public static class FulongUserJson {
        @SerializedName("auth_token")
        private String authToken;
        @SerializedName("jwt_tokens")
        private FulongJWTTokensJson jwtTokens;

        public String getAuthToken() {
            return authToken;
        }

        public FulongJWTTokensJson getJWTTokens() {
            return jwtTokens;
        }
    }

    /** A JWT access/refresh pair with lifetimes in seconds. */
    public static class FulongJWTTokensJson {
        @SerializedName("access_token")
        private String accessToken;
        @SerializedName("access_token_ttl")
        private Integer accessTokenTTL;
        @SerializedName("refresh_token")
        private String refreshToken;
        @SerializedName("refresh_token_ttl")
        private Integer refreshTokenTTL;

        public String getAccessToken() {
            return accessToken;
        }

        public Integer getAccessTokenTTL() {
            return accessTokenTTL;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public Integer getRefreshTokenTTL() {
            return refreshTokenTTL;
        }
    }
}
