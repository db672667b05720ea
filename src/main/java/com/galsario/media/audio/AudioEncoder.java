/*
 * Wraps a concrete audio encoder that forwards to a downstream AudioSink. The format arrives
 * through the four-argument open, and the parameterless open starts the encoder through doOpen.
 * The two opens may come in either order. If open() runs before any format is known, it records a
 * pending request, and the later format-carrying open completes it. write passes frames to
 * doEncode only while opened, and close runs doClose once and clears the flag so a later open()
 * can start the encoder again.
 */
package com.galsario.media.audio;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AudioEncoder extends AudioSink.Forwarder {

    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    public static int modeFlags = 0;
    public static int bytesPerSample = Float.BYTES;

    private AudioSink.AudioFormat2 format;
    private boolean pendingOpen = false;
    private boolean opened = false;

    public AudioEncoder(AudioSink sink) {
        super(sink);
    }

    @Override
    public void open(int sampleRate, int sampleBits, int frameSamples, int numChannels) {
        super.open(sampleRate, sampleBits, frameSamples, numChannels);

        logger.debug("sampleRate:{} sampleBits:{} frameSize:{} numChannels:{}",
                sampleRate, sampleBits, frameSamples, numChannels);

        // The format must be recorded before the pending request is serviced below, or open()
        // would just set the pending flag again.
        this.format = new AudioSink.AudioFormat2(sampleRate, sampleBits, frameSamples, numChannels);

        if (pendingOpen) {
            open();
            pendingOpen = false;
        }
    }

    @Override
    public synchronized void write(@NonNull AudioFrame frame, @NonNull ByteBuffer bytes) {
        // Frames that arrive before open() succeeds, or after close, are logged and dropped rather
        // than queued.
        if (!opened) {
            logger.error("Encoder is not opened!!!");
            return;
        }
        doEncode(frame, bytes);
    }

    public synchronized AudioEncoder close() {
        logger.trace("");
        if (!this.opened) {
            logger.warn("Already closed");
            return this;
        }
        doClose();
        opened = false;
        return this;
    }

    /**
     * Subclasses reach the wrapped sink through the delegate held by the Forwarder parent.
     */
    protected AudioSink getSink() {
        return this.delegate;
    }

    protected abstract void doClose();

    protected abstract void doEncode(AudioFrame frame, ByteBuffer bytes);

    protected abstract void doOpen(int sampleRate, int sampleBits, int frameSamples,
                                   int numChannels);

    public boolean isOpened() {
        return opened;
    }

    public synchronized AudioEncoder open() {
        logger.trace("");
        if (this.opened) {
            logger.warn("Already opened");
            return this;
        }
        if (format == null) {
            pendingOpen = true;
            logger.info("Audio format is not set, pending open encoder");
            return this;
        }
        doOpen(format.sampleRate, format.sampleBits, format.frameSize, format.channels);
        opened = true;
        return this;
    }
}
