/*
 * Plays audio through a native engine reached over JNI, by overriding the open, write, seek,
 * volume and close hooks of BaseAudioPlayer. doOpen creates an engine handle, replays every
 * recorded option into it, then opens it with the stream format. doWrite hands each frame's bytes
 * to the engine, and doClose releases the handle. A handle of 0 means no engine exists.
 */
package com.galsario.media.audio;

import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses this method to enable OpenSL bindings with jni.
 */
public class PlayerImplSLES extends BaseAudioPlayer {
    private final static Logger logger = LoggerFactory.getLogger("ST-Media");

    static {
        // A failed load is only logged, so the class still loads, and its native methods throw
        // when first called.
        try {
            System.loadLibrary("media-sles-jni");
        } catch (UnsatisfiedLinkError e) {
            logger.error("Failed to load library.\n", e);
        }
    }

    /**
     * Option values keyed by option id, kept across close and reopen so that each new engine
     * starts with the values set last.
     */
    private final SparseIntArray options = new SparseIntArray();

    private long handle;

    @Override
    protected void doClose(boolean fastClose) {
        logger.trace("waitClose:{}", fastClose);

        if (handle != 0L) {
            nativeRelease(handle, fastClose);
            // Zeroing the handle makes a second close a no-op and lets onVolumeChanged tell that
            // no engine is open.
            handle = 0L;
        }
    }

    @Override
    protected void doWrite(@NonNull AudioFrame format, @NonNull ByteBuffer buffer) {
        if (format.size <= 0) {
            logger.warn("exit for buffer invalid");
            return;
        }

        // Direct buffers are passed as ByteBuffer objects; heap buffers are passed through their
        // backing array, with the same offset and size.
        if (buffer.isDirect()) {
            nativeProcessBuffer(handle, buffer, format.offset, format.size, format.timestamp);
        } else {
            nativeProcessArray(handle, buffer.array(), format.offset, format.size, format.timestamp);
        }
    }

    @Override
    protected void onSeek(long position) {
        nativeSyncClock(handle, position);
    }

    @Override
    protected void doOpen(int rate, int bits, int frameSize, int numCh) {
        handle = nativeCreate();

        // sync options to engine.
        for (int i = 0; i < options.size(); i++) {
            int key = options.keyAt(i);
            int val = options.get(key);

            nativeSetOption(handle, key, val);
        }

        nativeOpen(handle, rate, bits, numCh);
    }

    @Override
    protected void doSetMuted(boolean muted) {
        logger.trace("");
    }

    @Override
    protected void onVolumeChanged(int option, int value) {
        logger.trace("option:{}:{}", option, value);
        // Recorded for the next doOpen, and passed to an open engine right away.
        options.put(option, value);
        if (handle != 0L) {
            nativeSetOption(handle, option, value);
        }
    }

    private native long nativeCreate();

    private native void nativeOpen(long handle, int rate, int bits, int ch);

    private native void nativeSetOption(long handle, int option, int arg);

    private native void nativeProcessBuffer(long handle, ByteBuffer buffer, int offset, int size, long timestamp);

    private native void nativeProcessArray(long handle, byte[] buffer, int offset, int size, long timestamp);

    private native void nativeSyncClock(long handle, long timestamp);

    private native void nativeRelease(long handle, boolean fastClose);
}
