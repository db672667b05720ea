/*
 * Runs an Intent or a PendingIntent for the user and reports success to the request's listener.
 * With setUseRequestActivity(true), start() registers this object as RequestActivityIntent's
 * static result callback and launches that activity in its own task. That activity fires the
 * wrapped intent for a result and hands the code back to onResult(int, Intent). Otherwise the
 * intent is fired directly and success is reported at once. A stored RESULT_OK makes later starts
 * replay that result instead of relaunching.
 */
package com.galsario.utils.permission;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AndroidRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntentRequest extends ActivityRequest implements RequestActivityIntent.ResultCallback {

    private final Logger logger = LoggerFactory.getLogger("ST-Utils");

    private final PendingIntent pendingIntent;
    private final Intent intent;
    /**
     * Stays null until a result arrives. It is separate from the base class field, so
     * getResultCode() does not return it.
     */
    private Integer resultCode;
    private Intent resultData;

    /**
     * Launch the intent through RequestActivityIntent to receive its result
     */
    private boolean useRequestActivity;

    @Override
    @androidx.annotation.CallSuper
    public void onResult(int resultCode, Intent data) {
        logger.trace("resultCode:{} resultData:{}", resultCode, data);
        this.resultCode = resultCode;
        resultData = data;
        // Only RESULT_OK counts as success; RESULT_CANCELED and custom codes report false.
        notifyListener(Activity.RESULT_OK == resultCode);
        PermissionActivity.finishAll();
    }

    @Override
    public void onResult(ResultCode reason) {
        super.onResult(reason);
        logger.trace("reason:{}", reason);
        PermissionActivity.finishAll();
    }

    @Override
    @androidx.annotation.CallSuper
    public boolean isGranted() {
        // True once a RESULT_OK has been recorded; before any result it falls back to the base
        // method, which returns false.
        return resultCode != null && resultCode == Activity.RESULT_OK ? true : super.isGranted();
    }

    public IntentRequest(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull PendingIntent pIntent) {
        super(context);
        pendingIntent = pIntent;
        intent = null;
    }

    public IntentRequest(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull Intent rIntent) {
        super(context);
        intent = rIntent;
        pendingIntent = null;
    }

    @androidx.annotation.NonNull
    public Intent getIntent() {
        return intent;
    }

    @Override
    public IntentRequest start() {
        try {
            if (useRequestActivity) {
                if (isGranted()) {
                    // In this branch resultCode is already RESULT_OK, so the listener hears
                    // success again without anything being launched.
                    onResult((resultCode != null) ? resultCode : Activity.RESULT_CANCELED, resultData);
                } else {
                    // Set callback
                    RequestActivityIntent.setResultCallback(this);

                    Intent intentRequestActivity = new Intent(getContext(), RequestActivityIntent.class);
                    intentRequestActivity.putExtra(RequestActivityIntent.INTENT_EXTRA, intent);
                    // Only the constructors assign these fields, and each one sets exactly one of
                    // them, so exactly one of the two extras is non-null.
                    intentRequestActivity.putExtra(RequestActivityIntent.PENDING_INTENT_EXTRA, pendingIntent);

                    // Launch the request activity in a separate task
                    intentRequestActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    getContext().startActivity(intentRequestActivity);
                }
            } else {
                if (!isGranted()) {
                    if (intent != null) {
                        getContext().startActivity(intent);
                    } else {
                        pendingIntent.send();
                    }
                }
                // Success is reported as soon as the intent is sent, without waiting for the
                // launched activity's result.
                notifyListener(true);
            }
        }
        catch(ActivityNotFoundException | AndroidRuntimeException | PendingIntent.CanceledException e) {
            logger.warn("Failed to startActivity - {}", e.getMessage());
            notifyListener(false);
        }

        return this;
    }

    public IntentRequest setUseRequestActivity(boolean useRequestActivity) {
        this.useRequestActivity = useRequestActivity;
        return this;
    }
}
