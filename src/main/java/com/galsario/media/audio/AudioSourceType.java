/*
 * Wraps an integer recording source so it can be passed around and compared. MIC and
 * VOICE_COMMUNICATION are predefined, and a subclass carries a MediaProjection for playback
 * capture with a value of 0.
 */
package com.galsario.media.audio;

import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class AudioSourceType {
    public static final AudioSourceType MIC = new AudioSourceType(MediaRecorder.AudioSource.MIC);
    public static final AudioSourceType VOICE_COMMUNICATION =
            new AudioSourceType(MediaRecorder.AudioSource.VOICE_COMMUNICATION);

    /**
     * Use MediaProjection API to mirror audio playback
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public static class PlaybackCaptureSource extends AudioSourceType {
        private final MediaProjection projection;

        public PlaybackCaptureSource(MediaProjection projection) {
            super(0);
            this.projection = projection;
        }

        public MediaProjection getProjection() {
            return projection;
        }
    }

    private final int value;

    public AudioSourceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Instances are equal only with the same runtime class and value. So a PlaybackCaptureSource
     * never equals a plain instance, while two playback sources compare equal whatever their
     * projections. hashCode returns the value, which keeps it consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AudioSourceType that = (AudioSourceType) o;

        return value == that.value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
