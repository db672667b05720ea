/*
 * Defines the sink contract: open announces the stream parameters, then write is called for each
 * AudioFrame together with the buffer holding its bytes. Forwarder is the base of sink chains;
 * FileSink, QueuedSink and VisualizerSink extend it, do their own work and pass each call on to
 * the next sink. Creator builds a sink for a codec around a given delegate, and AudioFormat2
 * groups the same four values that open receives.
 */
package com.galsario.media.audio;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * Sink used to render audio data.
 */
public interface AudioSink {
    enum Codec {
        PCM,
        CELT,
        OPUS,
        AAC,
    }

    class AudioFormat2 {
        public int sampleRate;
        public int sampleBits;
        public int frameSize;
        public int channels;

        public AudioFormat2(int sampleRate, int sampleBits, int frameSize, int channels) {
            this.sampleRate = sampleRate;
            this.sampleBits = sampleBits;
            this.frameSize = frameSize;
            this.channels = channels;
        }

        @NonNull @Override
        public String toString() {
            return "<" + Integer.toHexString(hashCode())
                    + " sampleRate:" + sampleRate
                    + " sampleBits:" + sampleBits
                    + " frameSize:" + frameSize
                    + " channels:" + channels
                    + ">";
        }
    }

    /**
     * Prepare
     *
     * @param rate    Sample rate
     * @param bits    Sample bits
     * @param size    Frame size
     * @param numChan Number of audio channels
     */
    void open(int rate, int bits, int size, int numChan);

    /**
     * Render data
     *
     * @param info   Info about data
     * @param buffer Content
     */
    void write(@NonNull AudioFrame info, @NonNull ByteBuffer buffer);

    interface Creator<T extends AudioSink> {
        T create(AudioSink.Codec codec, AudioSink delegate);
    }

    class Forwarder implements AudioSink {
        /**
         * May be null; a null delegate ends the chain here, and both open and write then do
         * nothing.
         */
        protected final AudioSink delegate;

        public Forwarder(AudioSink delegate) {
            this.delegate = delegate;
        }

        @Override
        public void open(int rate, int bits, int size, int numChan) {
            if (delegate != null) {
                delegate.open(rate, bits, size, numChan);
            }
        }

        @Override
        public void write(@NonNull AudioFrame info, @NonNull ByteBuffer buffer) {
            if (delegate != null) {
                delegate.write(info, buffer);
            }
        }

    }
}
