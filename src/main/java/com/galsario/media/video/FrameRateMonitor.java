/*
 * Sits in an encoder output listener chain, passing each frame on to the wrapped listener first
 * and then counting frames and bytes over windows of about one second. When a window ends, it
 * folds the counts into running averages of frames per second and bytes per second. It logs these
 * averages at most once per configured interval. onEnd clears every counter so a later run starts
 * fresh, but keeps the interval.
 */
package com.galsario.media.video;

import androidx.annotation.VisibleForTesting;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameRateMonitor extends VideoEncoder.ForwardingOutputListener {
    private static final Logger LOG      = LoggerFactory.getLogger("ST-Media");
    private static final int    DEFAULT_INTERVAL = 10;

    private long bytesInWindow;
    private long framesInWindow;

    private long bitrate;
    private long fps;

    // window variables
    private long windowStart;

    // interval variables
    private long lastLogTime;
    private long interval;

    public FrameRateMonitor(VideoEncoder.OutputListener cb) {
        this(cb, DEFAULT_INTERVAL);
    }

    public FrameRateMonitor(VideoEncoder.OutputListener cb, int intervalInSec) {
        super(cb);

        LOG.trace("cb:{} interval:{}", cb, intervalInSec);

        setInterval(intervalInSec);
    }

    @Override
    public void onEnd() {
        super.onEnd();

        bitrate           = 0;
        fps               = 0;
        bytesInWindow     = 0;
        framesInWindow    = 0;
        windowStart       = 0;
        lastLogTime       = 0;
    }

    @Override
    public void onFrame(ByteBuffer buffer, long presentationTimeUs, boolean keyFrame) {
        super.onFrame(buffer, presentationTimeUs, keyFrame);

        int bytes;

        bytes = (buffer != null) ? buffer.remaining() : 0;

        final long current = System.currentTimeMillis();

        // A window closes on the first frame that arrives more than 1000 ms after windowStart.
        // With windowStart at 0, the first frame closes an empty window and leaves fps and bitrate
        // at 0.
        if (windowStart + TimeUnit.SECONDS.toMillis(1) < current) {  // 1 sec window
            windowStart = current;

            // Halves the sum of the old average and the new count in integer arithmetic, e.g. fps
            // 30 and 20 frames in the window give 25. A zero average takes the count directly.
            fps    =   ((fps       != 0) ? (fps       + framesInWindow)  /2 : framesInWindow);
            bitrate =  ((bitrate   != 0) ? (bitrate  + bytesInWindow)   /2 : bytesInWindow);

            framesInWindow = 0;
            bytesInWindow   =  0;

            // With the default 10 s interval, this logs about once every ten closed windows. The
            // Mbps figure divides bytes by 131072, so 262144 bytes per window prints 2.000.
            if (lastLogTime + interval < current) {
                lastLogTime = current;

                LOG.info("OutputId 0x{} - {} FPS {} Mbps",
                            Integer.toHexString(this.hashCode()),
                            fps,
                            String.format(Locale.US, "%.3f", bitrate / 131072.0f));
            }
        }
        // Counted after the window check, so the frame that closes a window becomes the first
        // frame of the next one.
        framesInWindow++;
        bytesInWindow += bytes;
    }

    /**
     * Get the averaged number of bytes per second
     */
    @VisibleForTesting
    public long getBitrate() {
        return bitrate;
    }

    /**
     * Get the frame per second rate
     */
    @VisibleForTesting
    public long getFps() {
        return fps;
    }

    /**
     * Converts seconds to milliseconds for the log throttle; an interval of 0 lets nearly every
     * closed window log.
     */
    public FrameRateMonitor setInterval(int intervalInSec) {
        this.interval = TimeUnit.SECONDS.toMillis(intervalInSec);
        return this;
    }
}
