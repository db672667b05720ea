package com.galsario.media.opus;

import com.galsario.media.audio.AudioSink;
import com.galsario.media.audio.NativeAudioEncoder;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the native Opus encoder behind the AudioEncoder open, encode and close lifecycle.
 */
public class EncoderImplOpus extends NativeAudioEncoder {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    static {
        // A load failure is only logged. Later native calls then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("media-opus-jni");
        } catch (UnsatisfiedLinkError e) {
            LOG.error("Failed to load library.\n", e);
        }
    }

    public EncoderImplOpus(AudioSink sink) {
        super(sink);
    }

    @Override
    protected native long nativeCreate(int sampleRate, int channels, int bufferCapacity, int bufferCount);

    @Override
    protected native void nativeRelease(long handle);

    @Override
    protected native ByteBuffer nativeProcess(long handle, ByteBuffer buffer, int offset, int len);

    @Override
    protected native ByteBuffer nativeProcessArray(long handle, byte[] array, int offset, int len);
}
