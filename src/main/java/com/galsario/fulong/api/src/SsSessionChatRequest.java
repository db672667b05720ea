/*
 * Fetches the chat of one session within a team's support session and reads the reply as
 * FulongSSSessionChatJson (action ss_session_chat, code 108).
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongSSSessionChatJson;

import java.lang.reflect.Type;
import java.util.Locale;

public class SsSessionChatRequest extends BaseApi {

    public SsSessionChatRequest(FulongContext config, String teamCode,
                                String supportSessionId, String sessionId) {
        super(config);
        // The three string ids fill the path in the order team, support session, session; a null
        // id appears as the text 'null'.
        setPath(String.format(Locale.getDefault(),
                "teams/%s/service_desk/support_sessions/%s/sessions/%s/chat",
                teamCode, supportSessionId, sessionId));
    }

    @Override
    public int getApiCode() {
        return 108;
    }

    @Override
    public Type getResponseType() {
        return FulongSSSessionChatJson.class;
    }

    @Override
    public String getActionName() {
        return "ss_session_chat";
    }
}
