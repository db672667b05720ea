/*
 * Stand-in for the platform's "audio/opus" MediaCodec encoder and decoder (Android 10 and later),
 * which Robolectric's ShadowMediaCodec lacks: one Opus packet per buffer of 16-bit little-endian
 * PCM, worked by the pure-Java Concentus codec; the encoder's output format carries the codec
 * config (csd-0..2) as the platform's does. register() adds both to ShadowMediaCodec.
 */
package com.galsario.media.audio;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.robolectric.shadows.ShadowMediaCodec;

public final class OpusMediaCodecs {
    private static final int PCM_BUFFER = 48000 / 50 * 2 * 2 * 3;

    private OpusMediaCodecs() {
    }

    public static void register() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS,
                new ShadowMediaCodec.CodecConfig(PCM_BUFFER, 4000, new Encoder()));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS,
                new ShadowMediaCodec.CodecConfig(4000, PCM_BUFFER, new Decoder()));
    }

    private abstract static class Codec implements ShadowMediaCodec.CodecConfig.Codec {
        int channels;
        int sampleRate;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            try {
                if (in.hasRemaining()) {
                    work(in, out.order(ByteOrder.LITTLE_ENDIAN));
                }
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
        }

        abstract void work(ByteBuffer in, ByteBuffer out) throws OpusException;
    }

    private static final class Encoder extends Codec {
        private OpusEncoder encoder;

        /**
         * The output format carries what a platform encoder publishes: the OpusHead (RFC 7845) as
         * csd-0, then the codec delay (pre-skip) and the seek pre-roll (80 ms) in ns as csd-1 and
         * csd-2, each 8 bytes little-endian.
         */
        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            super.onConfigured(format, surface, crypto, flags);
            try {
                encoder = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
            final int preSkip = encoder.getLookahead() * 48000 / sampleRate;
            format.setByteBuffer("csd-0", ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
                    .put("OpusHead".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) channels)
                    .putShort((short) preSkip).putInt(sampleRate).putShort((short) 0).put((byte) 0).flip());
            format.setByteBuffer("csd-1", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(preSkip * 1_000_000_000L / 48000).flip());
            format.setByteBuffer("csd-2", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(80_000_000L).flip());
        }

        @Override
        void work(ByteBuffer in, ByteBuffer out) throws OpusException {
            short[] pcm = new short[in.remaining() / 2];
            in.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            byte[] packet = new byte[out.remaining()];
            int size = encoder.encode(pcm, 0, pcm.length / channels, packet, 0, packet.length);
            out.put(packet, 0, size);
        }
    }

    private static final class Decoder extends Codec {
        private OpusDecoder decoder;

        @Override
        void work(ByteBuffer in, ByteBuffer out) throws OpusException {
            if (decoder == null) {
                decoder = new OpusDecoder(sampleRate, channels);
            }
            byte[] packet = new byte[in.remaining()];
            in.get(packet);
            short[] pcm = new short[out.remaining() / 2];
            int samples = decoder.decode(packet, 0, packet.length, pcm, 0, pcm.length / channels, false);
            for (int i = 0; i < samples * channels; i++) {
                out.putShort(pcm[i]);
            }
        }
    }
}
