/*
 * Sends a tracking entry to the server configured in the shared TrackingContext, in one of two
 * ways. send() issues the request at once through HttpService and reports the status code via a
 * callback. enqueue() hands the serialized entry to a WorkManager job run by TrackingWorker. Both
 * paths read the context from RemoteTracking when called and stop silently when checkArguments
 * rejects the input. The UUID chosen in the constructor is the work request id, so getWorkInfo and
 * cancelWork reach the job that enqueue() submitted.
 */
package com.galsario.remote.tracking;

import androidx.lifecycle.LiveData;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.galsario.http.HttpService;
import com.galsario.http.base.HttpCall;
import com.galsario.http.base.HttpCallback;
import com.galsario.http.base.HttpRequest;
import com.galsario.http.base.HttpResponse;
import com.galsario.remote.tracking.worker.TrackingWorker;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tracker {
    private static final Logger logger = LoggerFactory.getLogger("ST-Tracking");
    private ResultListener listener;
    /**
     * Holds the most recent direct request so that cancel() can abort it.
     */
    private HttpCall call;
    /**
     * Set only by the callback: the HTTP status, or -1 on transport failure. It reads 0 until a
     * response arrives.
     */
    private int statusCode;
    private HttpService httpService;
    /**
     * Fixed for the life of this Tracker; enqueue, getWorkInfo and cancelWork all use this same
     * id.
     */
    private final UUID requestId;

    public Tracker() {
        // Captured once, so RemoteTracking must already hold an HttpService when a Tracker is
        // created.
        httpService = RemoteTracking.getInstance().getHttpService();
        requestId = UUID.randomUUID();
    }

    /**
     * Checks whether a tracking request can be sent.
     * @return true if the context is enabled and both content and headers are present
     */
    private boolean checkArguments(TrackingEntry content, TrackingContext trackingContext) {
        // Checks run in this order: null context, null content, disabled context, null headers. A
        // disabled context is logged only at trace level because it is an expected state, not an
        // error.
        if (trackingContext == null) {
            logger.error("TrackingContext Null Pointer exception");
            return false;
        }

        if (content == null) {
            logger.error("IllegalArgument, No content entry");
            return false;
        }

        if (!trackingContext.isEnabled()) {
            logger.trace("Disabled");
            return false;
        }

        if (trackingContext.getHeaders() == null) {
            logger.error("IllegalArgument, No header");
            return false;
        }

        return true;
    }

    @Deprecated
    public int getStatusCode() {
        return statusCode;
    }

    public LiveData<WorkInfo> getWorkInfo(WorkManager wm) {
        return wm.getWorkInfoByIdLiveData(this.requestId);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Deprecated
    public synchronized void send(TrackingEntry content) {
        logger.trace("");
        // Looked up on every call, so changes to the shared context apply to the next send.
        TrackingContext context = RemoteTracking.getInstance().getTracker();
        if (!checkArguments(content, context)) {
            return;
        }

        try {
            // The payload travels only in the Referer header, as the context headers string
            // followed by "," and the entry's serialized form.
            String referer = context.getHeaders().toString();
            // checkArguments already rejected null content, so the entry is always appended here.
            if (content != null) {
                referer = referer + "," + content.toString();
            }

            HttpRequest.Builder builder = new HttpRequest.Builder(context.getUrl().toString(), context.getPort())
                    .setMethod(HttpRequest.Method.GET)
                    .addHeader("Accept", "*/*")
                    .addHeader("User-Agent", context.getUserAgent())
                    .addHeader("Accept-Language", Locale.getDefault().getLanguage());
            logger.trace("Refer:{}", referer);

            if (!TrackingUtils.isEmpty(referer)) {
                builder.addHeader("Referer", referer);
            }

            // Returns immediately; the outcome reaches statusCode and the listener through the
            // callback below.
            call = httpService.newCall(builder.build(), callback);
        } catch (Throwable t) {
            logger.warn("Invalid argument:\n", t);
        }
    }

    public synchronized void enqueue(TrackingEntry content, WorkManager workManager) {
        logger.trace("");
        TrackingContext trackingContext = RemoteTracking.getInstance().getTracker();
        if (!checkArguments(content, trackingContext)) {
            return;
        }

        // Only the serialized entry goes into the job. The worker reads headers, URL and user
        // agent from the context when it runs, not when it is enqueued. When the worker asks for a
        // retry, WorkManager waits with exponential backoff starting at 10 seconds.
        workManager.enqueue(new OneTimeWorkRequest.Builder(TrackingWorker.class)
                .setInputData(new Data.Builder()
                        .putString(TrackingWorker.PARAM_KEY, content.toString())
                        .build())
                .setId(requestId)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()
        );
    }

    @Deprecated
    public synchronized void cancel() {
        logger.trace("");
        if (call != null) {
            call.cancel();
        }
    }

    public synchronized void cancelWork(WorkManager workManager) {
        logger.trace("");
        workManager.cancelWorkById(this.requestId);
    }

    private HttpCallback callback = new HttpCallback() {
        @Override
        public void onResponse(HttpCall call, HttpResponse response) throws IOException {
            logger.trace("Result code:{}, message:{}",
                    response.getStatusCode(), response.getBody());

            statusCode = response.getStatusCode();

            if (listener != null) {
                listener.onResult(statusCode);
            }
        }

        @Override
        public void onFailure(HttpCall call, IOException e) {
            logger.error("error:{}", e.getMessage());
            // -1 lets the listener tell a transport failure apart from any real HTTP status.
            statusCode = -1;

            if (listener != null) {
                listener.onResult(statusCode);
            }
        }
    };

    public interface ResultListener {
        public void onResult(int StatusCode);
    }
}
