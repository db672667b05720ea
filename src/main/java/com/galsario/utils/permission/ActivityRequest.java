/*
 * Base for requests that send the user through an activity and report the outcome to an optional
 * CompletionListener. Subclasses implement start() and decide when to call notifyListener. The
 * setters return this, so a request can be configured in one chained expression before start().
 */
package com.galsario.utils.permission;

import android.content.Context;

public abstract class ActivityRequest {

    public enum ResultCode {SUCCESS, CANCEL, TIMEOUT}

    public interface CompletionListener {
        void onComplete(ActivityRequest request, boolean success);
    }

    private CompletionListener listener;
    private boolean finishOnResult = false;
    private final Context context;
    private Integer resultCode = null;
    private String label;

    protected ActivityRequest(@androidx.annotation.NonNull Context context) {
        this.context = context;
    }

    @androidx.annotation.CallSuper
    public void onResult(ResultCode reason) {
        // Only SUCCESS counts as success; CANCEL and TIMEOUT report false.
        notifyListener(ResultCode.SUCCESS.equals(reason));
    }

    @androidx.annotation.NonNull
    public final Context getContext() {
        return context;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public boolean isGranted() {
        // Subclasses override this; the base never reports a grant.
        return false;
    }

    public boolean isFinishOnResult() {
        return finishOnResult;
    }

    @androidx.annotation.CallSuper
    protected void notifyListener(boolean success) {
        // When no listener is set, the outcome is dropped.
        if (listener != null) {
            listener.onComplete(this, success);
        }
    }

    public abstract ActivityRequest start();

    public final ActivityRequest setListener(CompletionListener l) {
        listener = l;
        return this;
    }

    public final ActivityRequest setLabel(String label) {
        this.label = label;
        return this;
    }

    public final ActivityRequest setFinishOnResult(boolean value) {
        finishOnResult = value;
        return this;
    }

    public ActivityRequest setResultCode(int code) {
        resultCode = code;
        return this;
    }

    @androidx.annotation.NonNull
    @Override
    public String toString() {
        // Uses the label when one is set and otherwise the simple class name, giving for example
        // "IntentRequest@1b6d3586".
        String name = label;
        if (name == null) {
            name = getClass().getSimpleName();
        }
        return name + "@" + Integer.toHexString(hashCode());
    }
}
