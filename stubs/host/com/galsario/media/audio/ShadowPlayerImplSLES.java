/*
 * Stand-in for the native library libmedia-sles-jni behind PlayerImplSLES (an OpenSL ES audio
 * output): its seven native methods. There is no speaker here, so it accepts the PCM, counts the
 * frames and bytes it is given and keeps the format it was opened with. Registered
 * in robolectric.properties.
 */
package com.galsario.media.audio;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PlayerImplSLES.class)
public class ShadowPlayerImplSLES {
    private boolean created;
    private int rate;
    private int bits;
    private int channels;
    private int framesPlayed;
    private long bytesPlayed;

    @Implementation
    protected long nativeCreate() {
        created = true;
        return 1;
    }

    @Implementation
    protected void nativeOpen(long handle, int rate, int bits, int ch) {
        this.rate = rate;
        this.bits = bits;
        this.channels = ch;
    }

    @Implementation
    protected void nativeSetOption(long handle, int option, int arg) {
    }

    @Implementation
    protected void nativeProcessBuffer(long handle, ByteBuffer buffer, int offset, int size, long timestamp) {
        play(size, timestamp);
    }

    @Implementation
    protected void nativeProcessArray(long handle, byte[] buffer, int offset, int size, long timestamp) {
        play(size, timestamp);
    }

    @Implementation
    protected void nativeSyncClock(long handle, long timestamp) {
    }

    @Implementation
    protected void nativeRelease(long handle, boolean fastClose) {
        created = false;
    }

    private void play(int size, long timestamp) {
        if (!created) {
            throw new IllegalStateException("no audio engine");
        }
        framesPlayed++;
        bytesPlayed += size;
    }

    public int getFramesPlayed() {
        return framesPlayed;
    }

    public long getBytesPlayed() {
        return bytesPlayed;
    }

    public String getFormat() {
        return rate + "/" + bits + "/" + channels;
    }
}
