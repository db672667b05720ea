package com.galsario.streamer.device;

import androidx.annotation.Keep;

import com.galsario.media.audio.AudioSink;

/**
 * The playback object handed to the native engine for audio coming from the peer: the engine
 * opens it with the stream's format and writes each frame, which goes on to the local sink.
 */
@Keep
public class RemoteAudioPlayback extends AudioSink.Forwarder {

    public RemoteAudioPlayback(AudioSink sink) {
        super(sink);
    }
}
