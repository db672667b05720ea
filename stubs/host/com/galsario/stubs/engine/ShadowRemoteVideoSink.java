/*
 * Stand-in for the native video channel of libstreamer-jni behind RemoteVideoSink: there is no
 * peer to stream to, so it keeps the size, rotation and codec config it is given and counts the
 * frames and bytes. Registered in robolectric.properties.
 */
package com.galsario.stubs.engine;

import com.galsario.streamer.device.RemoteVideoSink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(RemoteVideoSink.class)
public class ShadowRemoteVideoSink {
    private boolean started;
    private int width;
    private int height;
    private int rotation;
    private boolean hevc;
    private int error;
    private int configBytes;
    private int frames;
    private long frameBytes;

    @Implementation
    protected void nativeReportError(long ptr, int error) {
        this.error = error;
    }

    @Implementation
    protected void nativeStart(long ptr) {
        started = true;
    }

    @Implementation
    protected void nativeCodecConfig(long ptr, ByteBuffer data, int size) {
        configBytes = size;
    }

    @Implementation
    protected void nativeFrame(long ptr, ByteBuffer data, int size, long ptsMsec) {
        frames++;
        frameBytes += size;
    }

    @Implementation
    protected void nativeSetSize(long ptr, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected void nativeSetRotation(long ptr, int degree) {
        rotation = degree;
    }

    @Implementation
    protected void nativeSetHevc(long ptr, boolean hevc) {
        this.hevc = hevc;
    }

    @Implementation
    protected void nativeReset(long ptr) {
        frames = 0;
        frameBytes = 0;
    }

    public boolean isStarted() {
        return started;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isHevc() {
        return hevc;
    }

    public int getError() {
        return error;
    }

    public int getConfigBytes() {
        return configBytes;
    }

    public int getFrames() {
        return frames;
    }

    public long getFrameBytes() {
        return frameBytes;
    }
}
