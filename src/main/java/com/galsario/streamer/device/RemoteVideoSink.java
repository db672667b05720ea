package com.galsario.streamer.device;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

/**
 * The video channel object handed to the native engine: encoded video from the capture goes to
 * the engine's sink at nativePtr. The engine drives the encoder through the SinkListener set with
 * setClient.
 */
@Keep
public class RemoteVideoSink extends VideoSink {
    @Keep
    private final long nativePtr;

    public RemoteVideoSink(long ptr) {
        this.nativePtr = ptr;
    }

    @Override
    public void reportError(int error) {
        nativeReportError(nativePtr, error);
    }

    @Override
    public void start() {
        nativeStart(nativePtr);
    }

    @Override
    public void onCodecConfig(ByteBuffer codecData) {
        nativeCodecConfig(nativePtr, codecData, codecData.remaining());
    }

    @Override
    public void onFrame(ByteBuffer frameData, long ptsMsec) {
        nativeFrame(nativePtr, frameData, frameData != null ? frameData.remaining() : 0, ptsMsec);
    }

    @Override
    public void setSize(int width, int height) {
        nativeSetSize(nativePtr, width, height);
    }

    @Override
    public void setRotation(int rotateDegree) {
        nativeSetRotation(nativePtr, rotateDegree);
    }

    @Override
    public void setHevc(boolean isHevc) {
        nativeSetHevc(nativePtr, isHevc);
    }

    @Deprecated
    @Override
    public void reset() {
        nativeReset(nativePtr);
    }

    /** The listener the engine drives the encoder through. */
    @Keep
    public SinkListener getClient() {
        return client;
    }

    private native void nativeReportError(long ptr, int error);

    private native void nativeStart(long ptr);

    private native void nativeCodecConfig(long ptr, ByteBuffer data, int size);

    private native void nativeFrame(long ptr, ByteBuffer data, int size, long ptsMsec);

    private native void nativeSetSize(long ptr, int width, int height);

    private native void nativeSetRotation(long ptr, int degree);

    private native void nativeSetHevc(long ptr, boolean hevc);

    private native void nativeReset(long ptr);
}
