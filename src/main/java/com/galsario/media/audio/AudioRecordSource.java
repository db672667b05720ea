package com.galsario.media.audio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A recording source of one AudioSourceType that pushes what it captures into a sink. The sink can
 * be swapped at any time; frames read while none is set are dropped.
 */
public abstract class AudioRecordSource {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private final AudioSourceType sourceType;
    private volatile AudioSink sink;

    protected AudioRecordSource(AudioSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public void setSink(AudioSink sink) {
        this.sink = sink;
    }

    protected AudioSink getSink() {
        return sink;
    }

    /**
     * Starts recording in the given format; true when the recorder is running.
     */
    public abstract boolean startCapture(int sampleRate, int sampleBits, int frameSize, int channelCount);

    protected abstract void stopCapture();

    public void stop() {
        LOG.trace("source:{}", sourceType.getValue());
        stopCapture();
    }
}
