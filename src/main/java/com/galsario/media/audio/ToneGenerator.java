/*
 * Synthesizes a queued list of sine tones into interleaved little-endian PCM on a worker thread
 * and writes it to the sink in fixed-size frames. Tones are added with addTone, and start records
 * the format, computes the frame size in bytes and launches the worker running toneTask. The
 * listener and sink should be set before start, because the worker reads them without locking. The
 * worker snapshots the tone list, sends whole frames after each tone, carries any remainder into
 * the next tone, and ends with an empty frame flagged -2. stop interrupts the worker and waits for
 * it.
 */
package com.galsario.media.audio;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToneGenerator {

    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    public interface ToneListener {

        void onStart(ToneGenerator toneGenerator);

        void onTone(ToneGenerator toneGenerator, SineTone tone);

        void onFinish(ToneGenerator toneGenerator);
    }

    /**
     * Lets a caller block until a run ends: onStart clears the flag, onFinish sets it and wakes
     * waiters, and awaitFinish waits until the flag is set.
     */
    public static class ToneCompletionListener implements ToneListener {

        private boolean finished;

        @Override
        public synchronized void onFinish(ToneGenerator toneGenerator) {
            logger.trace("");

            finished = true;
            notifyAll();
        }

        @Override
        public synchronized void onStart(ToneGenerator toneGenerator) {
            logger.trace("");

            finished = false;
        }

        @Override
        public void onTone(ToneGenerator toneGenerator, SineTone tone) {
            logger.trace("tone:{}", tone);
        }

        public synchronized void awaitFinish() throws InterruptedException {
            logger.trace("");

            while (!finished) {
                wait();
            }
        }
    }

    private final List<SineTone> tones = new ArrayList<>();

    private int sampleRate;
    private int sampleBits;
    private int frameSizeInBytes;
    private int channelCount;
    private ToneListener listener;
    private AudioSink sink;


    public ToneGenerator() {
        logger.trace("");
    }

    private final Runnable toneTask = new Runnable() {
        @Override
        public void run() {
            logger.debug("+");

            if (listener != null) {
                listener.onStart(ToneGenerator.this);
            }

            try {
                logger.debug("list:{}", tones.size());
                Iterator<SineTone> i;
                // The run iterates over a copy taken under the lock, so an addTone during
                // generation neither throws nor changes this run.
                synchronized (ToneGenerator.this) {
                    i = new ArrayList<>(tones).iterator();
                }

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);

                // This is radians per sample for 1 Hz; for example, at 48000 Hz a 1000 Hz tone
                // advances by 2π/48 per sample.
                final double w = 2d * Math.PI / sampleRate;

                while (!Thread.interrupted() && i.hasNext()) {

                    SineTone tone = i.next();
                    logger.debug("tone:{}", tone);

                    if (listener != null) {
                        listener.onTone(ToneGenerator.this, tone);
                    }

                    double freq = tone.getFrequencyHz() * w;

                    // Integer division truncates: 250 ms at 44100 Hz gives 11025 samples, and 1 ms
                    // at 22050 Hz gives 22.
                    int samples = (tone.getDurationMillis() * sampleRate) / 1000;

                    for (int n = 0; n < samples; ++n) {
                        double s = Math.sin(n * freq) * tone.getVolume();

                        // The same sample value is written once per channel, so the channels are
                        // interleaved and identical.
                        for (int c = 0; c < channelCount; ++c) {
                            switch (sampleBits) {
                                case 8: // max 127
                                    // 8-bit output is unsigned with 128 as silence, so s = 1 gives
                                    // 255 and s = -1 gives 1.
                                    long l = Math.round(127d * s + 128d);
                                    out.writeByte((byte) l);
                                    break;
                                case 16: // max 32767
                                    int i2 = (int) (32767d * s);
                                    // DataOutputStream writes big-endian, so the bytes are swapped
                                    // first to produce little-endian output; 0x1234 is written as
                                    // 34 12.
                                    out.writeShort(Short.reverseBytes((short) i2));
                                    break;
                                case 32:
                                    // 32-bit output is an IEEE float written lowest byte first.
                                    int tmp = Float.floatToIntBits((float) s);
                                    byte[] buf = new byte[]{
                                            (byte) tmp,
                                            (byte) (tmp >> 8),
                                            (byte) (tmp >> 16),
                                            (byte) (tmp >> 24),
                                    };
                                    out.write(buf);
                                    break;
                                // Other depths produce no bytes.
                                default:
                            }
                        }
                    }

                    // Whole frames are cut after each tone. For example, 1000 buffered bytes with
                    // 384-byte frames give frames at offsets 0 and 384, and the last 232 bytes
                    // stay buffered for the next tone.
                    if (bytes.size() >= frameSizeInBytes && sink != null) {
                        byte[] d = bytes.toByteArray();
                        int offset = 0;
                        for (; d.length - offset >= frameSizeInBytes; offset += frameSizeInBytes) {
                            // Each frame has timestamp 0 and wraps an array made fresh for this
                            // tone, so resetting the stream does not change data already passed
                            // on.
                            sink.write(new AudioFrame(0, offset, frameSizeInBytes, 0),
                                    ByteBuffer.wrap(d, offset, frameSizeInBytes));
                        }
                        bytes.reset();
                        if (offset < d.length) {
                            bytes.write(d, offset, d.length - offset);
                        }
                    }
                }

            } catch (IOException e) {
                logger.warn("Failed to write output - {}", e.getMessage());
            }

            // flush
            if (sink != null) {
                // Bytes left short of a whole frame after the last tone are never sent; the end
                // marker follows the last full frame, including after an IOException or an
                // interrupt.
                sink.write(new AudioFrame(
                                -2, 0, 0, 0),
                        ByteBuffer.allocate(0));
            }


            // onFinish runs after the end-of-stream frame (flags -2) has been written to any set
            // sink, even when the run was stopped early.
            if (listener != null) {
                listener.onFinish(ToneGenerator.this);
            }

            logger.debug("-");
        }
    };

    private Thread worker;

    public ToneGenerator setListener(ToneListener listener) {
        this.listener = listener;
        return this;
    }

    public ToneGenerator setSink(AudioSink sink) {
        this.sink = sink;
        return this;
    }

    public synchronized ToneGenerator addTone(SineTone tone) {
        this.tones.add(tone);
        return this;
    }

    public synchronized boolean start(int sampleRate, int sampleBits, int frameSamples, int numChannels) {
        logger.trace("sampleRate:{} sampleBits:{} samplePerFrame:{} channelCount:{}",
                sampleRate, sampleBits, frameSamples, numChannels);

        this.sampleRate = sampleRate;
        this.sampleBits = sampleBits;
        // For example, 16 bits, 1024 samples and 2 channels give 4096 bytes per frame.
        this.frameSizeInBytes = sampleBits * frameSamples * numChannels / 8;
        this.channelCount = numChannels;
        logger.debug("frameSamples:{} frameSizeInByte:{}", frameSamples, frameSizeInBytes);

        this.worker = new Thread(this.toneTask);
        this.worker.setName("ToneWorker");
        this.worker.start();
        return true;
    }

    public void stop() {
        logger.trace("");

        if (this.worker != null) {
            // The interrupt is noticed only before the next tone begins, so join waits for the
            // current tone, the end marker and onFinish.
            this.worker.interrupt();
            try {
                this.worker.join();
            } catch (InterruptedException e) {
                // ignore
            }
            this.worker = null;
        }
    }
}
