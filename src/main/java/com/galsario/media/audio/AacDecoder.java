/*
 * Decodes AAC frames with an Android MediaCodec and passes the decoded PCM to the downstream sink.
 * onOpen builds the media format, including a two-byte codec-specific block, and starts the codec.
 * onDecode copies each incoming frame into a codec input buffer and starts a drain thread on its
 * first call; that thread pulls output buffers and writes them to the sink until it is
 * interrupted. onClose stops the thread before it stops and releases the codec, and failures on
 * either side reach the sink as error frames. setVolume and setPaused must run before onOpen to
 * affect the format.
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

import bytes.CodecBufferUtil;
import bytes.ByteUtils;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class AacDecoder extends AudioDecoderBase implements AudioControl {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private MediaCodec codec;
    private Thread outputThread;
    /**
     * Two-byte MPEG-4 AudioSpecificConfig handed to the codec as csd-0. writeCodecSpecificData
     * fills it, and onOpen wraps the array itself.
     */
    byte[] csdBuffer = new byte[2];
    /**
     * Audio object type, written both to KEY_AAC_PROFILE and to the first five bits of csdBuffer;
     * setVolume accepts only 2.
     */
    private int aacProfile = 2;
    /**
     * Set through setPaused and read only in onOpen, where it becomes KEY_IS_ADTS.
     */
    private boolean adtsEnabled;

    public AacDecoder(AudioSink sink) {
        super(sink);

        LOG.trace("");
    }

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean isSdkSupported() {
        return true;
    }

    /**
     * Packs the object type (5 bits), sample-rate index (4 bits) and channel config (4 bits) into
     * two bytes. Byte 0 holds the type and the top three index bits; byte 1 holds the low index
     * bit at bit 7 and the channel config in bits 6 to 3. With type 2, index 4 and config 2, byte
     * 0 = (2<<3)|(4>>>1) = 0x12 and byte 1 = (0<<7)|(2<<3) = 0x10.
     */
    private void writeCodecSpecificData(int sampleRate, int numChannels) {
        int soundFreq = CodecBufferUtil.getSampleRateIndex(sampleRate);
        int numChs = CodecBufferUtil.getChannelConfig(numChannels);

        csdBuffer[0] = (byte) (((aacProfile << 3) | (soundFreq >>> 1)) & 0xFF);
        csdBuffer[1] = (byte) ((((soundFreq & 0x01) << 7) | (numChs << 3)) & 0xFF);
        LOG.trace("csd:{}", ByteUtils.toHexString(csdBuffer));
    }

    /**
     * Logs the failure and, if a sink is attached, sends it an error frame with an empty buffer so
     * downstream stages learn that decoding failed.
     */
    private void onError(Throwable err) {
        LOG.error("error:\n", err);
        final AudioSink sink = getSink();
        if (sink != null) {
            sink.write(AudioFrame.ofError(err), ByteBuffer.allocate(0));
        }
    }

    @Override
    public void setPaused(boolean paused) {
        LOG.trace("enable ADTS:{}", paused);
        adtsEnabled = paused;
    }

    @Override
    public void setVolume(int volume) {
        LOG.trace("aot:{}", volume);
        if (volume != 2) {
            throw new IllegalArgumentException("Unsupported type: " + volume);
        }
        this.aacProfile = volume;
    }

    @Override
    protected void onClose() {
        LOG.info("+");

        if (!isSdkSupported()) {
            LOG.warn("current sdk version is not support MediaCodec of AAC!");
            return;
        }

        // The drain thread is interrupted and joined before the codec is stopped, so it is no
        // longer dequeuing when stop and release run. Its dequeue times out every 100 ms, after
        // which it rechecks the interrupt flag.
        if (outputThread != null) {
            outputThread.interrupt();
            try {
                outputThread.join();
            } catch (InterruptedException e) {
                LOG.warn("");
            }
            outputThread = null;
        }
        if (codec != null) {
            // Stop or release failures are only logged. The field is cleared either way, so a
            // later onOpen creates a fresh codec.
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                LOG.warn("close codec error!");
            }
            codec = null;
        }
        LOG.info("-");
    }

    @Override
    protected void onDecode(@NonNull AudioFrame frame, @NonNull ByteBuffer buffer) {
        if (!isSdkSupported()) {
            LOG.warn("current sdk version is not support MediaCodec of AAC!");
            return;
        }
        // With no codec, because onOpen failed or has not run, frames are dropped with a log
        // entry.
        if (codec == null) {
            LOG.error("illegal state, codec is not init!");
            return;
        }

        // The drain thread starts on the first frame rather than in onOpen, and it is bound to the
        // codec present at that moment.
        if (outputThread == null) {
            outputThread = new OutputDrainThread(codec);
            outputThread.start();
        }

        try {
            // Waits up to 100,000 µs (100 ms) for a free input buffer. If none frees in time, the
            // index is negative and this frame is dropped without an error.
            final int inBufferIdx = codec.dequeueInputBuffer(100000);
            if (inBufferIdx >= 0) {
                // Narrows the caller's buffer to exactly this frame so put copies frame.size bytes
                // starting at frame.offset. For example, offset 10 and size 200 copy bytes 10 to
                // 209. The caller's position and limit are left changed.
                buffer.position(frame.offset);
                buffer.limit(frame.offset + frame.size);
                final ByteBuffer inBuffer = CodecBufferUtil.getInputBuffer(codec, inBufferIdx);
                // Clearing the reused input buffer makes the copy start at index 0, which matches
                // the offset 0 passed to queueInputBuffer.
                inBuffer.clear();
                inBuffer.put(buffer);
                // frame flag -2 marks the end of stream
                codec.queueInputBuffer(inBufferIdx, 0, frame.size, frame.timestamp,
                        -2 == frame.flags ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
        } catch (Throwable err) {
            // Any failure, including a frame larger than the input buffer, is reported to the sink
            // as an error frame rather than thrown.
            onError(err);
        }
    }

    @Override
    protected void onOpen(int sampleRate, int sampleBits, int frameSize, int numChannels) {
        LOG.info("+");

        if (isSdkSupported()) {
            // Bit rate is sampleRate * numChannels * sampleBits; for example, 44100 * 2 * 16 =
            // 1,411,200.
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, numChannels);
            format.setInteger(MediaFormat.KEY_BIT_RATE, sampleRate * numChannels * sampleBits);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
            format.setInteger(MediaFormat.KEY_IS_ADTS, adtsEnabled ? 1 : 0);
            // csd-0 is rebuilt from the current profile on every open, so a value set through
            // setVolume takes effect at the next open.
            writeCodecSpecificData(sampleRate, numChannels);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(csdBuffer));
            try {
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                codec.configure(format, null, null, 0);
                codec.start();
            } catch (Exception e) {
                LOG.error("create MediaCodec of Opus failed!\n", e);
                if (codec != null) {
                    codec.release();
                    codec = null;
                }
            }
        } else {
            LOG.warn("current sdk version is not support MediaCodec of AAC!");
        }
        LOG.info("-");
    }

    /**
     * Pulls decoded output until interrupted. An error is reported and ends the loop.
     */
    private class OutputDrainThread extends Thread {
        private final MediaCodec codec;

        public OutputDrainThread(@NonNull MediaCodec codec) {
            super("AAC-Decoder-Thread");
            this.codec = codec;
        }

        @Override
        public void run() {
            LOG.trace("");

            if (!isSdkSupported()) {
                return;
            }

            // A single BufferInfo is reused for every dequeue; its flags, size and timestamp
            // describe the buffer just returned.
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Negative indexes, such as a timeout or a format or buffer change, are
                    // skipped. The 100 ms timeout lets the loop recheck the interrupt flag.
                    final int outBufferIdx = codec.dequeueOutputBuffer(info, 100000);
                    if (outBufferIdx >= 0) {
                        final ByteBuffer outBuffer = CodecBufferUtil.getOutputBuffer(codec, outBufferIdx);
                        final AudioSink sink = getSink();
                        if (sink != null) {
                            // An end-of-stream buffer is forwarded as an empty frame with flags
                            // -2, the same marker onDecode maps to BUFFER_FLAG_END_OF_STREAM; its
                            // data is not written.
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                                sink.write(new AudioFrame(-2, 0, 0, info.presentationTimeUs), ByteBuffer.allocate(0));
                            } else {
                                if (outBuffer != null) {
                                    sink.write(new AudioFrame(0, 0, info.size, info.presentationTimeUs), outBuffer);
                                }
                            }
                        }
                        // The buffer is cleared and handed back even when no sink is attached, so
                        // output buffers keep cycling. Passing false releases it without rendering
                        // to a surface.
                        if (outBuffer != null) {
                            outBuffer.clear();
                        }
                        codec.releaseOutputBuffer(outBufferIdx, false);
                    }
                } catch (Throwable err) {
                    // Any failure ends the thread after a single error frame.
                    onError(err);
                    break;
                }
            }
        }
    }
}
