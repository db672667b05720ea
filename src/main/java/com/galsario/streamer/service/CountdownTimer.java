/*
 * Backoff that reports how many whole seconds remain until a deadline. The deadline is the time of
 * the last reset() plus the duration given to the constructor or to withBase.
 */
package com.galsario.streamer.service;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountdownTimer implements SrsManager.Backoff {
    private static final Logger logger = LoggerFactory.getLogger(CountdownTimer.class);

    /**
     * Set from elapsedRealtime by reset(). It stays 0 until the first reset, so until then the
     * deadline is counted from boot.
     */
    private long startTime;
    private long durationMillis;

    public CountdownTimer(long seconds) {
        withBase(seconds);
    }

    @Override
    public long nextDelay() {
        long now = SystemClock.elapsedRealtime();
        long remain = startTime + durationMillis > now ? startTime + durationMillis - now : 0;
        // Adding 999 before truncating rounds up: 1500 ms left gives 2499 ms and so 2 s, while 0
        // ms left gives 0.
        return TimeUnit.MILLISECONDS.toSeconds(remain + 999);
    }

    @Override
    public CountdownTimer withBase(long base) {
        // Changes only the length of the countdown; the start stays where the last reset put it.
        durationMillis = TimeUnit.SECONDS.toMillis(base);
        return this;
    }

    @Override
    public CountdownTimer reset() {
        startTime = SystemClock.elapsedRealtime();
        return this;
    }
}
