/*
 * Plays audio frames through a native player reached over JNI, within the lifecycle PlayerBase
 * defines. open creates the player, replays every option recorded so far and only then opens it
 * with the stream's rate, channels and mode. write and syncClock forward frames and timestamps,
 * and close frees the player. Options live in a Java-side map that close leaves intact, so each
 * later open applies them again.
 */
package com.galsario.media;

import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerImplSLES extends PlayerBase {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    static {
        try {
            System.loadLibrary("media-sles-jni");
        } catch (UnsatisfiedLinkError e) {
            LOG.error("Failed to load library.\n", e);
        }
    }

    /**
     * Keyed by option id, put replaces an earlier value, so the last setOption for a key is the
     * value replayed.
     */
    private final SparseIntArray options = new SparseIntArray();
    /**
     * 0 means no native player exists, and write and syncClock pass it unchecked.
     */
    private long nativeHandle;

    @Override
    protected void write(@NonNull FrameInfo frameInfo, @NonNull ByteBuffer buffer) {
        // Frames of size 0 or less are dropped with a warning before any native call.
        if (frameInfo.size <= 0) {
            LOG.warn("exit for buffer invalid");
            return;
        }

        if (buffer.isDirect()) {
            nativeProcessBuffer(nativeHandle, buffer, frameInfo.offset, frameInfo.size, frameInfo.timestamp);
        } else {
            nativeProcessArray(nativeHandle, buffer.array(), frameInfo.offset, frameInfo.size, frameInfo.timestamp);
        }
    }

    @Override
    protected void syncClock(long timestamp) {
        nativeSyncClock(nativeHandle, timestamp);
    }

    @Override
    protected void close(boolean fake) {
        LOG.trace("waitClose:{}", fake);
        if (nativeHandle != 0) {
            // fake is forwarded unchanged, and the reset to 0 below makes a second close skip
            // native code.
            nativeRelease(nativeHandle, fake);
            nativeHandle = 0;
        }
    }

    @Override
    protected void open(int sampleRate, int channels, int type, int mode) {
        nativeHandle = nativeCreate();

        // Apply options collected before the native player existed
        for (int i = 0; i < options.size(); i++) {
            int key = options.keyAt(i);
            int value = options.get(key);
            nativeSetOption(nativeHandle, key, value);
        }

        nativeOpen(nativeHandle, sampleRate, channels, mode);
    }

    @Override
    protected void reset(boolean force) {
        // Only logs, and leaves both the native player and the recorded options untouched.
        LOG.trace("");
    }

    @Override
    protected void setOption(int option, int value) {
        LOG.trace("option:{}:{}", option, value);
        // Recording every value first lets options set before open take effect through the replay
        // loop there.
        options.put(option, value);
        if (nativeHandle != 0) {
            nativeSetOption(nativeHandle, option, value);
        }
    }

    private native long nativeCreate();
    private native void nativeSetOption(long handle, int option, int value);
    private native void nativeOpen(long handle, int sampleRate, int channels, int type);
    private native void nativeRelease(long handle, boolean fake);
    private native void nativeProcessBuffer(long handle, ByteBuffer buffer, int offset, int size, long timestamp);
    private native void nativeProcessArray(long handle, byte[] array, int offset, int size, long timestamp);
    private native void nativeSyncClock(long handle, long timestamp);
}
