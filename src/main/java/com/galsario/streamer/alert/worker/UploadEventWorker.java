package com.galsario.streamer.alert.worker;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galsario.streamer.alert.AlertManager;

/**
 * The periodic alert upload: it asks AlertManager, through its local broadcast, to upload the
 * stored events.
 */
public class UploadEventWorker extends Worker {

    public UploadEventWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent(AlertManager.ACTION_REPORT_ALERT));
        return Result.success();
    }
}
