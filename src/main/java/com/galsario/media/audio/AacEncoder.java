/*
 * Encodes PCM frames to AAC with the platform MediaCodec, and can wrap each output frame in a
 * 7-byte ADTS header. doOpen configures and starts the codec. doEncode copies each input frame
 * into a codec input buffer and, on its first call, starts an EncoderThread that drains output
 * buffers to the sink. doClose stops that thread before it stops and releases the codec. The
 * aacProfile, sampleRate and channelCount fields feed both the codec format and the ADTS header,
 * so the profile must be chosen before doOpen; failures on either thread are logged and sent to
 * the sink as error frames.
 */
package com.galsario.media.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.ChecksSdkIntAtLeast;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bytes.CodecBufferUtil;

@RequiresApi(16)
public class AacEncoder extends AudioEncoder implements AudioControl {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");
    private Thread encoderThread;
    private MediaCodec codec;
    /**
     * Direct 1024-byte buffer allocated in doOpen that holds the latest ADTS-wrapped frame; it is
     * overwritten for every output frame and set to null by doClose.
     */
    private ByteBuffer adtsBuffer;
    /**
     * Read by the encoder thread for every output frame and set through setPaused.
     */
    private boolean adtsEnabled;
    private int sampleRate;
    private int channelCount;
    /**
     * setVolume accepts only AACObjectLC; the value goes into the codec format in doOpen and, less
     * one, into the ADTS header.
     */
    private int aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;

    public AacEncoder(AudioSink sink) {
        super(sink);
        LOG.trace("");
    }

    /**
     * Packs the 7-byte ADTS header: a sync word with no CRC, then profile minus one in 2 bits, the
     * sample-rate index in 4 bits, the channel configuration in 3 bits split over bytes 2 and 3,
     * the 13-bit total frame length over bytes 3 to 5, and all-ones buffer fullness. For AAC-LC
     * (profile 2) and fullFrameSize 300, byte 4 is (300 & 0x7FF) >> 3 = 37 and byte 5 is ((300 &
     * 7) << 5) + 0x1F = 159.
     */
    private void writeAdtsHeader(byte[] header, int fullFrameSize) {
        int profile = aacProfile;
        int freqIdx = CodecBufferUtil.getSampleRateIndex(sampleRate);
        int chanCfg = CodecBufferUtil.getChannelConfig(channelCount);

        // fill in ADTS data
        header[0] = (byte) 0xFF;
        header[1] = (byte) 0xF9;
        header[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        // fullFrameSize includes the header and must fit in 13 bits (at most 8191), or its top
        // bits spill into the channel field.
        header[3] = (byte) (((chanCfg & 3) << 6) + (fullFrameSize >> 11));
        header[4] = (byte) ((fullFrameSize & 0x7FF) >> 3);
        header[5] = (byte) (((fullFrameSize & 7) << 5) + 0x1F);
        header[6] = (byte) 0xFC;
    }

    /**
     * Always true, so the unsupported branches in doOpen, doEncode and doClose are never taken for
     * AAC.
     */
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.JELLY_BEAN)
    private boolean isSupported() {
        return true;
    }

    /**
     * Reads the codec output from position 0 into a new array after a 7-byte gap, fills the gap
     * with the header and stores the result in adtsBuffer. It returns size + 7, e.g. 300 for a
     * 293-byte AAC frame.
     */
    private int writeAdtsFrame(int size, ByteBuffer buffer) {
        int sizeWithHeader = size + 7;
        byte[] frame = new byte[sizeWithHeader];

        ((Buffer) buffer).position(0);
        buffer.get(frame, 7, size);

        // add ADTS header at beginning of each frame
        writeAdtsHeader(frame, sizeWithHeader);
        ((Buffer) adtsBuffer).clear();
        adtsBuffer.put(frame);

        return sizeWithHeader;
    }

    /**
     * Errors reach the sink as an AudioFrame.ofError frame with an empty payload; with no sink
     * they are only logged.
     */
    private void reportError(Throwable e) {
        LOG.error("error:\n", e);
        if (getSink() != null) {
            getSink().write(AudioFrame.ofError(e), ByteBuffer.allocate(0));
        }
    }

    /**
     * The argument switches ADTS framing on (true) or off, taking effect at the encoder thread's
     * next output frame.
     */
    @Override
    public void setPaused(boolean paused) {
        LOG.trace("enable ADTS:{}", paused);
        adtsEnabled = paused;
    }

    /**
     * Sets the AAC object type for the next doOpen; any value other than AACObjectLC throws
     * IllegalArgumentException and leaves aacProfile unchanged.
     */
    @Override
    public void setVolume(int type) {
        LOG.trace("aot:{}", type);
        switch (type) {
            case MediaCodecInfo.CodecProfileLevel.AACObjectLC :
                aacProfile = type;
                break;
            default :
                throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }

    @Override
    protected void doClose() {
        LOG.info("+");
        if (!isSupported()) {
            LOG.warn("current sdk version is not support MediaCodec of AAC!");
            return;
        }
        // The drain thread is interrupted and joined before the codec is stopped, so it never
        // dequeues from a released codec; because it polls with a 100 ms timeout, the join can
        // wait about that long.
        if (encoderThread != null) {
            encoderThread.interrupt();
            try {
                // An interrupted join is logged and teardown continues, and the thread field is
                // cleared either way.
                encoderThread.join();
            } catch (InterruptedException e) {
                LOG.warn("");
            }
            encoderThread = null;
        }
        if (codec != null) {
            try {
                // A failure in stop or release is only logged and the field is still cleared, so
                // the next doOpen starts with a fresh codec.
                codec.stop();
                codec.release();
            } catch (Exception e) {
                LOG.warn("close codec error!");
            }
            codec = null;
        }
        adtsBuffer = null;
        LOG.info("-");
    }

    @Override
    protected void doEncode(@NonNull AudioFrame frame, @NonNull ByteBuffer decoded) {
        if (!isSupported()) {
            LOG.warn("current sdk version is not support MediaCodec of AAC!");
            return;
        }

        if (codec == null) {
            LOG.error("illegal state, codec is not init!");
            return;
        }

        // The drain thread is created lazily on the first frame after doOpen and is bound to the
        // codec instance current at that moment.
        if (encoderThread == null) {
            encoderThread = new EncoderThread(codec);
            encoderThread.start();
        }

        try {
            // A timeout of -1 blocks until the codec frees an input buffer, so this call holds the
            // producer to the encoder's pace.
            int inputIndex = codec.dequeueInputBuffer(-1);
            // A non-negative index is a free input buffer. decoded is then narrowed to [offset,
            // offset + size) so put copies exactly frame.size bytes; for example, offset 64 and
            // size 1024 give limit 1088.
            if (inputIndex >= 0) {
                ((Buffer) decoded).position(frame.offset);
                ((Buffer) decoded).limit(frame.offset + frame.size);
                ByteBuffer codecInputBuffer = CodecBufferUtil.getInputBuffer(codec, inputIndex);
                ((Buffer) codecInputBuffer).clear();
                codecInputBuffer.put(decoded);
                // A frame whose flags are -2 marks end of stream and is queued with
                // BUFFER_FLAG_END_OF_STREAM; the timestamp passes through as the presentation
                // time.
                codec.queueInputBuffer(inputIndex, 0, frame.size, frame.timestamp,
                        (frame.flags == -2) ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
        } catch (Throwable e) {
            reportError(e);
        }
    }

    @Override
    protected void doOpen(int sampleRate, int sampleBits, int frameSize, int numChannels) {
        LOG.info("+");
        if (isSupported()) {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    sampleRate, numChannels);
            // The bit rate is fixed at 64 kbps, and the profile comes from aacProfile, so
            // setVolume must run before this to change it.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
            // set to 10ms
            format.setLong(MediaFormat.KEY_DURATION, 10000);
            adtsBuffer = ByteBuffer.allocateDirect(1024);
            // Kept for writeAdtsHeader, which derives the sample-rate index and the channel
            // configuration from them.
            this.sampleRate = sampleRate;
            this.channelCount = numChannels;

            try {
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
            } catch (Exception e) {
                LOG.error("create MediaCodec of Opus failed!\n", e);
                // On any failure the codec is released and set to null, so later doEncode calls
                // only log and drop frames.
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
     * Drain loop bound to one codec instance. It runs until it is interrupted or a Throwable ends
     * it, and it keeps polling after end of stream.
     */
    private class EncoderThread extends Thread {

        private final MediaCodec codec;

        public EncoderThread(@NonNull MediaCodec codec) {
            super("AAC-Encoder-Thread");
            this.codec = codec;
        }


        @Override
        public void run() {
            LOG.info("+");
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!currentThread().isInterrupted()) {
                try {
                    // Waits up to 100 ms (100000 µs). Negative results such as try-again or
                    // format-changed are skipped, and the loop then re-checks the interrupt flag.
                    int outputIndex = codec.dequeueOutputBuffer(info, 100000);
                    if (outputIndex >= 0) {
                        ByteBuffer buffer = CodecBufferUtil.getOutputBuffer(codec, outputIndex);
                        AudioSink sink = getSink();
                        if (sink != null) {
                            // End of stream goes to the sink as a frame with flags -2 and size 0
                            // at the codec's timestamp, mirroring the -2 input marker.
                            if (0 < (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                                sink.write(new AudioFrame(-2, 0, 0, info.presentationTimeUs),
                                        ByteBuffer.allocate(0));
                            } else if (null != buffer) {
                                // A buffer is tagged 2 only when its flags equal
                                // BUFFER_FLAG_CODEC_CONFIG exactly; any other combination is sent
                                // as 0.
                                int flags = (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) ? 2 : 0;
                                int size = info.size;
                                // With ADTS on, the sink gets adtsBuffer and size + 7 instead of
                                // the raw codec buffer and info.size.
                                if (adtsEnabled) {
                                    size = writeAdtsFrame(info.size, buffer);
                                }
                                ByteBuffer payload = adtsEnabled ? adtsBuffer : buffer;
                                sink.write(new AudioFrame(flags, 0, size, info.presentationTimeUs),
                                        payload);
                            }
                        }
                        // Output buffers are cleared and returned to the codec even when there is
                        // no sink, so the codec does not run out of them.
                        if (null != buffer) {
                            ((Buffer) buffer).clear();
                        }
                        codec.releaseOutputBuffer(outputIndex, false);
                    }
                } catch (Throwable e) {
                    // An error is reported once and ends the loop.
                    reportError(e);
                    break;
                }
            }
            LOG.info("-");
        }
    }
}
