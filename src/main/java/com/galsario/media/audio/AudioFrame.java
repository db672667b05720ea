/*
 * Describes one chunk of audio passed to AudioSink.write: flags, the byte offset and size of its
 * data inside the accompanying buffer, a timestamp, and an optional error. The fields are public
 * and mutable. The two negative flags mark end of stream, and FileSink closes its files on either
 * one. ofError builds an end frame that carries an exception, with offset and size left at zero.
 */
package com.galsario.media.audio;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AudioFrame {
    public static final int FLAG_NONE = 0;
    public static final int FLAG_END_ABORT = -2;
    public static final int FLAG_END = -1;
    public static final int FLAG_SYNC = 2;

    /** Frame status */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FrameMarker {
    }

    public int flags;
    public int offset;
    public int size;
    public long timestamp;
    public Throwable error;

    public AudioFrame() {
    }

    public AudioFrame(@FrameMarker int flags, int offset, int size, long timestamp) {
        this.flags = flags;
        this.offset = offset;
        this.size = size;
        this.timestamp = timestamp;
    }

    public static AudioFrame ofError(Throwable e) {
        AudioFrame frame = new AudioFrame();
        frame.flags = FLAG_END;
        frame.error = e;

        return frame;
    }

    @NonNull @Override
    public String toString() {
        return "<" + Integer.toHexString(hashCode())
                + " flags:" + flags
                + " offset:" + offset
                + " size:" + size
                + " timestamp:" + timestamp
                + ">";
    }
}
