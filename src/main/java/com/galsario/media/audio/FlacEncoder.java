/*
 * Encodes PCM frames to FLAC with the platform MediaCodec on API 29 and later, and keeps the
 * codec-specific data that the encoder reports. doOpen configures and starts the codec, and
 * doEncode feeds one frame per call, starting an EncoderThread on first use. That thread drains
 * output to the sink and captures csd-0 when the output format changes. doClose interrupts and
 * joins the thread before stopping and releasing the codec; on older API levels each of these
 * steps only logs a warning.
 */
package com.galsario.media.audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.ChecksSdkIntAtLeast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlacEncoder extends AudioEncoder {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");
    private Thread encoderThread;
    /**
     * Written by the encoder thread from csd-0 at each output format change; null until then.
     */
    private byte[] codecConfig;

    private MediaCodec codec;

    public FlacEncoder(AudioSink sink) {
        super(sink);
        LOG.trace("");
    }

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.N)
    private boolean isSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return false;
    }

    /**
     * Sends the error to the sink as an AudioFrame.ofError frame with an empty payload, if a sink
     * is set.
     */
    private void reportError(Throwable e) {
        LOG.error("error:\n", e);
        if (getSink() != null) {
            getSink().write(AudioFrame.ofError(e), ByteBuffer.allocate(0));
        }
    }

    @Override
    protected void doClose() {
        LOG.info("+");
        if (isSupported()) {
            // The thread is stopped before the codec so it does not poll a released codec; the
            // join can wait up to one 100 ms poll.
            if (encoderThread != null) {
                encoderThread.interrupt();
                try {
                    encoderThread.join();
                } catch (InterruptedException e) {
                    LOG.warn("");
                }
                encoderThread = null;
            }
            if (codec != null) {
                // Failures are logged by message only, and the field is cleared regardless.
                try {
                    codec.stop();
                    codec.release();
                } catch (Exception e) {
                    LOG.error("close ex:{}", e.getMessage());
                }
                codec = null;
            }
        } else {
            LOG.warn("current sdk version is not support MediaCodec of FLAC!");
        }
        LOG.info("-");
    }

    @Override
    protected void doEncode(@NonNull AudioFrame frame, @NonNull ByteBuffer decoded) {
        if (!isSupported()) {
            LOG.warn("current sdk version is not support MediaCodec of FLAC!");
            return;
        }

        if (codec == null) {
            LOG.error("illegal state, codec is not init!");
            return;
        }

        // Started lazily on the first frame and bound to the codec current at that moment.
        if (encoderThread == null) {
            encoderThread = new EncoderThread(codec);
            encoderThread.start();
        }

        try {
            // Waits up to 100 ms for an input buffer; if none frees up, this frame is dropped
            // without an error.
            int inputIndex = codec.dequeueInputBuffer(100000);
            // decoded is narrowed to [offset, offset + size) so put copies exactly frame.size
            // bytes; for example, offset 0 and size 4096 give limit 4096.
            if (inputIndex >= 0) {
                ((Buffer) decoded).position(frame.offset);
                ((Buffer) decoded).limit(frame.offset + frame.size);
                ByteBuffer codecInputBuffer = codec.getInputBuffer(inputIndex);
                ((Buffer) codecInputBuffer).clear();
                codecInputBuffer.put(decoded);
                // Input flags of -2 become BUFFER_FLAG_END_OF_STREAM, and any other value queues a
                // normal buffer.
                codec.queueInputBuffer(inputIndex, 0, frame.size, frame.timestamp,
                        (frame.flags == -2) ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
        } catch (Exception e) {
            reportError(e);
        }
    }

    @Override
    protected void doOpen(int sampleRate, int sampleBits, int frameSize, int numChannels) {
        LOG.info("+");
        if (isSupported()) {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_FLAC, sampleRate, numChannels);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            // A sampleBits value of 32 selects float PCM input; any other value leaves the codec's
            // default PCM encoding.
            if (32 == sampleBits) {
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT);
            }
            try {
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_FLAC);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
            } catch (Exception e) {
                LOG.error("create MediaCodec of Opus failed!\n", e);
                // Cleanup after a failed create, configure or start leaves codec null, so doEncode
                // then drops frames.
                if (codec != null) {
                    codec.release();
                    codec = null;
                }
            }
        } else {
            LOG.warn("current sdk version is not support MediaCodec of FLAC!");
        }
        LOG.info("-");
    }

    @Nullable
    public byte[] getCodecConfig() {
        return codecConfig;
    }

    private class EncoderThread extends Thread {

        private final MediaCodec codec;

        public EncoderThread(@NonNull MediaCodec codec) {
            super("FLAC-Encoder-Thread");
            this.codec = codec;
        }


        @Override
        public void run() {
            LOG.info("+");
            if (isSupported()) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (!currentThread().isInterrupted()) {
                    try {
                        int outputIndex = codec.dequeueOutputBuffer(info, 100000);
                        // A format change carries the codec-specific data. Its csd-0 bytes, sized
                        // by the buffer's capacity, are copied into codecConfig, and no frame is
                        // sent.
                        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // keep the codec config data from the new output format
                            MediaFormat format = codec.getOutputFormat();
                            ByteBuffer spsb = format.getByteBuffer("csd-0");
                            codecConfig = new byte[spsb.capacity()];
                            spsb.get(codecConfig);
                            continue;
                        } else if (outputIndex >= 0) {
                            ByteBuffer buffer = codec.getOutputBuffer(outputIndex);
                            // Position is reset to 0 so the sink reads from the start of the
                            // codec's output.
                            if (buffer != null) {
                                ((Buffer) buffer).position(0);
                            }
                            AudioSink sink = getSink();
                            if (sink != null) {
                                // End of stream becomes a frame with flags -2 and size 0, and the
                                // loop keeps polling until it is interrupted.
                                if (0 < (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                                    sink.write(new AudioFrame(-2, 0, 0, info.presentationTimeUs),
                                            ByteBuffer.allocate(0));
                                } else if (null != buffer) {
                                    // Flag 2 is set only when info.flags is exactly
                                    // BUFFER_FLAG_CODEC_CONFIG.
                                    int flags = (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) ? 2 : 0;
                                    sink.write(new AudioFrame(flags, 0, info.size, info.presentationTimeUs),
                                            buffer);
                                }
                            }
                            // The buffer is released in every case, even without a sink, so output
                            // buffers keep cycling back to the codec.
                            if (null != buffer) {
                                ((Buffer) buffer).clear();
                            }
                            codec.releaseOutputBuffer(outputIndex, false);
                        }
                    } catch (Exception e) {
                        // An error is reported once and ends the loop.
                        reportError(e);
                        break;
                    }
                }
            }
            LOG.info("-");
        }
    }
}
