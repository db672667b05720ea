/*
 * Launches one Intent or PendingIntent for a result, forwards the result code and data to a single
 * static ResultCallback, then finishes and removes its task. The callback must be set before the
 * activity starts. Because it is one static field, a later request replaces an earlier one. Launch
 * failures are forwarded as RESULT_CANCELED with null data.
 */
package com.galsario.utils.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.AndroidRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(21)
public class RequestActivityIntent extends PermissionActivity {

    public static final String INTENT_EXTRA = "EXTRA_INTENT";
    public static final String PENDING_INTENT_EXTRA = "EXTRA_PENDING_INTENT";
    public static final String IDENTITY_EXTRA = "EXTRA_IDENTITY";

    /**
     * This field is shared by all instances and is never cleared here, so it keeps the last
     * request reachable after that request finishes.
     */
    private static ResultCallback resultCallback = null;

    public interface ResultCallback {
        void onResult(int resultCode, Intent resultData);
    }

    private static final Logger logger = LoggerFactory.getLogger("ST-Utils");

    private void finishTask() {
        // Finishes every activity in this task and drops the task from recents, matching the
        // separate task that requests launch this activity in.
        finishAndRemoveTask();
    }

    public static void setResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        logger.trace("requestCode:{} resultCode:{}", requestCode, resultCode);

        String resultCodeName;
        // The name is used only for logging. Codes past RESULT_FIRST_USER are shown relative to
        // it, so 3 becomes "FIRST_USER + 2".
        switch (resultCode) {
            case Activity.RESULT_OK:
                resultCodeName="OK";
                break;
            case Activity.RESULT_CANCELED:
                resultCodeName="CANCELED";
                break;
            case Activity.RESULT_FIRST_USER:
                resultCodeName="FIRST_USER";
                break;
            default:
                resultCodeName="FIRST_USER + " + (resultCode - Activity.RESULT_FIRST_USER);
        }
        logger.debug("requestCode:{} resultCode:{}({}) resultData:{}", requestCode, resultCode, resultCodeName, resultData);
        if (resultCallback != null) {
            resultCallback.onResult(resultCode, resultData);
        }
        // Runs after the callback, so the request sees the result before the task closes.
        finishTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");

        // Used as the request code, and is 0 when the extra is absent.
        int requestIdentity  = getIntent().getIntExtra(IDENTITY_EXTRA, 0);

        // A plain Intent takes precedence; the PendingIntent extra is read only when this one is
        // missing.
        Intent requestIntent = getIntent().getParcelableExtra(INTENT_EXTRA);
        if (requestIntent != null) {
            logger.trace("requestIntent:{} requestIdentity:{}", requestIntent, requestIdentity);
            try {
                startActivityForResult(requestIntent, requestIdentity);
            } catch (ActivityNotFoundException | AndroidRuntimeException e) {
                logger.warn("Failed to send intent - {}", e.getMessage());
                // Exception
                if (resultCallback != null) {
                    resultCallback.onResult(Activity.RESULT_CANCELED, null);
                }
                finishTask();
            }
            return;
        }

        PendingIntent requestPendingIntent = getIntent().getParcelableExtra(PENDING_INTENT_EXTRA);
        if (requestPendingIntent != null) {
            logger.trace("requestPendingIntent:{} requestIdentity:{}", requestPendingIntent, requestIdentity);

            try {
                startIntentSenderForResult(requestPendingIntent.getIntentSender(), requestIdentity, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                logger.warn("Failed to send pending intent - {}", e.getMessage());
                // Exception
                if (resultCallback != null) {
                    resultCallback.onResult(Activity.RESULT_CANCELED, null);
                }
                finishTask();
            }
            return;
        }

        // When neither extra is present, the task closes and the callback is never called, so the
        // requester hears nothing.
        finishTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.trace("");
    }
}
