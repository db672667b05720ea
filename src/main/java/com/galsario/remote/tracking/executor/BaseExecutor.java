/*
 * Base for request executors. Subclasses implement request() and run their work through execute(),
 * which submits it to a shared static thread pool and keeps the Future so that cancel() can
 * interrupt it. Response pairs a status code with a body stream; when logBody is on, the stream is
 * read, logged and replaced by an in-memory copy. classify() maps an exception chain to a
 * ResultCode for the ResultHandler. logBody, debugMode and the pool are static, so their setters
 * affect every instance.
 */
package com.galsario.remote.tracking.executor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.PasswordAuthentication;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseExecutor {

    private static final Logger logger = LoggerFactory.getLogger("ST-Tracking");

    public static class Response {
        private int statusCode;
        private InputStream stream;
        private String body;
        public Response(int statusCode, InputStream stream) {
            this.statusCode = statusCode;
            this.stream = stream;
            // logBody is read at construction, so changing it later does not affect existing
            // responses. If normalize fails, the field keeps the original stream.
            if (logBody && stream != null) {
                try {
                    this.stream = normalize(stream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Each line is trimmed and ended with "\n". Example: "  a \r\n b" becomes "a\nb\n". The
         * copy is encoded with the platform default charset.
         */
        private InputStream normalize(InputStream stream) throws IOException {
            BufferedReader reader;
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line.trim() + "\n");
            }
            logger.trace(sb.toString());
            return new ByteArrayInputStream(sb.toString().getBytes());
        }

        /**
         * The first call reads the stream and caches the trimmed text; later calls return the
         * cache without touching the stream. Each 1024-byte chunk is decoded on its own with the
         * default charset, and reading stops once read() returns 0 or -1.
         */
        public String readBody() throws IOException {
            if (body == null) {
                byte[] buf = new byte[1024];
                StringBuilder builder = new StringBuilder();
                int len;
                while ((len = stream.read(buf)) > 0) {
                    builder.append(new String(buf, 0, len));
                }
                body = builder.toString().trim();
            }

            return body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String toString() {
            return new StringBuffer()
                    .append("<")
                    .append(Integer.toHexString(hashCode()))
                    .append(" mStatusCode:" + statusCode)
                    .append(" mStream:" + stream)
                    .append(">")
                    .toString();
        }
    }

    protected static boolean logBody = false;
    protected static boolean debugMode = false;

    private boolean authEnabled = false;
    /**
     * One cached pool is shared by all executors; setExecutor only affects tasks submitted
     * afterwards.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Only the most recently submitted task is kept, so cancel() reaches that one alone.
     */
    private Future<?> task;
    private PasswordAuthentication credentials;

    public static enum ResultCode {
        RESULT_UNKNOWN, RESULT_SUCC, RESULT_FAILED, RESULT_TIMEOUT
    }

    public static interface ResultHandler {
        public boolean onComplete(ResultCode resultCode, String body, Response response);
    }

    public static void setLogBody(boolean value) {
        logBody = value;
    }

    public static void setDebugMode(boolean mode) {
        debugMode = mode;
    }

    public static void setExecutor(ExecutorService executor) {
        BaseExecutor.executor = executor;
    }

    public abstract void request(Request request, ResultHandler resultHandler);

    /**
     * Cancelling with true interrupts a running task. Clearing the reference makes a second call
     * do nothing.
     */
    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    protected final PasswordAuthentication getCredentials() {
        return credentials;
    }

    protected final boolean isAuthEnabled() {
        return authEnabled;
    }

    /**
     * Walks the whole cause chain, and a deeper match overwrites an outer one. A RuntimeException
     * caused by a SocketTimeoutException (an InterruptedIOException, itself an IOException) ends
     * as TIMEOUT. An InterruptedIOException caused by a plain IOException ends as FAILED. A chain
     * with no IOException stays UNKNOWN; SUCC is never returned.
     */
    protected ResultCode classify(Throwable throwable) {
        ResultCode resultCode = ResultCode.RESULT_UNKNOWN;
        Throwable current = throwable;

        while (current != null) {
            if (current instanceof IOException) {
                resultCode = ResultCode.RESULT_FAILED;
            }
            if (current instanceof InterruptedIOException) {
                resultCode = ResultCode.RESULT_TIMEOUT;
            }
            current = current.getCause();
        }
        return resultCode;
    }

    public void setAuth(boolean enabled, PasswordAuthentication credentials) {
        this.authEnabled = enabled;
        this.credentials = credentials;
    }

    /**
     * The wrapper logs any Exception thrown by the task; an Error still reaches the Future.
     */
    protected void execute(final Runnable task) {
        this.task = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
