package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.FulongExecutor;
import com.galsario.fulong.executor.TaskExecutor;
import com.galsario.fulong.response.ApiResponse;

import com.galsario.http.security.HttpSecurity;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A chain of Fulong API requests run on the context's executor. start() calls onResult(0, null,
 * 0, null); a subclass submits its first request there with submitRequest(step, api), and each
 * answer comes back to onResult under its step with a step result: 2 when the server answered
 * HTTP 200 (read the API code from the response), else the failure code below. A subclass ends
 * every onResult with super.onResult, which retries the request after setDoDelay, goes on while
 * requests are pending, and otherwise finishes: the listener gets the final code, from
 * computeResultCode(http, api code) then adjustResultCode for an answer that came, else from the
 * failure.
 *
 * <p>Final codes: 1 cancelled, 2 success, 3 refused credentials, 6 proxy authentication, 7
 * timeout, 8 other failure, 9 server error, 11 certificate expired, 12 certificate untrusted,
 * 13 certificate not yet valid.
 */
public class FulongTask {

    /** Told each step (finished false) and once at the end (finished true). */
    public interface TaskCallback {
        void onTaskFinished(FulongTask task, int resultCode, boolean finished);
    }

    protected static final Logger log = LoggerFactory.getLogger("ST-Fulong");

    public static final int RESULT_CANCELLED = 1;
    public static final int RESULT_SUCCESS = 2;
    public static final int RESULT_AUTH_FAILED = 3;
    public static final int RESULT_PROXY_AUTH = 6;
    public static final int RESULT_TIMEOUT = 7;
    public static final int RESULT_FAILED = 8;
    public static final int RESULT_SERVER_ERROR = 9;
    public static final int RESULT_CERT_EXPIRED = 11;
    public static final int RESULT_CERT_UNTRUSTED = 12;
    public static final int RESULT_CERT_NOT_YET_VALID = 13;

    /** How often one request is resent after setDoDelay. */
    private static final int MAX_RETRY = 3;

    private final FulongContext context;
    private volatile TaskCallback listener;
    private volatile boolean cancelled;
    private volatile boolean finished;
    private final AtomicInteger pending = new AtomicInteger();
    private int submitted;
    private long doDelay;
    private int retries;
    private volatile ApiResponse lastResponse;
    private volatile TaskResult resultObject;

    public FulongTask(FulongContext context) {
        this.context = context;
    }

    public FulongContext getConfig() {
        return context;
    }

    public void setListener(TaskCallback listener) {
        this.listener = listener;
    }

    public void start() {
        cancelled = false;
        finished = false;
        context.getExecutor().execute(() -> dispatch(0, null, 0, null));
    }

    public void startWithListener(TaskCallback listener) {
        setListener(listener);
        start();
    }

    /** Stops the chain; the listener hears code 1 once the running request ends. */
    public void cancel() {
        cancelled = true;
    }

    public ApiResponse getLastResponse() {
        return lastResponse;
    }

    /** HTTP status, message, API code and details of the last answer; null before one came. */
    public TaskResult getResultObject() {
        return resultObject;
    }

    /**
     * The server's chain when the last request failed its certificate check, else null: the
     * platform's trust check names it in the CertPathValidatorException it refuses with.
     */
    public X509Certificate[] getCertificates() {
        ApiResponse response = lastResponse;
        return response == null ? null : HttpSecurity.getRefusedChain(response.getException());
    }

    /** Runs the request on the context's executor; its answer comes to onResult under step. */
    protected void submitRequest(int step, BaseApi api) {
        submitted++;
        pending.incrementAndGet();
        api.setCallback((requestId, request, code, response) -> {
            pending.decrementAndGet();
            lastResponse = response;
            recordResult(response);
            if (request.isTokenRequired() && response.getExecutionResult() == TaskExecutor.ExecutionResult.HTTP_RESULT_SUCC) {
                context.getAuthManager().onApiResult(response);
            }
            context.getPolicy().dispatch(response.getCommandJson());
            context.getClientManager().dispatch(response.getCommandJson());
            dispatch(requestId, request, stepResult(response), response);
            return true;
        });
        context.getExecutor().execute(() -> FulongExecutor.execute(step, api, api));
    }

    private void dispatch(int step, BaseApi api, int result, ApiResponse response) {
        submitted = 0;
        doDelay = 0;
        if (step == 0) {
            retries = 0;
        }
        onResult(step, api, result, response);
    }

    /**
     * The base step: retry, go on or finish. Subclasses submit their next request and then return
     * this.
     *
     * @return true when the task has finished
     */
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse response) {
        if (finished) {
            return true;
        }
        if (cancelled) {
            return finish(RESULT_CANCELLED);
        }
        if (doDelay > 0 && api != null && retries < MAX_RETRY) {
            retries++;
            sleep(doDelay);
            submitRequest(step, api);
        }
        if (submitted > 0 || pending.get() > 0) {
            notifyListener(result, false);
            return false;
        }
        return finish(response == null ? RESULT_SUCCESS : finalResult(response));
    }

    /**
     * The final code of an API answer: 200 with 20200 is success, 200 with a refused-credentials
     * code 3, proxy authentication 6, timeout 7, server errors 9, all else 8.
     */
    protected int computeResultCode(int httpCode, int apiCode) {
        switch (httpCode) {
            case 200:
                switch (apiCode) {
                    case 20200:
                        return RESULT_SUCCESS;
                    case 41401:
                    case 41403:
                    case 41404:
                    case 41409:
                        return RESULT_AUTH_FAILED;
                    default:
                        return RESULT_FAILED;
                }
            case 407:
                return RESULT_PROXY_AUTH;
            case 408:
                return RESULT_TIMEOUT;
            case 500:
            case 503:
                return RESULT_SERVER_ERROR;
            default:
                return RESULT_FAILED;
        }
    }

    /** A last say on the final code of an answer; the base code stands here. */
    protected int adjustResultCode(int baseCode, int httpCode, int apiCode, ApiResponse response) {
        return baseCode;
    }

    /** Blocks the task's thread; an interrupt ends the wait early. */
    protected void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends the request just answered again after the delay (at most three times). */
    protected void setDoDelay(long millis) {
        doDelay = millis;
    }

    private int stepResult(ApiResponse response) {
        if (response.getExecutionResult() == TaskExecutor.ExecutionResult.HTTP_RESULT_SUCC) {
            return response.getHttpResult() == 200 ? RESULT_SUCCESS : computeResultCode(response.getHttpResult(), response.getCode());
        }
        return failureCode(response.getException());
    }

    private int finalResult(ApiResponse response) {
        if (response.getExecutionResult() == TaskExecutor.ExecutionResult.HTTP_RESULT_SUCC) {
            int base = computeResultCode(response.getHttpResult(), response.getCode());
            return adjustResultCode(base, response.getHttpResult(), response.getCode(), response);
        }
        return failureCode(response.getException());
    }

    private static int failureCode(Exception e) {
        if (e instanceof SocketTimeoutException || e instanceof InterruptedIOException) {
            return RESULT_TIMEOUT;
        }
        if (e instanceof SSLHandshakeException) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof CertificateExpiredException) {
                    return RESULT_CERT_EXPIRED;
                }
                if (t instanceof CertificateNotYetValidException) {
                    return RESULT_CERT_NOT_YET_VALID;
                }
            }
            return RESULT_CERT_UNTRUSTED;
        }
        return RESULT_FAILED;
    }

    private void recordResult(ApiResponse response) {
        resultObject = new TaskResult.Builder()
                .withCodeAndMessage(response.getHttpResult(), response.getMessage())
                .withSubCodeAndDetails(response.getCode(), response.getDetails())
                .build();
    }

    private boolean finish(int code) {
        finished = true;
        notifyListener(code, true);
        return true;
    }

    private void notifyListener(int code, boolean done) {
        TaskCallback l = listener;
        if (l != null) {
            l.onTaskFinished(this, code, done);
        }
    }
}
