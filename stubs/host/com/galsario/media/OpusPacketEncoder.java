/*
 * Stand-in for the encoder engine inside the native libmedia-celt-jni and libmedia-opus-jni
 * libraries (CELT is Opus's low-delay layer): encodes one frame of interleaved PCM per call into one
 * Opus packet with the pure-Java Concentus codec. Samples are 16-bit or 32-bit float, little
 * endian, as the capture delivers them; the sample size follows from the buffer's capacity in bytes
 * and its count of samples per channel.
 */
package com.galsario.media;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OpusPacketEncoder {
    private static final int MAX_PACKET = 4000;

    private final OpusEncoder encoder;
    private final int channels;
    private final int bytesPerSample;
    private final byte[] packet = new byte[MAX_PACKET];

    public OpusPacketEncoder(int sampleRate, int channels, int bufferCapacity, int bufferCount)
            throws OpusException {
        this.encoder = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_AUDIO);
        this.channels = channels;
        this.bytesPerSample = bufferCapacity / (bufferCount * channels);
    }

    /**
     * Encodes len bytes of PCM at offset; returns the packet (position 0, remaining = its size).
     */
    public ByteBuffer encode(ByteBuffer pcm, int offset, int len) throws OpusException {
        ByteBuffer in = pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[len / bytesPerSample];
        for (int i = 0; i < samples.length; i++) {
            int at = offset + i * bytesPerSample;
            if (bytesPerSample == 4) {
                float f = Math.max(-1f, Math.min(1f, in.getFloat(at)));
                samples[i] = (short) Math.round(f * Short.MAX_VALUE);
            } else {
                samples[i] = in.getShort(at);
            }
        }
        int size = encoder.encode(samples, 0, samples.length / channels, packet, 0, packet.length);
        return ByteBuffer.wrap(packet, 0, size);
    }
}
