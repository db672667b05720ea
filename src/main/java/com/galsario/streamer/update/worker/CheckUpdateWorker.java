package com.galsario.streamer.update.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import listener.WorkListener;

/**
 * The periodic update check: each run tells the listener UpdateManager set, under the request's
 * id, which then starts the check itself.
 */
public class CheckUpdateWorker extends Worker {

    private static volatile WorkListener listener;

    public CheckUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Null stops the notices. */
    public static void setListener(WorkListener workListener) {
        listener = workListener;
    }

    @NonNull
    @Override
    public Result doWork() {
        WorkListener l = listener;
        if (l != null) {
            l.onWorkSuccess(getId());
        }
        return Result.success();
    }
}
