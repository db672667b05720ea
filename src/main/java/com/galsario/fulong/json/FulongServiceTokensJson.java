package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Data of a service-token answer: the token made or asked for, the device's tokens, client sessions and the support session.
 */
public class FulongServiceTokensJson {
    @SerializedName("token")
    private FulongServiceTokenJson token;
    @SerializedName("tokens")
    private List<FulongServiceTokenJson> tokens;
    @SerializedName("client_sessions")
    private List<FulongClientSessionsJson> clientSessions;
    @SerializedName("support_session")
    private FulongTokenSupportSessionJson supportSession;

    public FulongServiceTokenJson getToken() {
        return token;
    }

    public List<FulongServiceTokenJson> getTokens() {
        return tokens;
    }

    public List<FulongClientSessionsJson> getClientSessions() {
        return clientSessions;
    }

    public FulongTokenSupportSessionJson getSupportSession() {
        return supportSession;
    }
}
