/*
 * Gives decoders a shared open, write and close life cycle on top of a forwarding sink. The format
 * arrives through open with parameters. Open without parameters calls onOpen with that format, or,
 * if no format has arrived yet, marks itself pending so the format call completes the open. write
 * passes frames to onDecode only while opened, and close runs onClose only when opened.
 */
package com.galsario.media.audio;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AudioDecoderBase extends AudioSink.Forwarder {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private AudioSink.AudioFormat2 format;
    /**
     * Set when open() runs before any format has arrived; the next format-bearing open then
     * performs the open and clears the flag.
     */
    private boolean pendingOpen = false;
    private boolean opened = false;

    protected abstract void onOpen(int sampleRate, int sampleBits, int frameSize, int channelCount);

    protected abstract void onClose();

    protected abstract void onDecode(AudioFrame frame, @NonNull ByteBuffer buffer);

    public AudioDecoderBase(AudioSink sink) {
        super(sink);
    }

    @Override
    public void open(int sampleRate, int sampleBits, int frameSize, int channelCount) {
        super.open(sampleRate, sampleBits, frameSize, channelCount);
        LOG.debug("sampleRate:{} sampleBits:{} frameSize:{} numChannels:{}",
                sampleRate, sampleBits, frameSize, channelCount);
        format = new AudioSink.AudioFormat2(sampleRate, sampleBits, frameSize, channelCount);
        if (pendingOpen) {
            open();
            pendingOpen = false;
        }
    }

    /**
     * Frames written before opening are logged and discarded. The method is synchronized with
     * open() and close(), so onDecode does not overlap onOpen or onClose.
     */
    @Override
    public synchronized void write(@NonNull AudioFrame frame, @NonNull ByteBuffer buffer) {
        if (!opened) {
            LOG.error("Decoder is not opened!!!");
            return;
        }
        onDecode(frame, buffer);
    }

    public synchronized AudioDecoderBase close() {
        LOG.trace("");
        if (!opened) {
            LOG.warn("Already closed");
            return this;
        }
        onClose();
        opened = false;
        return this;
    }

    /**
     * Returns the forwarder's delegate, so subclasses write straight to the next sink.
     */
    protected AudioSink getSink() {
        return this.delegate;
    }

    public boolean isOpened() {
        return opened;
    }

    public synchronized AudioDecoderBase open() {
        LOG.trace("");
        if (opened) {
            LOG.warn("Already opened");
            return this;
        }
        if (format == null) {
            pendingOpen = true;
            LOG.info("Audio format is not set, pending open decoder");
            return this;
        }
        onOpen(format.sampleRate, format.sampleBits, format.frameSize, format.channels);
        opened = true;
        return this;
    }
}
