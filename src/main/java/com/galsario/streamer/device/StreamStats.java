/*
 * Wraps an encoder output listener to measure output throughput, passing onEnd and onFrame on to
 * the wrapped listener before doing its own work. Each onFrame adds its frame count and byte size
 * to the current window. Once more than a second has passed since the last update, the window's
 * counts are folded into fps and bitrate and the window restarts. At most once per log interval,
 * those figures are logged. onEnd clears every counter and timestamp so the next stream starts
 * fresh.
 */
package com.galsario.streamer.device;

import androidx.annotation.VisibleForTesting;

import com.galsario.media.video.VideoEncoder;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamStats extends VideoEncoder.ForwardingOutputListener {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private long lastUpdateMs;
    private long windowBytes;
    private long bitrate;

    private long windowFrames;
    private long fps;

    private long logIntervalMs;
    private long lastLogMs;
    private static final int DEFAULT_INTERVAL = 10;

    public StreamStats(VideoEncoder.OutputListener output) {
        this(output, DEFAULT_INTERVAL);
    }

    public StreamStats(VideoEncoder.OutputListener output, int logInterval) {
        super(output);
        LOG.trace("cb:{} interval:{}", output, logInterval);
        setLogInterval(logInterval);
    }

    @Override
    public void onEnd() {
        super.onEnd();
        windowBytes = 0;
        bitrate = 0;
        windowFrames = 0;
        fps = 0;
        lastUpdateMs = 0;
        lastLogMs = 0;
    }

    @Override
    public void onFrame(ByteBuffer buffer, long pts, boolean flags) {
        super.onFrame(buffer, pts, flags);
        final int frameBytes = buffer != null ? buffer.remaining() : 0;
        final long nowMs = System.currentTimeMillis();
        // lastUpdateMs starts at zero, so the first frame always closes an empty window. fps and
        // bitrate stay zero until a window holding data closes. Windows can last longer than a
        // second, which makes the per-window counts read high.
        if (lastUpdateMs + TimeUnit.SECONDS.toMillis(1) < nowMs) {
            lastUpdateMs = nowMs;
            //  last tick > 1s
            fps = fps != 0 ? ((fps + windowFrames) / 2) : windowFrames;
            // Each new window is averaged with the previous figure, so older windows fade by half
            // each time, and a zero figure is replaced outright. Example: bitrate 400000 and a
            // window of 600000 bytes give 500000.
            bitrate = bitrate != 0 ? ((bitrate + windowBytes) / 2) : windowBytes;
            windowFrames = 0;
            windowBytes = 0;

            if (lastLogMs + logIntervalMs < nowMs) {
                lastLogMs = nowMs;
                // bitrate holds bytes per window. Multiplying by 8 bits and dividing by 1024 *
                // 1024 reduces to dividing by 128 * 1024, so 500000 logs as 3.815.
                LOG.info("OutputId 0x{} - {} FPS {} Mbps", Integer.toHexString(hashCode()),
                        fps, String.format(Locale.US, "%.3f", bitrate / (float) (128 * 1024)));
            }

        }

        ++windowFrames;
        windowBytes += frameBytes;
    }

    @VisibleForTesting
    public long getBitrate() {
        return bitrate;
    }

    @VisibleForTesting
    public long getFps() {
        return fps;
    }

    public StreamStats setLogInterval(int seconds) {
        logIntervalMs = TimeUnit.SECONDS.toMillis(seconds);
        return this;
    }
}
