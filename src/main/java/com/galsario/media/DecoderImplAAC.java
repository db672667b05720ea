/*
 * Runs AAC frames through a native decoding instance reached over JNI and hands the results to the
 * OutputSink held by DecoderBase. open creates the instance from the stream parameters plus
 * profile and lowDelay, process feeds frames through it, and release frees it. nativeHandle is the
 * only state they share, and 0 means no live instance. Because profile and lowDelay are read only
 * in open, their setters change nothing for an instance that is already open.
 */
package com.galsario.media;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecoderImplAAC extends DecoderBase implements CodecOptions {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    static {
        // A failed load is only logged, so the class still initializes, and the first native call
        // then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("media-aac-jni");
        } catch (UnsatisfiedLinkError e) {
            LOG.error("Failed to load library.\n", e);
        }
    }

    private long nativeHandle;

    private boolean lowDelay;
    private int profile;

    @Override
    public void setProfile(int profile) {
        this.profile = profile;
    }

    @Override
    public void setLowDelay(boolean enable) {
        lowDelay = enable;
    }

    @Override
    protected void release() {
        LOG.info("+");
        // The zero guard, together with the reset to 0 below, makes a repeated release skip the
        // native call instead of freeing the same instance twice.
        if (nativeHandle != 0) {
            nativeRelease(nativeHandle);
            nativeHandle = 0;
        }
        LOG.info("-");
    }

    @Override
    protected void process(@NonNull FrameInfo frameInfo, @NonNull ByteBuffer buffer) {
        // Frames flagged 2 return here and never reach the native side or the sink.
        if (frameInfo.flags == 2) {
            LOG.info("It is a config frame, error will occur if it processed by AAC SW decoder");
            return;
        }

        // The pass-through branch leaves this null, so the sink is not called a second time for
        // that frame.
        ByteBuffer bufferOut = null;
        OutputSink sink = getSink();
        // Frames flagged -2 are forwarded to the sink unchanged
        if (frameInfo.flags == -2) {
            if (sink != null) sink.onFrame(frameInfo, buffer);
        } else {
            if (buffer.isDirect()) {
                // Direct buffers are passed as they are, while heap buffers go as their backing
                // array, and array() throws for a read-only buffer.
                bufferOut = nativeProcess(nativeHandle, buffer, frameInfo.offset, frameInfo.size);
            } else {
                bufferOut = nativeProcessArray(nativeHandle, buffer.array(), frameInfo.offset, frameInfo.size);
            }
        }
        // A null native result sends nothing. Otherwise the new frame's size is the returned
        // buffer's remaining bytes, it keeps the input timestamp, and its other two fields are 0.
        if (bufferOut != null && sink != null) {
            sink.onFrame(new FrameInfo(0, 0, bufferOut.remaining(), frameInfo.timestamp), bufferOut);
        }
    }

    @Override
    protected void open(int sampleRate, int channels, int bufferCapacity, int bufferCount) {
        LOG.info("+");

        // process passes whatever handle is stored here, so a frame processed before open reaches
        // native code with 0.
        nativeHandle = nativeCreate(sampleRate, channels, bufferCapacity, bufferCount, profile, lowDelay);

        LOG.info("-");
    }

    public DecoderImplAAC(OutputSink sink) {
        super(sink);
        LOG.trace("");

        // MPEG-4 audio object type 39 (AAC-ELD)
        profile = 39;
    }

    private native long nativeCreate(int sampleRate, int channels, int bufferCapacity, int bufferCount, int profile, boolean lowDelay);

    private native void nativeRelease(long handle);

    private native ByteBuffer nativeProcess(long handle, ByteBuffer buffer, int offset, int len);

    private native ByteBuffer nativeProcessArray(long handle, byte[] array, int offset, int len);

}
