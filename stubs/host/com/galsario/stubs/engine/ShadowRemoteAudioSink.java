/*
 * Stand-in for the native audio channel of libstreamer-jni behind RemoteAudioSink: it keeps the
 * format it is opened with, counts the encoded frames and bytes and keeps their flags. Registered in
 * robolectric.properties.
 */
package com.galsario.stubs.engine;

import com.galsario.streamer.device.RemoteAudioSink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(RemoteAudioSink.class)
public class ShadowRemoteAudioSink {
    private int rate;
    private int channels;
    private int frames;
    private long bytes;
    /** Each frame's flags, in order (-1: an error frame). */
    private final List<Integer> flags = new CopyOnWriteArrayList<>();

    @Implementation
    protected void nativeOpen(long ptr, int rate, int bits, int size, int numChan) {
        this.rate = rate;
        this.channels = numChan;
    }

    @Implementation
    protected void nativeWrite(long ptr, ByteBuffer buffer, int offset, int size, long timestamp, int flags) {
        frames++;
        bytes += size;
        this.flags.add(flags);
    }

    public int getRate() {
        return rate;
    }

    public int getChannels() {
        return channels;
    }

    public int getFrames() {
        return frames;
    }

    public long getBytes() {
        return bytes;
    }

    public List<Integer> getFlags() {
        return flags;
    }
}
