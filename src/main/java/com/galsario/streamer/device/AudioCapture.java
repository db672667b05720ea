package com.galsario.streamer.device;

import com.galsario.media.audio.AudioSink;
import com.galsario.streamer.StreamerGlobal;

public interface AudioCapture {
    /**
     * NONE selects no source: AndroidAudioCapture.setSourceType ignores it.
     */
    enum AudioSourceType {
        NONE, MIC, VOICE, SYSTEM
    }

    /**
     * Get the audio device is available or not.
     *
     * @return true if available, otherwise false.
     */
    boolean isAvailable();

    /**
     * Mute or unmute the audio delivered to a sink
     */
    void setMute(AudioSink sink, boolean mute);


    /**
     * Add a sink for audio data
     */
    void addSink(AudioSink sink);

    /**
     * Set the audio format to be captured.
     *
     * @param sampleRate   Sampling rate
     * @param sampleBits   Sample bit depth
     * @param frameSize    Frame size
     * @param numChannels  the number of channels
     */
    void setFormat(int sampleRate, int sampleBits, int frameSize, int numChannels);

    /**
     * Counterpart of addSink; an implementation may stop capturing once no sink is left.
     */
    void removeSink(AudioSink sink);

    /**
     * Builds one capture for a given channel type.
     */
    interface AudioCaptureFactory {
        AudioCapture create(StreamerGlobal.ChannelType type);
    }
}
