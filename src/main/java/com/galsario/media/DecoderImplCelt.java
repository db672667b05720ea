/*
 * Runs CELT frames through a native decoding instance reached over JNI and writes the output to
 * the AudioSink held by AudioDecoderBase. onOpen sizes and creates the instance, onDecode feeds
 * frames through it, and onClose frees it. nativeHandle is their only shared state, with 0 meaning
 * none. onDecode passes the handle unchecked, so it relies on onOpen having run.
 */
package com.galsario.media;

import androidx.annotation.NonNull;

import com.galsario.media.audio.AudioDecoderBase;
import com.galsario.media.audio.AudioFrame;
import com.galsario.media.audio.AudioSink;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the native CELT decoder behind the AudioDecoderBase open, decode and close lifecycle.
 */
public class DecoderImplCelt extends AudioDecoderBase {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    static {
        // If loading fails, the error is only logged, and the native methods then throw
        // UnsatisfiedLinkError on first call.
        try {
            System.loadLibrary("media-celt-jni");
        } catch (UnsatisfiedLinkError e) {
            LOG.error("Failed to load library.\n", e);
        }
    }

    private long nativeHandle;

    @Override
    protected void onClose() {
        LOG.info("+");
        // Guarding on 0 and zeroing afterwards make a second onClose do nothing rather than free
        // the instance again.
        if (nativeHandle != 0) {
            nativeRelease(nativeHandle);
            nativeHandle = 0;
        }
        LOG.info("-");
    }

    @Override
    protected void onDecode(@NonNull AudioFrame frameInfo, @NonNull ByteBuffer buffer) {
        ByteBuffer bufferOut = null;
        AudioSink sink = getSink();
        // Frames flagged -2 are forwarded to the sink unchanged
        if (frameInfo.flags == -2) {
            if (sink != null) sink.write(frameInfo, buffer);
        } else {
            // Direct buffers go through as they are, heap buffers as their backing array; array()
            // throws for a read-only buffer.
            if (buffer.isDirect()) {
                bufferOut = nativeProcess(nativeHandle, buffer, frameInfo.offset, frameInfo.size);
            } else {
                bufferOut = nativeProcessArray(nativeHandle, buffer.array(), frameInfo.offset, frameInfo.size);
            }
        }
        // A null native result writes nothing, and the pass-through path leaves bufferOut null, so
        // that frame is not written twice.
        if (bufferOut != null && sink != null) {
            sink.write(new AudioFrame(0, 0, bufferOut.remaining(), frameInfo.timestamp), bufferOut);
        }
    }

    // The engine takes one frame per buffer: its capacity in bytes and its count of samples per
    // channel.
    @Override
    protected void onOpen(int sampleRate, int sampleBits, int bufferCount, int channels) {
        // The product is taken before the division, so for example 960 samples, 2 channels and 16
        // bits give 960 * 2 * 16 / 8 = 3840 bytes.
        int bufferCapacity = bufferCount * channels * sampleBits / 8;
        LOG.info("+");

        nativeHandle = nativeCreate(sampleRate, channels, bufferCapacity, bufferCount);

        LOG.info("-");
    }

    public DecoderImplCelt(AudioSink sink) {
        super(sink);
        LOG.trace("");
    }

    private native long nativeCreate(int sampleRate, int channels, int bufferCapacity, int bufferCount);

    private native void nativeRelease(long handle);

    private native ByteBuffer nativeProcess(long handle, ByteBuffer buffer, int offset, int len);

    private native ByteBuffer nativeProcessArray(long handle, byte[] array, int offset, int len);
}
