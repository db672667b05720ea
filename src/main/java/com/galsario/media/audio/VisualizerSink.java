/*
 * Each open forwards to the delegate, releases any earlier Visualizer, and creates a new one on
 * the stored session id that captures FFT data only. finalize releases it again. The listener
 * splits each FFT capture into per-band magnitudes and phases and logs them at trace level.
 */
package com.galsario.media.audio;

import android.media.audiofx.Visualizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwarding sink that attaches a Visualizer to the audio session and logs the captured FFT data.
 */
public class VisualizerSink extends AudioSink.Forwarder {
    private final static Logger logger = LoggerFactory.getLogger("ST-Media");

    /**
     * Requested capture rate in the Visualizer's millihertz units; start caps it at the device
     * maximum.
     */
    private final static int DEFAULT_RATE = 10000;

    private final int sessionId;
    private Visualizer visualizer;

    private final Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int rate) {
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] fftBuffer, int rate) {
            // Byte 0 holds the real DC term and byte 1 the real Nyquist term, and bins 1 to
            // bands-1 follow as real/imaginary pairs. For example, a 1024-byte capture gives bands
            // 512 and arrays of 513 entries, with bin 1 taken from bytes 2 and 3 and
            // magnitudes[512] from byte 1.
            int bands = fftBuffer.length / 2;
            float[] magnitudes = new float[bands + 1];
            // Phases at index 0 and at index bands stay 0, since those two terms carry no
            // imaginary part here.
            float[] phases = new float[bands + 1];

            magnitudes[0] = (float) Math.abs(fftBuffer[0]);      // DC
            magnitudes[bands] = (float) Math.abs(fftBuffer[1]);  // Nyquist

            for (int k = 1; k < bands; k++) {
                magnitudes[k] = (float) Math.hypot(fftBuffer[k * 2], fftBuffer[k * 2 + 1]);
                phases[k] = (float) Math.atan2(fftBuffer[k * 2 + 1], fftBuffer[k * 2]);
            }

            logger.trace("magnitudes:{}", magnitudes);
            logger.trace("phases:{}", phases);
        }
    };

    public VisualizerSink(AudioSink delegate, int sessionId) {
        super(delegate);
        logger.trace("sessionId:{}", sessionId);
        this.sessionId = sessionId;
    }

    private void release() {
        logger.trace("sessionId:{}", sessionId);

        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
        }
    }

    private void start() {
        logger.trace("sessionId:{}", sessionId);

        int rate = Math.min(DEFAULT_RATE, Visualizer.getMaxCaptureRate());

        logger.debug("Visualizer capture rate:{} default:{} max:{}", rate, DEFAULT_RATE, Visualizer.getMaxCaptureRate());

        visualizer = new Visualizer(sessionId);
        visualizer.setDataCaptureListener(captureListener, rate, false, true);

        visualizer.setEnabled(true);
    }

    @Override
    public void open(int rate, int bits, int size, int numChan) {
        super.open(rate, bits, size, numChan);

        if (visualizer != null) {
            release();
        }

        start();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        logger.trace("");

        release();
    }
}
