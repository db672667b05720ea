package com.galsario.media.video;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits for a Handler's thread to run everything queued on it so far.
 */
final class HandlerSync {

    private HandlerSync() {
    }

    /**
     * Posts a marker and blocks until it has run. Returns at once on the handler's own thread
     * (where waiting would never end) or when its looper has quit.
     */
    static void waitIdle(Handler handler) {
        if (Looper.myLooper() == handler.getLooper()) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        if (!handler.post(latch::countDown)) {
            return;
        }
        try {
            while (!latch.await(100, TimeUnit.MILLISECONDS)) {
                if (!handler.post(latch::countDown)) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
