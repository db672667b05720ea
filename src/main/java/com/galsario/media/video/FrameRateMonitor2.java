/*
 * Passes frames through unchanged while it measures throughput. Each frame adds to per-window
 * frame and byte counters. When a frame arrives more than one second after the window started, the
 * counters are folded into running averages and reset. At most once per log interval, 10 seconds
 * by default, the averages are logged as FPS and Mbps, tagged with this instance's hash. close()
 * forwards and then zeroes all state, so a reused monitor starts fresh.
 */
package com.galsario.media.video;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging the FPS.
 */
public class FrameRateMonitor2 extends FrameOutput.FrameOutputBase {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    /**
     * Starts at 0, so the first frame always rolls a window with zero counts and logs 0 FPS.
     */
    private long windowStartMillis;

    private long bytesInWindow;
    private long framesInWindow;
    private long lastLogMillis;

    private long logIntervalMillis;
    private long averageBytes;
    private long averageFps;

    private static final int DEFAULT_INTERVAL_SECONDS = 10;

    public FrameRateMonitor2(FrameOutput out) {
        this(out, DEFAULT_INTERVAL_SECONDS);
    }

    public FrameRateMonitor2(FrameOutput out, int intervalSeconds) {
        super(out);
        LOG.trace("out:{} interval:{}", out, intervalSeconds);

        setLogIntervalSeconds(intervalSeconds);
    }

    @Override
    public void close() {
        super.close();

        bytesInWindow = 0;
        averageBytes = 0;

        framesInWindow = 0;
        averageFps = 0;

        windowStartMillis = 0;
        lastLogMillis = 0;
    }

    @Override
    public void writeFrame(ByteBuffer buffer, int off, int length, long timeUsec, int flags) {
        super.writeFrame(buffer, off, length, timeUsec, flags);

        long currentMillis = System.currentTimeMillis();
        if ((windowStartMillis + TimeUnit.SECONDS.toMillis(1)) < currentMillis) {
            windowStartMillis = currentMillis;

            // This is not a true mean: each new window weighs as much as all the history before
            // it. For example, an average of 30 followed by a 20-frame window gives 25. Windows
            // only roll when a frame arrives, so a long gap still counts as a single window.
            averageFps = averageFps != 0 ? (averageFps + framesInWindow) / 2 : framesInWindow;
            averageBytes = averageBytes != 0 ? (averageBytes + bytesInWindow) / 2 : bytesInWindow;

            bytesInWindow = 0;
            framesInWindow = 0;

            if ((lastLogMillis + logIntervalMillis) < currentMillis) {
                lastLogMillis = currentMillis;
                LOG.info("OutputId 0x{} - {} FPS {} Mbps",
                        Integer.toHexString(hashCode()),
                        averageFps,
                        String.format(Locale.US, "%.3f", averageBytes / (1024 * 1024 / 8f) /* mbps */));
            }
        }
        // The frame that triggers a roll is counted in the new window.
        framesInWindow++;
        bytesInWindow += length;
    }

    @androidx.annotation.VisibleForTesting
    public long getAverageBytes() {
        return averageBytes;
    }

    @androidx.annotation.VisibleForTesting
    public long getAverageFps() {
        return averageFps;
    }

    public FrameRateMonitor2 setLogIntervalSeconds(int intervalSeconds) {
        // An interval of 0 makes every rolled window log.
        logIntervalMillis = TimeUnit.SECONDS.toMillis(intervalSeconds);
        return this;
    }

}
