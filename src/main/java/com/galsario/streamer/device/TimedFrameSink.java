/*
 * Turns encoder and presentation events into paced draw calls on a private single-thread
 * scheduler. onStarted adds the initial credits and creates the executor; before it, nothing is
 * ever scheduled. onKeyFrameRequested and onSourceReady add credits, and onRequestDraw supplies
 * the callback and starts pacing. onPresented counts an input and arms an idle draw, which runs
 * only while onEncoded has not set the blocked flag. onEncoded consumes a pending input and takes
 * credits back when encodes outnumber inputs. onStopped cancels the idle task, shuts the executor
 * down and clears the credits and stamp counters.
 */
package com.galsario.streamer.device;

import android.os.SystemClock;

import com.google.common.primitives.UnsignedInteger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paces draw callbacks. Each credit in outputCredits yields one onDraw call. Calls are spaced
 * frameIntervalMs apart, less the smoothed scheduling latency.
 */
public class TimedFrameSink implements StreamControl {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    /**
     * Counts presented frames not yet matched by onEncoded. onSourceReady converts all of them
     * into credits at once.
     */
    private final AtomicLong pendingInputs = new AtomicLong();
    private final AtomicLong outputCredits = new AtomicLong();
    private long idleTimeoutMs = 200;
    private long frameIntervalMs = 100;
    private ScheduledExecutorService executor;
    private DrawCallback renderer;
    private Future<?> renderFuture;
    private Future<?> idleFuture;
    private boolean blocked;
    private long lastRenderTime;
    private long nextRenderTime;
    /**
     * Smoothed lateness of catchUpTask against its planned time. It is subtracted from each delay
     * so that draws start early by the usual scheduling lag.
     */
    private long avgLatency;

    private UnsignedInteger renderStamp = UnsignedInteger.ZERO;
    private UnsignedInteger outputStamp = UnsignedInteger.ZERO;
    private UnsignedInteger inputStamp = UnsignedInteger.ZERO;
    private UnsignedInteger decodeStamp = UnsignedInteger.ZERO;

    public interface Clock {
        long getCurrentTime();
    }

    /**
     * The clock is static and replaceable through setClock, so all instances share one time
     * source. elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
     */
    protected static Clock clock = SystemClock::elapsedRealtime;

    private final Runnable catchUpTask = new Runnable() {
        @Override
        public void run() {
            final long now = clock.getCurrentTime();
            final long latency = Math.max(0, now - nextRenderTime);
            if (avgLatency != 0) {
                // Moving average that gives weight 0.1 to the new sample. Example: an average of
                // 10 with a latency of 20 gives floor(9 + 2) = 11. A zero average restarts from
                // the raw sample.
                avgLatency = (long) Math.floor(0.9 * avgLatency + 0.1 * latency);
            } else {
                avgLatency = latency;
            }
            // Runs on the executor thread. With no renderer set, the credit is kept and nothing is
            // rescheduled, so drawing resumes only on the next scheduleRender call.
            if (outputCredits.get() > 0) {
                if (renderer != null) {
                    final long remaining = outputCredits.decrementAndGet();
                    lastRenderTime = now;
                    outputStamp = outputStamp.plus(UnsignedInteger.ONE);
                    renderer.onDraw();
                    if (remaining > 0) {
                        // Chains the next draw only while credits remain, so running out of
                        // credits stops the loop until a new credit calls scheduleRender.
                        scheduleRender();
                    }
                }
            }
        }
    };

    private final Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            // The idle draw spends no credit but does update lastRenderTime, which pushes the next
            // paced draw back by a full interval.
            if (!blocked) {
                final long now = clock.getCurrentTime();
                lastRenderTime = now;
                if (renderer != null) {
                    renderer.onDraw();
                }
            }
        }
    };

    public TimedFrameSink() {
        LOG.trace("this:0x{}", Integer.toHexString(hashCode()));
    }

    private synchronized void scheduleIdle() {
        if (blocked) {
            return;
        }
        // Only one idle draw is pending at a time, and later presentations do not push it back.
        if (idleFuture != null && !idleFuture.isDone()) {
            return;
        }
        // executor is null before onStarted and shut down after onStopped; in both cases nothing
        // is scheduled.
        if (executor != null && !executor.isShutdown()) {
            idleFuture = executor.schedule(idleTask, idleTimeoutMs, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void scheduleRender() {
        if (renderer == null) {
            return;
        }
        if (outputCredits.get() <= 0) {
            return;
        }
        final long now = clock.getCurrentTime();
        // Aims one frame interval after the last draw, less the average latency, and never
        // negative. Example: last draw at 1000, interval 33, now 1010 and avgLatency 3 give a
        // delay of 20.
        final long delay = Math.max(0, lastRenderTime + frameIntervalMs - now - avgLatency);
        nextRenderTime = now + delay;
        // Replaces any pending draw, so repeated calls leave a single scheduled catchUpTask.
        // cancel(false) lets a task that is already running finish.
        if (renderFuture != null) {
            renderFuture.cancel(false);
            renderFuture = null;
        }
        if (executor != null && !executor.isShutdown()) {
            renderFuture = executor.schedule(catchUpTask, delay, TimeUnit.MILLISECONDS);
        }
    }

    public static void setClock(Clock clock) {
        TimedFrameSink.clock = clock;
    }

    @Override
    public void onStopped() {
        LOG.trace("");
        if (idleFuture != null) {
            idleFuture.cancel(false);
        }
        if (executor != null) {
            executor.shutdown();
        }
        outputCredits.set(0);
        renderStamp = UnsignedInteger.ZERO;
        outputStamp = UnsignedInteger.ZERO;
        inputStamp = UnsignedInteger.ZERO;
        decodeStamp = UnsignedInteger.ZERO;
    }

    @Override
    public void onRequestDraw(DrawCallback render, long pts) {
        renderer = render;
        scheduleRender();
    }

    @Override
    public void onKeyFrameRequested() {
        outputCredits.incrementAndGet();
        renderStamp = renderStamp.plus(UnsignedInteger.ONE);
        scheduleRender();
    }

    @Override
    public void onEncoded(long pts, int size) {
        blocked = true;
        decodeStamp = decodeStamp.plus(UnsignedInteger.ONE);
        // When encodes outnumber presented frames, the deficit is taken from the credits and the
        // count is reset. Example: pending 0 plus one encode gives -1, so one credit is removed.
        final long remaining = pendingInputs.decrementAndGet();
        if (remaining < 0) {
            outputCredits.addAndGet(remaining);
            pendingInputs.set(0);
        }
    }

    @Override
    public void onStarted(int preRenderCount) {
        LOG.trace("overlap:{}", preRenderCount);
        outputCredits.addAndGet(preRenderCount);
        // renderStamp restarts at the current credit count, and fromIntBits reads that int's bits
        // as unsigned.
        renderStamp = UnsignedInteger.fromIntBits(outputCredits.intValue());
        // A new executor is created on each start, which lets a start that follows onStopped
        // schedule again.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void onSourceReady() {
        blocked = false;
        // Moves every pending input into credits at once. Clearing blocked above re-enables idle
        // draws.
        outputCredits.addAndGet(pendingInputs.get());
        pendingInputs.set(0);
        scheduleRender();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        LOG.trace("this:0x{}", Integer.toHexString(hashCode()));
    }

    @Override
    public void onFrameRate(int frameRate) {
        LOG.trace("fps:{}", frameRate);
        if (frameRate > 0) {
            // Integer division: 30 fps gives frameIntervalMs 33 and idleTimeoutMs 99. Rates above
            // 1000 give 0 for both. Zero or negative rates keep the defaults of 100 and 200.
            frameIntervalMs = 1000 / frameRate;
            idleTimeoutMs = frameIntervalMs * 3;
            LOG.trace("outputInterval:{}ms outputTimeout:{}ms", frameIntervalMs, idleTimeoutMs);
        }
    }

    @Override
    public void onPresented(long pts) {
        pendingInputs.incrementAndGet();
        inputStamp = inputStamp.plus(UnsignedInteger.ONE);
        scheduleIdle();
    }
}
