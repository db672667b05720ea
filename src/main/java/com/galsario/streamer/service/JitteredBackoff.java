/*
 * Exponential backoff. Each nextDelay doubles the initial delay once per earlier attempt, caps it
 * at max, and then adds a random offset between minus and plus jitter, never going below zero.
 * reset restarts the doubling.
 */
package com.galsario.streamer.service;

import java.security.SecureRandom;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JitteredBackoff implements SrsManager.Backoff {
    private static final Logger logger = LoggerFactory.getLogger(JitteredBackoff.class);

    private final Random random = new SecureRandom();
    private int attempts;
    private long initial;
    private long max;
    private int jitter;

    public JitteredBackoff() {
    }

    public JitteredBackoff(long initial, long max, int jitter) {
        this.initial = initial;
        this.max = max;
        this.jitter = jitter;
        attempts = 0;
    }

    @Override
    public long nextDelay() {
        int jit = jitter > 0 ? random.nextInt(jitter * 2 + 1) - jitter : 0;
        // With initial 2, max 60 and jitter 0, attempts 0 to 5 give 2, 4, 8, 16, 32 and 60. The
        // cap applies before jitter, so a result can exceed max by up to jitter. The shift stops
        // at 30 to keep 1 << n within int.
        long delay = Math.max(Math.min(initial * (1 << Math.min(attempts, 30)), max) + jit, 0);
        attempts++;
        return delay;
    }

    @Override
    public JitteredBackoff withBase(long base) {
        return setInitial(base);
    }

    public JitteredBackoff setMax(long max) {
        this.max = max;
        return this;
    }

    public JitteredBackoff setInitial(long initial) {
        this.initial = initial;
        // Raising max keeps the cap from falling below the new initial delay.
        max = Math.max(initial, max);
        return this;
    }

    public JitteredBackoff setJitter(int jitter) {
        this.jitter = jitter;
        return this;
    }

    @Override
    public JitteredBackoff reset() {
        attempts = 0;
        return this;
    }
}
