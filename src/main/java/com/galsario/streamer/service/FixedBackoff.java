/*
 * Backoff that returns the same delay every time. It keeps no attempt count, so reset has nothing
 * to clear, and withBase simply replaces the interval.
 */
package com.galsario.streamer.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedBackoff implements SrsManager.Backoff {
    private static final Logger logger = LoggerFactory.getLogger(FixedBackoff.class);

    private long interval;

    public FixedBackoff(long interval) {
        this.interval = interval;
    }

    @Override
    public long nextDelay() {
        return interval;
    }

    @Override
    public FixedBackoff withBase(long base) {
        this.interval = base;
        return this;
    }

    @Override
    public FixedBackoff reset() {
        return this;
    }
}
