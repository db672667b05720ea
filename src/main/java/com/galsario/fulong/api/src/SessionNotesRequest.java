/*
 * Builds the request that reads the notes of one session within a support session. It is decoded
 * as FulongSSSessionNoteJson, and the HTTP method is left to BaseApi.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongSSSessionNoteJson;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Get notes of specified session
 */
public class SessionNotesRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 105;
    }

    @Override
    public Type getResponseType() {
        return FulongSSSessionNoteJson.class;
    }

    @Override
    public String getActionName() {
        return "ss_session_note";
    }

    public SessionNotesRequest(FulongContext context, String teamId, String supportSessionId, String sessionId) {
        super(context);
        // This path matches the one SessionNoteUpdateRequest writes to; the two differ only in
        // method and parameters.
        setPath(String.format(
                Locale.getDefault(),
                "teams/%s/service_desk/support_sessions/%s/sessions/%s/notes",
                teamId,
                supportSessionId,
                sessionId
                        )
        );
    }
}
