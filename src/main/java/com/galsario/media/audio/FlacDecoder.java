/*
 * Decodes a FLAC stream to PCM with the platform MediaCodec on API 24 and above, passing results
 * to the sink inherited from AudioDecoderBase; on older versions each step only logs a warning.
 * onOpen configures and starts the codec, and each onDecode copies one compressed frame into an
 * input buffer. The first onDecode also starts a background thread that drains output buffers into
 * the sink. The codec and thread are shared between the caller and that thread, so onClose
 * interrupts and joins the thread before stopping and releasing the codec. Failures reach the sink
 * as error frames.
 */
package com.galsario.media.audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.ChecksSdkIntAtLeast;
import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bytes.CodecBufferUtil;

public class FlacDecoder extends AudioDecoderBase {

    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    private MediaCodec codec;
    private Thread thread;

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.N)
    private boolean isApiSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Sends an error frame with an empty payload so the downstream sink learns of the failure;
     * without a sink the error is only logged.
     */
    private void onError(Throwable t) {
        logger.error("error:\n", t);
        if (getSink() != null) {
            getSink().write(AudioFrame.ofError(t), ByteBuffer.allocate(0));
        }
    }

    @Override
    protected void onClose() {
        logger.info("+");
        if(!isApiSupported()) {
            logger.warn("current sdk version is not support MediaCodec of FLAC!");
            return;
        }

        // The drain loop checks its interrupt flag between output waits of at most 100 ms, so join
        // returns after roughly one dequeue timeout.
        if (this.thread != null) {
            this.thread.interrupt();
            try {
                this.thread.join();
            } catch (InterruptedException e) {
                logger.warn("");
            }
            this.thread = null;
        }
        if (this.codec != null) {
            try {
                this.codec.stop();
                this.codec.release();
            } catch (Exception e) {
                logger.warn("close codec error!");
            }
            // Cleared even when stop or release threw, so a later onDecode refuses frames instead
            // of using this codec.
            this.codec = null;
        }
        logger.info("-");
    }

    @Override
    protected void onDecode(@NonNull AudioFrame frame, @NonNull ByteBuffer bytes) {
        if (!isApiSupported()) {
            logger.warn("current sdk version is not support MediaCodec of FLAC!");
            return;
        }
        // onOpen leaves the codec null if creation failed, so frames are refused here until a
        // successful open.
        if (this.codec == null) {
            logger.error("illegal state, codec is not init!");
            return;
        }
        // The drain thread starts lazily on the first frame and is bound to the codec that exists
        // at that moment.
        if (this.thread == null) {
            this.thread = new FlacOutputThread(this.codec);
            this.thread.start();
        }
        try {
            // Waits up to 100 ms (the timeout is in microseconds) for a free input buffer; if none
            // frees in time, the frame is dropped without an error.
            int idx_in = this.codec.dequeueInputBuffer(100000);
            if (idx_in >= 0) {
                // Narrows the caller's buffer to this frame's slice, changing its position and
                // limit; for example, offset 10 and size 200 copy bytes 10 through 209.
                bytes.position(frame.offset);
                bytes.limit(frame.offset + frame.size);
                ByteBuffer buf = CodecBufferUtil.getInputBuffer(codec, idx_in);
                buf.clear();
                buf.put(bytes);
                // flags value -2 marks the end of the stream
                this.codec.queueInputBuffer(idx_in, 0, frame.size, frame.timestamp,
                        (-2 == frame.flags) ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
        } catch (Throwable e) {
            onError(e);
        }
    }

    @Override
    protected void onOpen(int sampleRate, int sampleBits, int frameSamples, int numChannels) {
        logger.info("+");

        if (!isApiSupported()) {
            logger.warn("current sdk version is not support MediaCodec of FLAC!");
            logger.info("-");
            return;
        }

        final MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_FLAC, sampleRate, numChannels);

        try {
            // 32-bit input asks the decoder for float PCM output; other depths keep the codec's
            // default output encoding.
            if (32 == sampleBits) {
                //noinspection WrongConstant
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT);
            }
            this.codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_FLAC);
            this.codec.configure(format, null, null, 0);
            this.codec.start();
        } catch (Exception e) {
            logger.error("create MediaCodec of Opus failed!\n", e);
            // A codec that was created but failed to configure or start is released here, leaving
            // the field null so onDecode refuses frames.
            if (this.codec != null) {
                this.codec.release();
                this.codec = null;
            }
        }

        logger.info("-");
    }

    public FlacDecoder(AudioSink sink) {
        super(sink);
        logger.trace("");
    }

    private class FlacOutputThread extends Thread {

        private final @NonNull
        MediaCodec codec;

        public FlacOutputThread(@NonNull MediaCodec codec) {
            super("FLAC-Decoder-Thread");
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
                        final ByteBuffer buf = CodecBufferUtil.getOutputBuffer(this.codec, idx);
                        AudioSink sink = getSink();
                        if (sink != null) {
                            // The end of the stream is forwarded as a zero-length frame with flags
                            // -2 carrying the last timestamp, matching the marker used on input.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                                sink.write(new com.galsario.media.audio.AudioFrame(
                                                -2,
                                                0, 0,
                                                bufferInfo.presentationTimeUs),
                                        ByteBuffer.allocate(0));
                            } else if (buf != null) {
                                // The sink receives the codec's own output buffer, so it must
                                // finish with the data before returning, because the buffer is
                                // cleared and handed back to the codec right after.
                                sink.write(new com.galsario.media.audio.AudioFrame(
                                                0, 0, bufferInfo.size,
                                                bufferInfo.presentationTimeUs),
                                        buf);
                            }
                        }
                        if (buf != null) {
                            buf.clear();
                        }
                        // Every dequeued buffer is released, even with no sink, so the codec does
                        // not run out of output buffers.
                        this.codec.releaseOutputBuffer(idx, false);
                    }
                } catch (Throwable t) {
                    // One failure ends the drain loop after a single error frame; the codec
                    // remains until onClose.
                    onError(t);
                    break;
                }
            }
        }
    }
}
