package com.galsario.media.audio;

import android.media.AudioRecord;

/*
 * Creates an AudioRecord.Builder (available since API 23).
 * */
public final class AudioRecordBuilderFactory {
    /**
     * Needs API 23 or later; callers check the SDK level before calling.
     */
    public static AudioRecord.Builder createAudioRecordBuilder() {
        return new AudioRecord.Builder();
    }
}
