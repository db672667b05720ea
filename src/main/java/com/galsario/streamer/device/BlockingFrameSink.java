/*
 * Throttles the encoder thread with a credit count. onStarted sets the credits and reopens the
 * sink. Each onKeyFrameRequested adds one credit and wakes waiters. Each onEncoded takes one
 * credit, first waiting once when none are left. onStopped marks the sink closed and wakes
 * waiters, so later onEncoded calls return at once. Draw requests run the callback immediately on
 * the caller's thread.
 */
package com.galsario.streamer.device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockingFrameSink implements StreamControl {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private long credits;
    private long waitMs;
    private boolean closed;

    public BlockingFrameSink() {
        LOG.trace("this:0x{}", Integer.toHexString(hashCode()));
    }

    @Override
    public synchronized void onStopped() {
        LOG.trace("");
        closed = true;
        notifyAll();
    }

    @Override
    public void onRequestDraw(DrawCallback render, long pts) {
        if (render != null) {
            render.onDraw();
        }
    }

    @Override
    public synchronized void onKeyFrameRequested() {
        credits += 1;
        notifyAll();
    }

    @Override
    public synchronized void onEncoded(long pts, int size) {
        if (closed) {
            return;
        }
        // While waitMs is still zero, because no positive frame rate has been seen, this never
        // blocks. Otherwise it waits once, so a missing credit delays the caller by about waitMs.
        // After that the caller continues without taking a credit.
        if (credits <= 0 && waitMs != 0) {
            try {
                wait(waitMs);
            } catch (InterruptedException e) {
                LOG.warn("Interrupted - {}", e.getMessage());
            }
        }
        if (credits > 0) {
            credits -= 1;
        }
    }

    @Override
    public synchronized void onStarted(int preRenderCount) {
        LOG.trace("overlap:{}", preRenderCount);
        credits = preRenderCount;
        closed = false;
        notifyAll();
    }

    @Override
    public void onSourceReady() {
        // nop
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        LOG.trace("this:0x{}", Integer.toHexString(hashCode()));
    }

    @Override
    public synchronized void onFrameRate(int frameRate) {
        LOG.trace("fps:{}", frameRate);
        // Example: 30 fps gives (1000 / 30) * 2 = 66 ms. Rates above 1000 fps divide to 0, which
        // disables waiting. Zero or negative rates leave waitMs unchanged.
        if (frameRate > 0) {
            // wait up to two frame intervals for a credit
            waitMs = (1000 / frameRate) * 2;
        }
    }

    @Override
    public void onPresented(long pts) {
        // nop
    }
}
