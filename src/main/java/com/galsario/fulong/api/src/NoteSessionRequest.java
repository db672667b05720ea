/*
 * Builds the POST request that saves a note and subject for one session, sent to the
 * "note_session" path with API code 49. Only the builder can create it; its constructor adds the
 * device id and session id, and the setters add the two text fields.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest;

/**
 * NoteSession. save session notes
 */
public class NoteSessionRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 49;
    }

    @Override
    public String getActionName() {
        return "note_session";
    }

    @Override
    public ExecutorRequest.HttpMethod getHttpMethod() {
        return ExecutorRequest.HttpMethod.POST;
    }

    private NoteSessionRequest(FulongContext context) {
        super(context);
        setPath("note_session");
    }

    /**
     * Builder for NoteSessionRequest
     */
    public static class NoteSessionRequestBuilder {
        private NoteSessionRequest request;

        /**
         * Both required fields are added here, so a built request always carries dev_uuid and
         * session_id even if no setter is called.
         */
        public NoteSessionRequestBuilder(FulongContext context, String session_id) {
            request = new NoteSessionRequest(context);
            request.addParam("dev_uuid", context.getDevUuid());
            request.addParam("session_id", session_id);
        }

        public NoteSessionRequest build() {
            return request;
        }

        /**
         * The note and subject setters add their values with no null check, unlike the guarded
         * setters of other builders.
         */
        public NoteSessionRequestBuilder setNote(String note) {
            request.addParam("note", note);
            return this;
        }

        public NoteSessionRequestBuilder setSubject(String subject) {
            request.addParam("subject", subject);
            return this;
        }
    }
}
