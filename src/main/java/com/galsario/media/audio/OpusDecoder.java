/*
 * Decodes an Opus stream to PCM with the platform MediaCodec. onOpen builds and starts the codec,
 * onDecode copies each compressed frame into an input buffer, and a drain thread started by the
 * first onDecode forwards decoded buffers to the inherited sink. The decoder is configured with
 * three codec-specific-data blobs. Callers may supply them through setCsd before open; otherwise
 * built-in defaults are used, with the identification header's channel count and input rate
 * patched from the open parameters. onClose interrupts and joins the thread before stopping and
 * releasing the codec.
 */
package com.galsario.media.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.ChecksSdkIntAtLeast;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bytes.ByteUtils;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class OpusDecoder extends AudioDecoderBase {

    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    private MediaCodec codec;
    private Thread thread;

    /**
     * These hold the caller-supplied codec-specific data, and the getters below substitute the
     * matching default for any entry that is null.
     */
    private byte[] csd0;
    private byte[] csd1;
    private byte[] csd2;

    /**
     * onOpen overwrites this header's channel count byte at index 9 and its four input rate bytes
     * at indices 12 to 15 before each use.
     */
    private final byte[] defaultCsd0 = new byte[]{
            'O', 'p', 'u', 's', 'H', 'e', 'a', 'd', // Magic Signature
            1,     // Version
            2,     // Channel count
            0, 0,  // Pre-skip, little-endian
            (byte) 0x80, (byte )0xbb, 0, 0,  // Input sample rate in Hz, little-endian
            0, 0,  // Output Gain: 0
            0      // Channel mapping family
    };
    private final byte[] defaultCsd1 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] defaultCsd2 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean isApiSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private byte[] getCsd0() {
        return (this.csd0 == null) ? defaultCsd0 : this.csd0;
    }

    private byte[] getCsd1() {
        return (this.csd1 == null) ? defaultCsd1 : this.csd1;
    }

    private byte[] getCsd2() {
        return (this.csd2 == null) ? defaultCsd2 : this.csd2;
    }


    private void onError(Throwable t) {
        logger.error("error:\n", t);
        if (getSink() != null) {
            getSink().write(AudioFrame.ofError(t), ByteBuffer.allocate(0));
        }
    }

    @Override
    protected void onClose() {
        logger.info("+");
        if (!isApiSupported()) {
            logger.warn("current sdk version is not support MediaCodec of Opus!");
            logger.info("-");
            return;
        }
        // The thread is stopped before the codec so the drain loop never dequeues from a stopped
        // or released codec.
        if (this.thread != null) {
            this.thread.interrupt();
            try {
                this.thread.join();
            } catch (InterruptedException e) {
                logger.warn("");
            }
            this.thread = null;
        }
        try {
            if (this.codec != null) {
                this.codec.stop();
                this.codec.release();
            }
        } catch (Exception e) {
            logger.error("close error:{}", e.getMessage());
        }
        // Nulled outside the try, so the field is cleared even when stop or release throws.
        this.codec = null;
        logger.info("-");
    }

    @Override
    protected void onDecode(@NonNull AudioFrame frame, @NonNull ByteBuffer bytes) {
        if (!isApiSupported()) {
            logger.warn("current sdk version is not support MediaCodec of Opus!");
            return;
        }
        if (this.codec == null) {
            logger.error("illegal state, codec is not init!");
            return;
        }
        // The drain thread starts lazily on the first frame and is bound to the current codec.
        if (this.thread == null) {
            this.thread = new OpusOutputThread(this.codec);
            this.thread.start();
        }
        try {
            // Waits up to 100 ms for an input buffer; if none frees in time, the frame is silently
            // dropped.
            int idx_in = this.codec.dequeueInputBuffer(100000);
            if (idx_in >= 0) {
                // Selects the frame's slice of the caller's buffer by moving its position and
                // limit; for example, offset 4 and size 60 copy bytes 4 through 63.
                bytes.position(frame.offset);
                bytes.limit(frame.offset + frame.size);
                ByteBuffer buf = codec.getInputBuffer(idx_in);
                buf.clear();
                buf.put(bytes);
                // flags value -2 marks the end of the stream
                this.codec.queueInputBuffer(idx_in, 0, frame.size, frame.timestamp,
                        (-2 == frame.flags) ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
        } catch (Exception e) {
            onError(e);
        }
    }

    @Override
    protected void onOpen(int sampleRate, int sampleBits, int frameSamples, int numChannels) {
        logger.info("+");

        if (!isApiSupported()) {
            logger.warn("current sdk version is not support MediaCodec of Opus!");
            logger.info("-");
            return;
        }
        final MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_OPUS, sampleRate, numChannels);

        // The bit rate is set to the raw PCM rate; for example, 48000 Hz × 2 channels × 16 bits
        // gives 1,536,000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, sampleRate * numChannels * sampleBits);

        // Only mono and stereo are written into the header; any other count logs a warning and
        // keeps the byte's previous value, which is 2 on the first open.
        if (numChannels == 2) {
            defaultCsd0[9] = 2;
        } else if (numChannels == 1) {
            defaultCsd0[9] = 1;
        } else {
            logger.warn("unsupported channel:{}", numChannels);
        }
        // The open's sample rate goes into header bytes 12 to 15 lowest byte first, which needs
        // the helper to return at least four bytes.
        byte[] sampleRateByte = ByteUtils.intToBytesLittleEndian(sampleRate);
        defaultCsd0[12] = sampleRateByte[0];
        defaultCsd0[13] = sampleRateByte[1];
        defaultCsd0[14] = sampleRateByte[2];
        defaultCsd0[15] = sampleRateByte[3];

        // The blobs are read after the patching above, so a csd0 supplied through setCsd replaces
        // the patched default entirely.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(getCsd0()));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(getCsd1()));
        format.setByteBuffer("csd-2", ByteBuffer.wrap(getCsd2()));

        try {
            this.codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
            this.codec.configure(format, null, null, 0);
            this.codec.start();
        } catch (Exception e) {
            logger.error("create MediaCodec of Opus failed!\n", e);
            // A codec that was created but failed to configure or start is released, leaving the
            // field null so onDecode refuses frames.
            if (this.codec != null) {
                this.codec.release();
                this.codec = null;
            }
        }

        logger.info("-");
    }

    public OpusDecoder(AudioSink sink) {
        super(sink);
        logger.trace("");
    }

    /**
     * Takes effect only if called before open, because onOpen reads the blobs only while building
     * the format; a null argument selects that blob's default.
     */
    public OpusDecoder setCsd(byte[] csd0, byte[] csd1, byte[] csd2) {
        this.csd0 = csd0;
        this.csd1 = csd1;
        this.csd2 = csd2;
        return this;
    }

    private class OpusOutputThread extends Thread {

        private final @NonNull
        MediaCodec codec;

        public OpusOutputThread(@NonNull MediaCodec codec) {
            super("Opus-Decoder-Thread");
            this.codec = codec;
        }

        @Override
        public void run() {
            logger.trace("");
            if (!isApiSupported()) {
                return;
            }
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    final int idx = this.codec.dequeueOutputBuffer(bufferInfo, 100000);
                    if (idx >= 0) {
                        final ByteBuffer buf = codec.getOutputBuffer(idx);
                        AudioSink sink = getSink();
                        if (sink != null) {
                            // End of stream is passed on as a zero-length frame with flags -2 and
                            // the last presentation time.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                                sink.write(new com.galsario.media.audio.AudioFrame(
                                                -2,
                                                0, 0,
                                                bufferInfo.presentationTimeUs),
                                        ByteBuffer.allocate(0));
                            } else if (buf != null) {
                                // The sink gets the codec's own output buffer, which is cleared
                                // and returned to the codec as soon as write returns.
                                sink.write(new com.galsario.media.audio.AudioFrame(
                                                0, 0, bufferInfo.size,
                                                bufferInfo.presentationTimeUs),
                                        buf);
                            }
                        }
                        if (buf != null) {
                            buf.clear();
                        }
                        // Each dequeued buffer is released whether or not a sink exists, so the
                        // codec keeps producing output.
                        this.codec.releaseOutputBuffer(idx, false);
                    }
                } catch (Exception e) {
                    // Only Exceptions are caught here, so an Error ends the thread without an
                    // error frame; an Exception sends one error frame and stops draining.
                    onError(e);
                    break;
                }
            }
        }
    }
}
