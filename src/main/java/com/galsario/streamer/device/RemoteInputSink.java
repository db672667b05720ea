package com.galsario.streamer.device;

import androidx.annotation.Keep;

/**
 * The input channel object handed to the native engine, which calls the translator methods with
 * the remote user's events.
 */
@Keep
public class RemoteInputSink extends EventTranslator.DelegatingTranslator {

    public RemoteInputSink(EventTranslator target) {
        super(target);
    }
}
