package com.galsario.fulong.service;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs listener calls (upload progress) on the main thread.
 */
public class MainThreadExecutor {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
