/*
 * Builds the token-less PUT to "user/verify" that signs a user in, and parses the response into
 * FulongVerifyJson. The private constructor fills device, account, capability and password
 * parameters from the context. UserVerifyBuilder is the only way to create it: it adds SSO fields
 * when the auth info reports SSO, then optional setters add refresh-token and security-code
 * parameters before build() returns the same instance.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.fulong.keystore.KeyStoreInfo;

import java.lang.reflect.Type;

public class UserVerifyApi extends BaseApi {

    @Override
    public int getApiCode() {
        return API_LOGIN;
    }

    @Override
    public Type getResponseType() {
        return FulongVerifyJson.class;
    }

    @Override
    public String getActionName() {
        return "signin";
    }

    @Override
    public boolean isTokenRequired() {
        return false;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }


    private UserVerifyApi(final FulongContext s, final boolean auto) {
        super(s);
        this.setPath("user/verify");
        // os is the context's OS type as a decimal string.
        String osType = "" + s.getOsType();
        addParam("os", osType);
        addParam("email", s.getEmail());
        addParam("dev_uuid", s.getDevUuid());
        addParam("dev_name", s.getDevName());
        // The auto flag is sent as "1" or "0".
        String autoValue = (auto) ? "1" : "0";
        addParam("auto_login", autoValue);
        // Capability is sent twice, as its numeric value and as its hex form.
        addParam("capability", "" + s.getCapability().getValue());
        addParam("capability_hex", s.getCapability().getHex());

        //for KeyStore role
        KeyStoreInfo keyStoreInfo = s.getAuthInfo().getKeyStoreInfo();
        String password = s.getPassword();
        // With key-store auth enabled, the password is encrypted by the key store's cipher when
        // one exists, and sent unchanged when the cipher is null.
        if (keyStoreInfo != null && keyStoreInfo.isEnabled()) {
            addParam("auth_m", keyStoreInfo.getAuthMethod());
            addParam("auth_i", String.valueOf(keyStoreInfo.getAuthIndex()));
            KeyStoreInfo.KeyCipher cipher = keyStoreInfo.getCipher();
            password = cipher != null ? cipher.encrypt(password) : password;
        }

        addParam("password", password);
        // Each team id and the on-premise host is sent only when it is non-null.
        if (s.getStbTeamId() != null) {
            addParam("stb_team_id", String.valueOf(s.getStbTeamId()));
        }
        if (s.getSosTeamId() != null) {
            addParam("sos_team_id", String.valueOf(s.getSosTeamId()));
        }
        if (s.getStaTeamId() != null) {
            addParam("sta_team_id", String.valueOf(s.getStaTeamId()));
        }
        if (s.getOnPremiseHost() != null) {
            addParam("on_premise_host", s.getOnPremiseHost());
        }
    }

    public static class UserVerifyBuilder {

        UserVerifyApi api;

        public UserVerifyBuilder(final FulongContext s, final boolean auto) {
            api = new UserVerifyApi(s, auto);
            // Added after the constructor has already added password (and auth_m and auth_i when
            // the key store is enabled), this time with "sso", an empty auth_i and the session's
            // unencrypted password.
            if (s.getAuthInfo().isSso()) {
                api.addParam("auth_m", "sso");
                api.addParam("auth_i", "");
                api.addParam("password", api.getSession().getPassword());
            }
        }

        public UserVerifyApi build() {
            return api;
        }


        public UserVerifyBuilder setRefreshToken(String refreshToken) {
            api.addParam("refresh_token", refreshToken);
            return this;
        }

        /**
         * trust is sent as "1" or "0"; method and code are sent as given.
         */
        public UserVerifyBuilder setSecurity(String method, String code, boolean trust) {
            api.addParam("security_method", method);
            api.addParam("security_code", code);
            api.addParam("security_trust", trust ? "1" : "0");
            return this;
        }
    }
}
