/*
 * Fans one audio stream out to a changing set of sinks and is itself a sink. open records the
 * stream format and opens every enabled sink with it. addSink opens a newly added sink right away
 * with the last recorded format, which is all zeros before any open call. write forwards each
 * frame to every enabled sink. The map value is the enabled flag, so a muted sink stays registered
 * but is skipped by both open and write.
 */
package com.galsario.streamer.device;

import androidx.annotation.NonNull;

import com.galsario.media.audio.AudioFrame;
import com.galsario.media.audio.AudioSink;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioSinkHub implements AudioSink {
    /**
     * The key is the sink and the value is true when it should receive calls. The concurrent map
     * lets sinks be added or removed while open or write is iterating, without
     * ConcurrentModificationException.
     */
    private final ConcurrentHashMap<AudioSink, Boolean> sinks = new ConcurrentHashMap<>();

    private int sampleRate;
    private int sampleBits;
    private int frameSize;
    private int channelCount;

    public void addSink(AudioSink sink) {
        if (sink == null) {
            return;
        }
        sinks.put(sink, true);
        sink.open(sampleRate, sampleBits, frameSize, channelCount);
    }

    public boolean hasNoSinks() {
        return sinks.isEmpty();
    }

    @Override
    public void open(int sampleRate, int sampleBits, int frameSize, int channelCount) {
        this.sampleRate = sampleRate;
        this.sampleBits = sampleBits;
        this.frameSize = frameSize;
        this.channelCount = channelCount;
        for (Map.Entry<AudioSink, Boolean> entry : sinks.entrySet()) {
            if (entry.getValue()) {
                final AudioSink sink = entry.getKey();
                sink.open(this.sampleRate, this.sampleBits, this.frameSize, this.channelCount);
            }
        }
    }

    @Override
    public void write(@NonNull AudioFrame buffer, @NonNull ByteBuffer data) {
        for (Map.Entry<AudioSink, Boolean> entry : sinks.entrySet()) {
            if (entry.getValue()) {
                final AudioSink sink = entry.getKey();
                sink.write(buffer, data);
            }
        }
    }

    public void setSinkMuted(AudioSink sink, boolean muted) {
        if (sink == null) {
            return;
        }
        // Only sinks already added are updated, so muting an unknown sink never registers it.
        if (sinks.containsKey(sink)) {
            sinks.put(sink, !muted);
        }
    }

    public void removeSink(AudioSink sink) {
        if (sink == null) {
            return;
        }
        sinks.remove(sink);
    }
}
