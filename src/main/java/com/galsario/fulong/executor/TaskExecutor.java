package com.galsario.fulong.executor;

import java.io.IOException;

/**
 * Types shared by the request executor and its callers: the outcome of one HTTP exchange and the
 * callback a request gets it through.
 */
public final class TaskExecutor {

    /** Whether the exchange completed (any HTTP status) or failed before a response came. */
    public enum ExecutionResult {
        HTTP_RESULT_SUCC,
        HTTP_RESULT_FAILED
    }

    /** What a request is told when it has run. */
    public interface ExecutorCallback {
        /** @return true when the result was handled */
        boolean onResult(int requestId, TaskResult result);

        /** The host could not be reached (connect failure, unknown host, TLS failure). */
        void onHostFailed(String host, int port);
    }

    /** Outcome of one exchange: status, body text and headers, or the exception that ended it. */
    public static class TaskResult {
        private final ExecutionResult resultCode;
        private final int httpCode;
        private final String body;
        private final com.galsario.http.base.HttpResponse response;
        private final IOException exception;

        TaskResult(ExecutionResult resultCode, int httpCode, String body, com.galsario.http.base.HttpResponse response, IOException exception) {
            this.resultCode = resultCode;
            this.httpCode = httpCode;
            this.body = body;
            this.response = response;
            this.exception = exception;
        }

        public ExecutionResult getResultCode() {
            return resultCode;
        }

        /** The HTTP status, -1 when the exchange failed. */
        public int getHttpCode() {
            return httpCode;
        }

        public String getBody() {
            return body;
        }

        public String getHeader(String name) {
            return response == null ? null : response.getHeader(name);
        }

        public IOException getException() {
            return exception;
        }
    }

    private static volatile boolean logEnabled = true;

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    private TaskExecutor() {
    }
}
