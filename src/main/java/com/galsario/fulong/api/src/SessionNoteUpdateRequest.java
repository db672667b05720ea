/*
 * Builds the PUT request that replaces the subject and notes of one session within a support
 * session. It uses API code 106, and its path is the same one SessionNotesRequest reads from.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest;

import java.util.Locale;

/**
 * Update Support Session Notes
 */
public class SessionNoteUpdateRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 106;
    }

    @Override
    public String getActionName() {
        return "ss_session_note_update";
    }

    @Override
    public ExecutorRequest.HttpMethod getHttpMethod() {
        return ExecutorRequest.HttpMethod.PUT;
    }

    public SessionNoteUpdateRequest(FulongContext context, String teamId, String supportSessionId, String sessionId, String subject, String notes) {
        super(context);
        // For team "7", support session "12" and session "3", the path is
        // "teams/7/service_desk/support_sessions/12/sessions/3/notes".
        setPath(String.format(
                Locale.getDefault(),
                "teams/%s/service_desk/support_sessions/%s/sessions/%s/notes",
                teamId,
                supportSessionId,
                sessionId
                )
        );
        // Both fields are added even when null; neither is optional here.
        addParam("subject", subject);
        addParam("notes", notes);
    }
}
