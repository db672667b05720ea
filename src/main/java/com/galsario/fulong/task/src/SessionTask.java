package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.NoteSessionRequest;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;
import com.galsario.http.utils.StringUtils;

/**
 * Attaches a note to a session. Only SessionTaskBuilder can create it, and its build refuses an
 * empty sessionId.
 */
public class SessionTask extends FulongTask {
    private String sessionId;

    private String firstArg;

    private String secondArg;

    private SessionTask(FulongContext context) {
        super(context);
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // The mapping is crossed: secondArg becomes the subject and firstArg becomes the
                // note.
                NoteSessionRequest request = new NoteSessionRequest.NoteSessionRequestBuilder(getConfig(), sessionId)
                                                    .setSubject(secondArg)
                                                    .setNote(firstArg)
                                                    .build();
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        // For these inner codes the task calls sleep(2000L) before the base class
                        // sees the result. The list includes 50503, which PolicyTask does not
                        // handle. All other codes pass on directly, and nothing is stored.
                        switch (response.getCode()) {
                            case 40416:
                            case 40417:
                            case 40422:
                            case 41401:
                            case 41403:
                            case 41404:
                            case 42404:
                            case 50503:
                                sleep(2000L);
                                break;
                        }
                    }
                    break;
                }
            }
            break;
        }

        return super.onResult(sequence, src, code, response);
    }

    public static class SessionTaskBuilder {
        private SessionTask task;

        public SessionTaskBuilder(FulongContext context, String sessionId) {
            task = new SessionTask(context);
            task.sessionId = sessionId;
        }

        public SessionTask build() {
            // sessionId is checked only here, so the with-methods may be called in any order
            // before build.
            if (StringUtils.isEmpty(task.sessionId)) {
                throw new IllegalArgumentException("request sessionId is null!");
            }
            return task;
        }

        /**
         * These setters change the single task instance, even after build has returned it.
         */
        public SessionTaskBuilder withFirstArg(String arg) {
            task.firstArg = arg;
            return this;
        }

        public SessionTaskBuilder withSecondArg(String arg) {
            task.secondArg = arg;
            return this;
        }
    }
}
