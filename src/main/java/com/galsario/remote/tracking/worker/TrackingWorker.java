/*
 * WorkManager job that sends one queued tracking entry. It first checks for a network, then gets
 * the shared HttpService and TrackingContext. It then builds the same GET request as Tracker.send,
 * appending the entry string from the input data to the Referer header, and runs it synchronously.
 * No network, or a socket timeout, asks for a retry until the attempt count reaches 10; a missing
 * service or context fails at once. Every other outcome ends in success, with the HTTP status
 * stored under RESULT_CODE_KEY.
 */
package com.galsario.remote.tracking.worker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;
import androidx.work.Worker;

import com.galsario.http.HttpService;
import com.galsario.http.base.HttpRequest;
import com.galsario.http.base.HttpResponse;
import com.galsario.remote.tracking.RemoteTracking;
import com.galsario.remote.tracking.TrackingContext;
import com.galsario.remote.tracking.TrackingUtils;

import java.net.SocketTimeoutException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackingWorker extends Worker {
    private final Logger logger = LoggerFactory.getLogger("ST-Tracking");
    public static final String PARAM_KEY = "key_param";
    public static final String RESULT_CODE_KEY = "key_result_code";
    /**
     * getRunAttemptCount starts at 0, so attempts 0 to 9 can retry and attempt 10 fails, which
     * allows at most 11 runs.
     */
    private static final int MAX_RETRY_COUNT = 10;

    public TrackingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        logger.trace("");

        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // A null NetworkInfo means no active network; it is treated the same as a disconnected
        // one.
        if (!(info != null && info.isConnectedOrConnecting())) {
            if (getRunAttemptCount() < MAX_RETRY_COUNT) {
                return Result.retry();
            } else {
                return Result.failure();
            }
        }

        HttpService httpService = RemoteTracking.getInstance().getHttpService();
        if (httpService == null) {
            logger.warn("http service is not ready");
            return Result.failure();
        }

        TrackingContext trackingContext = RemoteTracking.getInstance().getTracker();
        if (trackingContext == null) {
            logger.warn("tracking context is null");
            return Result.failure();
        }

        Data data = getInputData();
        // Headers come from the context as it is now, which may differ from when the job was
        // enqueued.
        String referer = trackingContext.getHeaders().toString();
        String param = data.getString(PARAM_KEY);
        // A missing or empty payload leaves the Referer as the headers alone.
        if (!TrackingUtils.isEmpty(param)) {
            referer = referer + "," + param;
        }
        HttpRequest.Builder builder = new HttpRequest.Builder(trackingContext.getUrl().toString(), trackingContext.getPort())
                .setMethod(HttpRequest.Method.GET)
                .addHeader("Accept", "*/*")
                .addHeader("User-Agent", trackingContext.getUserAgent())
                .addHeader("Accept-Language", Locale.getDefault().getLanguage());

        if (!TrackingUtils.isEmpty(referer)) {
            builder.addHeader("Referer", referer);
        }

        HttpResponse response = httpService.execute(builder.build());
        // Only SocketTimeoutException is retried; any other exception falls through and is
        // reported as success with the response's status code.
        if (response.getException() != null && response.getException() instanceof SocketTimeoutException) {
            if (getRunAttemptCount() < MAX_RETRY_COUNT) {
                return Result.retry();
            } else {
                return Result.failure();
            }
        }

        int resultCode = response.getStatusCode();
        // Success is returned whatever the status is, so observers of the WorkInfo must check the
        // stored code.
        return Result.success(new Data.Builder().putInt(RESULT_CODE_KEY, resultCode).build());
    }
}
