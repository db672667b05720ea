package com.galsario.media.audio;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives a native encoder (one handle per open) behind the AudioEncoder open, encode and close
 * lifecycle; subclasses load the library and declare its four native methods.
 */
public abstract class NativeAudioEncoder extends AudioEncoder {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private long nativeHandle;

    protected NativeAudioEncoder(AudioSink sink) {
        super(sink);
        LOG.trace("");
    }

    @Override
    protected void doClose() {
        LOG.info("+");
        // Zeroing the handle makes a second release harmless.
        if (nativeHandle != 0) {
            nativeRelease(nativeHandle);
            nativeHandle = 0;
        }
        LOG.info("-");
    }

    @Override
    protected void doEncode(@NonNull AudioFrame frame, @NonNull ByteBuffer buffer) {
        ByteBuffer bufferOut = null;
        AudioSink sink = getSink();
        // Frames flagged -2 are forwarded to the sink unchanged
        if (frame.flags == -2) {
            if (sink != null) sink.write(frame, buffer);
        } else {
            if (buffer.isDirect()) {
                bufferOut = nativeProcess(nativeHandle, buffer, frame.offset, frame.size);
            } else {
                // Heap buffers are passed by their backing array, so they must have one. array()
                // throws otherwise.
                bufferOut = nativeProcessArray(nativeHandle, buffer.array(), frame.offset, frame.size);
            }
        }
        // On the -2 path bufferOut stays null, so that frame reaches the sink only once. Encoded
        // output keeps only the input timestamp.
        if (bufferOut != null && sink != null) {
            sink.write(new AudioFrame(0, 0, bufferOut.remaining(), frame.timestamp), bufferOut);
        }
    }

    /**
     * The engine takes one frame per buffer: its capacity in bytes and its count of samples per
     * channel.
     */
    @Override
    protected void doOpen(int sampleRate, int sampleBits, int frameSamples, int numChannels) {
        LOG.info("+");

        nativeHandle = nativeCreate(sampleRate, numChannels,
                frameSamples * numChannels * sampleBits / 8, frameSamples);

        LOG.info("-");
    }

    protected abstract long nativeCreate(int sampleRate, int channels, int bufferCapacity, int bufferCount);

    protected abstract void nativeRelease(long handle);

    protected abstract ByteBuffer nativeProcess(long handle, ByteBuffer buffer, int offset, int len);

    protected abstract ByteBuffer nativeProcessArray(long handle, byte[] array, int offset, int len);
}
