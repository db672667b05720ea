/*
 * Supplies retry delays drawn uniformly from min to max inclusive using SecureRandom. It keeps no
 * attempt state, so base and reset requests change nothing.
 */
package com.galsario.streamer.service;

import java.security.SecureRandom;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RandomBackoffPolicy implements SrsManager.Backoff {
    private static final Logger LOG = LoggerFactory.getLogger(RandomBackoffPolicy.class);
    private final Random random = new SecureRandom();
    private long min;
    private long max;

    public RandomBackoffPolicy(long min, long max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public long nextDelay() {
        // Example: min 1000 and max 5000 give nextInt(4001), so the delay is 1000 to 5000.
        return min + random.nextInt((int) (max - min) + 1);
    }

    @Override
    public RandomBackoffPolicy withBase(long base) {
        // The base is ignored, and the same instance is returned.
        return this;
    }

    @Override
    public RandomBackoffPolicy reset() {
        return this;
    }

    public RandomBackoffPolicy setMax(long max) {
        this.max = max;
        return this;
    }

    public RandomBackoffPolicy setMin(long min) {
        this.min = min;
        return this;
    }
}
