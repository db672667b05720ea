package com.galsario.media.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpusCodecTest {
    private static final int RATE = 48000;
    private static final int FRAME = 960;

    /** Collects PCM frames and counts down on the end-of-stream frame. */
    private static class PcmCollector implements AudioSink {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        final CountDownLatch ended = new CountDownLatch(1);
        int frames;

        @Override
        public void open(int rate, int bits, int size, int numChan) {
        }

        @Override
        public synchronized void write(@NonNull AudioFrame info, @NonNull ByteBuffer buffer) {
            frames++;
            if (info.flags == AudioFrame.FLAG_END_ABORT) {
                ended.countDown();
                return;
            }
            byte[] bytes = new byte[info.size];
            buffer.position(info.offset);
            buffer.get(bytes);
            pcm.write(bytes, 0, bytes.length);
        }
    }

    /** The voice path: OpusEncoder's packets go straight into OpusDecoder, which plays them out as PCM. */
    @Test
    public void voiceRoundTripGivesBackTheTone() throws Exception {
        OpusMediaCodecs.register();
        PcmCollector out = new PcmCollector();
        OpusDecoder decoder = new OpusDecoder(out);
        decoder.open(RATE, 16, FRAME, 1);
        decoder.open();
        OpusEncoder encoder = new OpusEncoder(decoder);
        encoder.open();
        encoder.open(RATE, 16, FRAME, 1);

        short[] tone = new short[FRAME * 25];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        ByteBuffer frame = ByteBuffer.allocateDirect(FRAME * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int f = 0; f < tone.length / FRAME; f++) {
            frame.clear();
            frame.asShortBuffer().put(tone, f * FRAME, FRAME);
            encoder.write(new AudioFrame(0, 0, FRAME * 2, f * 20000L), frame);
        }
        encoder.write(new AudioFrame(AudioFrame.FLAG_END_ABORT, 0, 0, 0), ByteBuffer.allocateDirect(0));

        assertTrue(out.ended.await(10, TimeUnit.SECONDS));
        encoder.close();
        decoder.close();

        short[] decoded = new short[out.pcm.size() / 2];
        ByteBuffer.wrap(out.pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(decoded);
        assertEquals(tone.length, decoded.length);
        // Opus delays the signal by its look-ahead: the best match over the first frame's lags
        // must follow the tone closely.
        double best = 0;
        for (int lag = 0; lag < FRAME; lag++) {
            double dot = 0, a = 0, b = 0;
            for (int i = FRAME * 2; i < tone.length - FRAME; i++) {
                dot += tone[i] * (double) decoded[i + lag];
                a += tone[i] * (double) tone[i];
                b += decoded[i + lag] * (double) decoded[i + lag];
            }
            best = Math.max(best, dot / Math.sqrt(a * b));
        }
        assertTrue("correlation " + best, best > 0.9);
    }

    /** An encoder opened at a rate the Opus codec rejects (44.1 kHz) encodes nothing: no error frames reach the sink. */
    @Test
    public void encoderTheCodecRejectsWritesNothing() throws Exception {
        OpusMediaCodecs.register();
        PcmCollector out = new PcmCollector();
        OpusEncoder encoder = new OpusEncoder(out);
        encoder.open();
        encoder.open(44100, 16, 882, 1);
        ByteBuffer frame = ByteBuffer.allocateDirect(882 * 2);
        for (int f = 0; f < 3; f++) {
            encoder.write(new AudioFrame(0, 0, 882 * 2, f * 20000L), frame.clear());
        }
        Thread.sleep(200);
        encoder.close();
        assertEquals(0, out.frames);
    }
}
