package com.galsario.streamer.device;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.galsario.media.audio.AudioFrame;
import com.galsario.media.audio.AudioSink;

import java.nio.ByteBuffer;

/**
 * The audio channel object handed to the native engine: encoded audio for the peer goes to the
 * engine's sink at nativePtr.
 */
@Keep
public class RemoteAudioSink implements AudioSink {
    @Keep
    private final long nativePtr;

    public RemoteAudioSink(long ptr) {
        this.nativePtr = ptr;
    }

    @Override
    public void open(int rate, int bits, int size, int numChan) {
        nativeOpen(nativePtr, rate, bits, size, numChan);
    }

    @Override
    public void write(@NonNull AudioFrame info, @NonNull ByteBuffer buffer) {
        nativeWrite(nativePtr, buffer, info.offset, info.size, info.timestamp, info.flags);
    }

    private native void nativeOpen(long ptr, int rate, int bits, int size, int numChan);

    private native void nativeWrite(long ptr, ByteBuffer buffer, int offset, int size, long timestamp, int flags);
}
