package com.galsario.streamer.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FramePacingTest {

    /** Waits up to a second for the count to reach n, then a little more to see it stays there. */
    private static int settle(AtomicInteger count, int n) throws InterruptedException {
        for (int wait = 0; wait < 100 && count.get() < n; wait++) {
            Thread.sleep(10);
        }
        Thread.sleep(150);
        return count.get();
    }

    /**
     * The timed control as the video controller drives it at 50 fps: the encoder surface is drawn
     * once per credit (the pre-render overlap, then each key frame request); a presented frame the
     * encoder has not yet answered is redrawn when the encoder idles, which stops once it encodes;
     * one presented meanwhile is drawn when the source is ready again; after stop nothing is drawn,
     * not even a pending idle redraw.
     */
    @Test
    public void timedControlDrawsPerCreditAndRedrawsWhileIdle() throws Exception {
        final TimedFrameSink control = new TimedFrameSink();
        final AtomicInteger draws = new AtomicInteger();
        control.onFrameRate(50);
        control.onStarted(2);
        control.onRequestDraw(draws::incrementAndGet, 0);
        assertEquals(2, settle(draws, 2));

        control.onKeyFrameRequested();
        assertEquals(3, settle(draws, 3));

        control.onPresented(0);
        assertEquals(4, settle(draws, 4));
        control.onEncoded(0, 100);
        control.onPresented(0);
        assertEquals(4, settle(draws, 5));
        control.onSourceReady();
        assertEquals(5, settle(draws, 5));

        control.onPresented(0);
        control.onStopped();
        control.onKeyFrameRequested();
        assertEquals(5, settle(draws, 6));
    }

    /** Runs one onEncoded on the encoder's thread. */
    private static Thread encode(StreamControl control) throws InterruptedException {
        final Thread encoder = new Thread(() -> control.onEncoded(0, 100));
        encoder.start();
        encoder.join(300);
        return encoder;
    }

    /**
     * The blocking control at 1 fps holds each encoded frame up to two frame intervals (2 s) for a
     * credit: the pre-render overlap passes at once, a later frame waits until a key frame request
     * or the stream's stop.
     */
    @Test
    public void blockingControlHoldsTheEncoderUntilACredit() throws Exception {
        final BlockingFrameSink control = new BlockingFrameSink();
        control.onFrameRate(1);
        control.onStarted(1);
        Thread encoder = encode(control);
        encoder.join(1000);
        assertFalse(encoder.isAlive());

        encoder = encode(control);
        assertTrue(encoder.isAlive());
        control.onKeyFrameRequested();
        encoder.join(1000);
        assertFalse(encoder.isAlive());

        encoder = encode(control);
        assertTrue(encoder.isAlive());
        control.onStopped();
        encoder.join(1000);
        assertFalse(encoder.isAlive());
    }

    /**
     * The encoder's output rate (on the wall clock): each second's frames and bytes, averaged with
     * the second before.
     */
    @Test
    public void statsAverageEachSecondsFramesAndBytes() throws Exception {
        final StreamStats stats = new StreamStats(null);
        stats.onFrame(ByteBuffer.allocate(10), 0, true);
        for (int frames : new int[]{30, 10}) {
            for (int i = 0; i < frames; i++) {
                stats.onFrame(ByteBuffer.allocate(1000), i, false);
            }
            Thread.sleep(1050);
            stats.onFrame(ByteBuffer.allocate(10), frames, true);
        }
        assertEquals((31 + 11) / 2, stats.getFps());
        assertEquals((10 + 30 * 1000 + 10 + 10 * 1000) / 2, stats.getBitrate());
    }
}
