/*
 * Wraps an Android MediaCodec video encoder that takes its input through a Surface, and delivers
 * the encoded output to an OutputListener from a dedicated thread. start() creates the codec
 * through the CodecFactory and clamps frame rate, bitrate and level to the codec's reported
 * capabilities. It then configures the codec, hands the new Surface to the SurfaceListener and
 * launches OutputThread. stop() clears the surface, signals end of stream, joins the thread and
 * releases the codec. OutputThread drains output buffers and turns CODEC_CONFIG buffers into
 * onConfig calls; when no config has arrived before a key frame, it builds one from csd-0..2.
 * Listener adapters forward events, dump them to files or copy them into byte arrays.
 */
package com.galsario.media.video;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Range;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Alignment;

@RequiresApi(18)
public class VideoEncoder {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    /**
     * Loop condition for OutputThread, shared with the caller's thread. start() clears it. Both
     * stop() and an END_OF_STREAM buffer set it, and either one ends the drain loop.
     */
    private boolean stopped;

    /**
     * Supplies the profile and the initial level value used by start(); the constructor installs
     * LegacyBufferSizePolicy.
     */
    private EncoderConfig paramsProvider;
    /**
     * Always the quality-applying wrapper built by setBitrateCalculator, never the calculator that
     * was passed in.
     */
    private BitrateCalculator bitrateCalculator;
    private OutputListener outputListener;
    private CodecFactory codecFactory;

    /**
     * Never registered on the codec; OutputThread calls it directly with every dequeue result and
     * with each format change.
     */
    private MediaCodec.Callback callback;
    private SurfaceListener surfaceListener;
    private MediaCodec codec;
    private Surface inputSurface;
    /**
     * Non-null between start() and stop(); stop() checks it to decide whether to signal end of
     * stream and join.
     */
    private OutputThread outputThread;

    private Quality quality = Quality.HIGH;
    /**
     * Key-frame interval in seconds, handed to the format configurator; a change only takes effect
     * on the next start().
     */
    private int iFrameInterval = 10;
    /**
     * Upper end of the codec's bitrate range, recorded by start(). Until then it is 0, which turns
     * off the MEDIUM cap in applyQuality.
     */
    private int maxBitrate = 0;

    /**
     * True while the next key frame must be preceded by a config. It starts true, is cleared once
     * a config reaches the listener, and is set again by requestKeyFrame().
     */
    private boolean keyFramePending = true;

    public interface EncoderFactory {
        VideoEncoder create();
    }

    /**
     * Each create() call returns a fresh, unstarted encoder with the default strategies.
     */
    public final static EncoderFactory FACTORY = new EncoderFactory() {
        @Override
        public VideoEncoder create() {
            return new VideoEncoder();
        }
    };

    /**
     * Scales the calculator's bitrate in applyQuality: HIGH doubles it, LOW halves it, and MEDIUM
     * keeps it but caps it at maxBitrate.
     */
    public enum Quality {
        HIGH,
        MEDIUM,
        LOW
    }

    /**
     * Receives the input Surface after start(), and null at the beginning of stop(), so the
     * producer can stop drawing before the surface is released.
     */
    public interface SurfaceListener {
        /**
         * Update {@link Surface} for video encode when configuration done.
         *
         * @param inputSurface The new {@link Surface}. {@code null} mean encoder was stopped.
         */
        void onSurfaceChanged(Surface inputSurface);
    }

    /**
     * All calls arrive on the output thread named Codec. Frame buffers cover only the payload,
     * from position to limit, and are rewound and returned to the codec after onFrame returns, so
     * anything kept must be copied.
     */
    public interface OutputListener {
        /**
         * Codec configuration data.
         */
        void onConfig(ByteBuffer buffer);

        /**
         * Output video frame from encoder.
         */
        void onFrame(ByteBuffer buffer, long pts, boolean keyframe);

        /**
         * Report output format changed.
         */
        void onFormatChanged(int width, int height);

        /**
         * Last buffer has been sent through {@link #onFrame(ByteBuffer, long, boolean)}.
         */
        void onEnd();
    }

    /**
     * Passes each event to the wrapped listener and does nothing when that listener is null.
     * Subclasses do their own work and then call super to keep the chain going.
     */
    public static class ForwardingOutputListener implements OutputListener {
        private final OutputListener listener;

        public ForwardingOutputListener(OutputListener listener) {
            this.listener = listener;
        }

        @Override
        public void onEnd() {
            if (listener != null) {
                listener.onEnd();
            }
        }

        @Override
        public void onFormatChanged(int width, int height) {
            if (listener != null) {
                listener.onFormatChanged(width, height);
            }
        }

        @Override
        public void onConfig(ByteBuffer buffer) {
            if (listener != null) {
                listener.onConfig(buffer);
            }
        }

        @Override
        public void onFrame(ByteBuffer buffer, long pts, boolean keyframe) {
            if (listener != null) {
                listener.onFrame(buffer, pts, keyframe);
            }
        }
    }

    /**
     * Records every config and frame payload in the app's external files directory before
     * forwarding. Payloads go back to back into a raw .h264 file, and an .index file gets one
     * 12-byte record per payload: an int size followed by a long pts. If opening fails, this is
     * only logged and the null stream is skipped from then on.
     */
    public static class FileDumpListener extends ForwardingOutputListener {
        private FileOutputStream videoFile;
        private DataOutputStream indexStream;
        /**
         * Scratch copy reused across calls and reallocated only when a payload is larger than its
         * current length; size holds the length of the latest payload.
         */
        private byte[] buffer;
        private int size;

        public FileDumpListener(OutputListener listener, Context context) {
            super(listener);

            // Seconds since the epoch; both file names share it so that a .h264 file and its
            // .index pair up.
            final long time = System.currentTimeMillis() / 1000;

            File dir = context.getExternalFilesDir(null);
            File videoFileObj = new File(dir, "capture_" + time + ".h264");
            File indexFileObj = new File(dir, "capture_" + time + ".index");
            LOG.info("index:<{}>", indexFileObj);
            LOG.info("h264:<{}>", videoFileObj);
            try {
                videoFile = new FileOutputStream(videoFileObj);
                indexStream = new DataOutputStream(new FileOutputStream(indexFileObj));
            } catch (Exception e) {
                LOG.warn("Failed to open file - {}", e.getMessage());
            }
        }

        /**
         * Closes the index first, then the video file, then forwards the end event.
         */
        @Override
        public void onEnd() {
            try {
                if (indexStream != null) {
                    indexStream.close();
                }
                if (videoFile != null) {
                    videoFile.close();
                }
            } catch (Exception e) {
                LOG.warn("Failed to close file - {}", e.getMessage());
            }
            super.onEnd();
        }

        @Override
        public void onConfig(ByteBuffer buffer) {
            try {
                size = buffer.remaining();
                if (this.buffer == null || this.buffer.length < size) {
                    // Expand buffer
                    this.buffer = new byte[size];
                }
                // mark/reset restores the caller's position after the relative get, so the
                // forwarded listener still sees the whole payload.
                buffer.mark();
                buffer.get(this.buffer, 0, size);
                buffer.reset();

                if (indexStream != null) {
                    // The record order matches the order in which payloads are appended to the
                    // .h264 file, so offsets can be rebuilt by summing sizes.
                    indexStream.writeInt(size);

                    // PTS for config is 0
                    indexStream.writeLong(0);
                }
                if (videoFile != null) {
                    videoFile.write(this.buffer, 0, size);
                }
            } catch (Exception e) {
                LOG.warn("Failed to write file - {}", e.getMessage());
            }
            // Forwarded even when writing failed, so a file error never breaks the downstream
            // chain.
            super.onConfig(buffer);
        }

        /**
         * Same copy-and-record steps as onConfig, except that the index stores the encoder's pts
         * in microseconds. The keyframe flag is not written.
         */
        @Override
        public void onFrame(ByteBuffer buffer, long pts, boolean keyframe) {
            try {
                size = buffer.remaining();
                if (this.buffer == null || this.buffer.length < size) {
                    // Expand buffer
                    this.buffer = new byte[size];
                }
                buffer.mark();
                buffer.get(this.buffer, 0, size);
                buffer.reset();

                if (indexStream != null) {
                    indexStream.writeInt(size);
                    indexStream.writeLong(pts);
                }
                if (videoFile != null) {
                    videoFile.write(this.buffer, 0, size);
                }
            } catch (Exception e) {
                LOG.warn("Failed to write file - {}", e.getMessage());
            }
            super.onFrame(buffer, pts, keyframe);
        }
    }

    /**
     * Copies each ByteBuffer event into a freshly allocated array, one allocation per call, and
     * ignores format changes. onFrameBytes always gets offset 0 and the full array length.
     */
    public static abstract class ByteOutputListener implements OutputListener {
        abstract void onConfigBytes(byte[] buffer);

        abstract void onFrameBytes(byte[] buffer, int offset, int size, long pts, boolean keyframe);

        /**
         * Last buffer has been sent through {@link #onFrameBytes(byte[], int, int, long, boolean)}.
         */
        abstract void onStreamEnd();

        @Override
        public void onEnd() {
            onStreamEnd();
        }

        @Override
        public void onFormatChanged(int width, int height) {
        }

        @Override
        public void onConfig(ByteBuffer buffer) {
            final byte[] bytes = new byte[buffer.remaining()];
            // The copy goes through mark/reset so the buffer position is unchanged for the caller.
            buffer.mark();
            buffer.get(bytes, 0, buffer.remaining());
            buffer.reset();
            onConfigBytes(bytes);
        }

        @Override
        public void onFrame(ByteBuffer buffer, long pts, boolean keyframe) {
            final int size = buffer.remaining();
            final byte[] bytes = new byte[size];
            buffer.mark();
            buffer.get(bytes, 0, size);
            buffer.reset();
            onFrameBytes(bytes, 0, size, pts, keyframe);
        }
    }

    /**
     * Renders length bytes starting at the absolute index offset as space-separated, two-digit
     * uppercase hex; for example, bytes 0, 1 and 255 give "00 01 FF". It reads by absolute index,
     * so the buffer's position is left untouched.
     */
    private String hexDump(ByteBuffer buffer, int offset, int length) {
        buffer.mark();
        StringBuilder out = new StringBuilder();
        for (int i = offset, e = offset + length; i < e; i++) {
            out.append(String.format(Locale.US, "%02X ", buffer.get(i)));
        }
        buffer.reset();
        return out.toString().trim();
    }

    /**
     * Applies the current quality to the calculator's result. For example, with a base of
     * 4,000,000: HIGH gives 8,000,000, LOW gives 2,000,000, and MEDIUM gives min(4,000,000,
     * maxBitrate), or 4,000,000 while maxBitrate is still 0.
     */
    private int applyQuality(BitrateCalculator calculator, int w, int h, int fps) {
        int bitRate = calculator.bitrateFor(w, h, fps);
        if (quality == Quality.HIGH) {
            bitRate *= 2;
        } else if (quality == Quality.LOW) {
            bitRate /= 2;
        } else {
            if (maxBitrate > 0) {
                bitRate = Math.min(bitRate, maxBitrate);
            }
        }
        return bitRate;
    }

    /**
     * Synchronous drain loop and the only code that touches output buffers. When the loop ends by
     * stop, end of stream or a failed codec call, it calls onEnd on the listener.
     */
    private class OutputThread extends Thread {
        private static final int NO_FLAGS = 0;

        private long frameCount = 0;

        @Override
        public void run() {
            LOG.debug("+");

            // One BufferInfo is reused for every dequeue; its values only hold until the next
            // dequeue call.
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            loop:
            while (!stopped) {
                final int index;
                {
                    try {
                        // The timeout is in microseconds, so each wait lasts at most one second
                        // and a set stopped flag is seen within about a second even when no output
                        // arrives.
                        index = codec.dequeueOutputBuffer(bufferInfo, 1 * 1000 * 1000);
                    } catch (Exception e) {
                        LOG.warn("dequeueOutputBuffer failure\n", e);
                        break;
                    }
                }
                // The callback sees the raw index, including the negative INFO_* codes, before the
                // switch acts on it.
                if (callback != null) {
                    callback.onOutputBufferAvailable(codec, index, bufferInfo);
                }
                switch (index) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        LOG.debug("INFO_OUTPUT_BUFFERS_CHANGED");
                        // Nothing to do.
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        try {
                            final MediaFormat format = codec.getOutputFormat();
                            LOG.debug("INFO_OUTPUT_FORMAT_CHANGED {}", format);
                            // The csd buffers are only logged here. The listener's config comes
                            // from CODEC_CONFIG buffers or from the key-frame path below.
                            final ByteBuffer csd0 = format.getByteBuffer("csd-0");
                            final ByteBuffer csd1 = format.getByteBuffer("csd-1");
                            final ByteBuffer csd2 = format.getByteBuffer("csd-2");
                            if (csd0 != null) LOG.debug("csd-0:<{}>", hexDump(csd0, 0, csd0.remaining()));
                            if (csd1 != null) LOG.debug("csd-1:<{}>", hexDump(csd1, 0, csd1.remaining()));
                            if (csd2 != null) LOG.debug("csd-2:<{}>", hexDump(csd2, 0, csd2.remaining()));

                            if (outputListener != null) {
                                outputListener.onFormatChanged(format.getInteger("width"), format.getInteger("height"));
                            }
                        } catch (IllegalStateException e) {
                            LOG.warn("Failed to get output format\n", e);
                        }
                        if (callback != null) {
                            callback.onOutputFormatChanged(codec, codec.getOutputFormat());
                        }
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        // Any other negative value is not one of the handled INFO codes; it aborts
                        // the thread with an AssertionError, and onEnd is then not reached.
                        if (index < 0) {
                            throw new AssertionError("Unexpected result:" + index);
                        }

                        final ByteBuffer buffer;
                        {
                            try {
                                buffer = codec.getOutputBuffer(index);
                            } catch (Exception e) {
                                LOG.warn("getOutputBuffer failure\n", e);
                                break loop;
                            }
                        }
                        // Limits the view to this buffer's payload, from offset to offset plus
                        // size, which is the range listeners read.
                        buffer.position(bufferInfo.offset);
                        buffer.limit(bufferInfo.offset + bufferInfo.size);

                        // The end-of-stream buffer produced after signalEndOfInputStream() sets
                        // stopped, so the loop exits once this buffer is released. Its payload is
                        // not given to the listener.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > NO_FLAGS) {
                            LOG.info("Got END_OF_STREAM 0x{}", Integer.toHexString(bufferInfo.flags));
                            stopped = true;
                            // Fall through to release buffer
                        } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > NO_FLAGS) {
                            LOG.info("Got CODEC_CONFIG 0x{}", Integer.toHexString(bufferInfo.flags));
                            LOG.debug("<{}>", hexDump(buffer, bufferInfo.offset, bufferInfo.size));

                            // The pending flag is cleared only when a listener actually received
                            // the config.
                            if (outputListener != null) {
                                outputListener.onConfig(buffer);
                                keyFramePending = false;
                            }
                        } else {
                            if (frameCount < 0) {
                                frameCount++;
                            }
                            boolean keyFrame = false;

                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > NO_FLAGS) {
                                LOG.info("Got KEY_FRAME 0x{}", Integer.toHexString(bufferInfo.flags));
                                keyFrame = true;
                            }
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) > NO_FLAGS) {
                                LOG.info("Got PARTIAL_FRAME 0x{}", Integer.toHexString(bufferInfo.flags));
                            }
                            if (frameCount < 0) {
                                LOG.debug("<{}>", hexDump(buffer, bufferInfo.offset, Math.min(bufferInfo.size, 64)));
                            }
                            if (outputListener != null) {
                                // If we got key frame, but no CODEC_CONFIG before, generate CODEC_CONFIG
                                if (keyFrame && keyFramePending) {
                                    // The config is built by concatenating csd-0, csd-1 and csd-2
                                    // in that order; for example, sizes 20, 8 and absent give a
                                    // 28-byte direct buffer.
                                    try {
                                        final MediaFormat format = codec.getOutputFormat();
                                        final ByteBuffer csd0 = format.getByteBuffer("csd-0");
                                        final ByteBuffer csd1 = format.getByteBuffer("csd-1");
                                        final ByteBuffer csd2 = format.getByteBuffer("csd-2");
                                        if (csd0 != null) LOG.debug("csd-0:<{}>", hexDump(csd0, 0, csd0.remaining()));
                                        if (csd1 != null) LOG.debug("csd-1:<{}>", hexDump(csd1, 0, csd1.remaining()));
                                        if (csd2 != null) LOG.debug("csd-2:<{}>", hexDump(csd2, 0, csd2.remaining()));

                                        int size = 0;

                                        if (csd0 != null) size += csd0.remaining();
                                        if (csd1 != null) size += csd1.remaining();
                                        if (csd2 != null) size += csd2.remaining();

                                        if (size > 0) {
                                            final ByteBuffer config = ByteBuffer.allocateDirect(size);

                                            // Each put consumes the remaining bytes of that csd
                                            // buffer; rewind then makes config readable from 0 up
                                            // to its full size.
                                            if (csd0 != null) config.put(csd0);
                                            if (csd1 != null) config.put(csd1);
                                            if (csd2 != null) config.put(csd2);
                                            config.rewind();

                                            LOG.info("Gen CODEC_CONFIG");
                                            LOG.debug("<{}>", hexDump(config, 0, config.remaining()));

                                            outputListener.onConfig(config);
                                        }
                                    } catch (IllegalStateException e) {
                                        LOG.warn("Failed to get output format\n", e);
                                    }
                                    // Cleared even when no csd was present or the format query
                                    // failed, so the synthesis is attempted once per pending
                                    // request.
                                    keyFramePending = false;
                                }
                                // pts is the codec's presentationTimeUs, in microseconds.
                                outputListener.onFrame(buffer, bufferInfo.presentationTimeUs, keyFrame);
                            }
                        }
                        // Returns the position to 0 before handing the buffer back. End-of-stream
                        // and config buffers are released here too.
                        buffer.rewind();
                        try {
                            // false because an encoder output buffer has nothing to render to a
                            // surface.
                            codec.releaseOutputBuffer(index, false);
                        } catch (Exception e) {
                            LOG.warn("releaseOutputBuffer failure\n", e);
                            break loop;
                        }
                        break;
                }
            }
            // Runs after the loop exits, after the final buffer has been released.
            if (outputListener != null) {
                outputListener.onEnd();
            }
            LOG.debug("-");
        }
    }

    /**
     * Installs the default strategies. The calculator goes through setBitrateCalculator so that
     * Quality applies from the start.
     */
    public VideoEncoder() {
        LOG.trace("{}", hashCode());

        setBitrateCalculator(new HighBitrateStrategy());
        setParamsProvider(new LegacyBufferSizePolicy());
        setCodecFactory(CodecFactory.avcEncoderFactory);
    }

    /**
     * Builds and starts a codec for w x h at fps. Pair each call with stop() before calling it
     * again, because it overwrites the codec, surface and thread fields.
     */
    public synchronized VideoEncoder start(int w, int h, int fps) {
        LOG.trace("+ {} width:{} height:{} frameRate:{}", hashCode(), w, h, fps);

        try {
            // Creation failure is rethrown unchecked before any other state is touched.
            codec = codecFactory.create();
            LOG.info("Create codec {}", codec.getName());
        } catch (Exception e) {
            throw new RuntimeException("Failed to create codec\n", e);
        }

        // Already quality-adjusted by the wrapper, and clamped further below to the codec's
        // maximum.
        int bitRate = bitrateCalculator.bitrateFor(w, h, fps);
        int codecProfile = paramsProvider.getProfile();
        // Starting level value, lowered below to the highest level the codec lists for the same
        // profile.
        int codecLevel = paramsProvider.getMaxBitrate(w, h, fps);

        String codecMineType = "";

        // This block only narrows the defaults; any failure here is logged and start continues
        // with the values computed so far.
        try {
            final MediaCodecInfo info = codec.getCodecInfo();
            final String[] supportedTypes = info.getSupportedTypes();
            if (supportedTypes != null) {
                LOG.debug("supportedTypes.length={}", supportedTypes.length);
                for (String type : supportedTypes) {
                    LOG.debug(" - <{}>", type);
                    // The first supported type becomes the MIME type for the format and the
                    // capability lookup.
                    if (TextUtils.isEmpty(codecMineType)) {
                        // Grab first supported type
                        codecMineType = type;
                    }
                }
            }
            final MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(codecMineType);
            final int[] colorFormats = capabilities.colorFormats;

            if (colorFormats != null) {
                LOG.debug("colorFormats.length={}", colorFormats.length);
                for (int cf : capabilities.colorFormats) {
                    LOG.debug(" - [0x{}]", Integer.toHexString(cf));
                }
            }

            // For example, a provider value of 2048 with levels 256 and 1024 listed for the
            // profile gives 1024. If the profile is not listed, the provider's value stands.
            int maxCodecLevel = 0;
            final MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
            if (profileLevels != null) {
                LOG.debug("profileLevels.length={}", profileLevels.length);
                for (MediaCodecInfo.CodecProfileLevel pl : profileLevels) {
                    LOG.debug(" - [profile=0x{} level=0x{}]", Integer.toHexString(pl.profile), Integer.toHexString(pl.level));
                    if (codecProfile == pl.profile) {
                        maxCodecLevel = Math.max(maxCodecLevel, pl.level);
                    }
                }
            }
            if (maxCodecLevel > 0) {
                codecLevel = Math.min(codecLevel, maxCodecLevel);
            }

            LOG.debug("codecProfile=0x{}", Integer.toHexString(codecProfile));
            LOG.debug("codecLevel=0x{}", Integer.toHexString(codecLevel));

            final MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
            if (videoCapabilities != null) {
                LOG.debug("supportedWidths=<{}>", videoCapabilities.getSupportedWidths());
                LOG.debug("supportedHeights=<{}>", videoCapabilities.getSupportedHeights());

                final Range<Double> fpsRange = videoCapabilities.getSupportedFrameRatesFor(w, h);
                LOG.debug("supportedFrameRates=<[{},{}]>",
                        String.format(Locale.US, "%.02f", fpsRange.getLower()),
                        String.format(Locale.US, "%.02f", fpsRange.getUpper()));
                // For example, a requested 0 becomes 30; a requested 60 with a supported range of
                // [1, 30] becomes 30.
                fps = fps > 0 ? fps : 30;
                fps = Math.max(fps, fpsRange.getLower().intValue());
                fps = Math.min(fps, fpsRange.getUpper().intValue());

                LOG.debug("alignment=<{}x{}>", videoCapabilities.getWidthAlignment(), videoCapabilities.getHeightAlignment());
                LOG.debug("bitrateRange=<{}>", videoCapabilities.getBitrateRange());
                // Stored for applyQuality's MEDIUM cap as well as for the clamp right below.
                maxBitrate = videoCapabilities.getBitrateRange().getUpper();
                if (maxBitrate > 0) {
                    bitRate = Math.min(bitRate, maxBitrate);
                }
            }
        } catch (Throwable e) {
            LOG.warn("Failed to get codec capability\n", e);
        }

        // Each configurator wraps the previous one. find is given a matcher that accepts a format
        // only when configure, createInputSurface and start all succeed; a failure is logged and
        // counts as no match.
        ListenerChain<MediaFormat> form = new ListenerChain<>();

        form.append(new MediaFormatConfigurator(codecMineType, w, h, fps, bitRate, iFrameInterval));
        form.append(new RepeatFormatConfigurator(form.last(), 1));
        // The profile and level layer is only added on API 23 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            form.append(new ProfileLevelFormatter(form.last(), codecProfile, codecLevel));
        }

        MediaFormat format = form.find(new ListenerChain.Matcher2<MediaFormat>() {
            @Override
            public boolean matches(MediaFormat mediaFormat) {
                try {
                    // Order matters: createInputSurface is only valid after configure and before
                    // start.
                    codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    inputSurface = codec.createInputSurface();
                    codec.start();
                    // Good, and nothing else to change.
                    return true;
                } catch (IllegalArgumentException | IllegalStateException | MediaCodec.CryptoException e) {
                    LOG.warn("Failed to configure MediaCodec fmt:" + mediaFormat + "\n", e);
                } catch (NullPointerException e) {
                    LOG.warn("Failed to start MediaCodec\n", e);
                }
                return false;
            }
        }, true);

        LOG.debug("Configure media format:{}", format);
        LOG.debug("Create input surface:{}", inputSurface);

        // Only notified with a non-null surface.
        if (surfaceListener != null && inputSurface != null) {
            surfaceListener.onSurfaceChanged(inputSurface);
        }

        // Cleared before the thread starts so its first loop check passes.
        stopped = false;
        outputThread = new OutputThread();
        outputThread.setName("Codec");
        outputThread.start();

        LOG.trace("-");
        return this;
    }

    /**
     * Tears down in a fixed order: surface listener, end of stream, thread join, surface release,
     * codec stop and release. With no codec it returns at once, so a second call does nothing.
     */
    public synchronized VideoEncoder stop() {
        LOG.trace("+ {}", hashCode());
        if (codec == null) {
            LOG.trace("- not configure yet");
            return this;
        }
        // Tells the producer first, so it stops drawing into the surface that is released below.
        if (surfaceListener != null) {
            surfaceListener.onSurfaceChanged(null);
        }
        stopped = true;

        if (outputThread != null) {
            // There should be a last output callback
            try {
                // Asks the encoder to emit its END_OF_STREAM buffer. Because stopped is already
                // true, the loop may also exit at its next check before that buffer arrives.
                codec.signalEndOfInputStream();
            } catch (IllegalStateException e) {
                LOG.warn("MediaCodec not in executing state\n", e);
            }
            try {
                // The codec is only stopped after the thread has finished using it; the wait can
                // last up to the one-second dequeue timeout plus any listener time.
                outputThread.join();
            } catch (InterruptedException e) {
                LOG.warn("Failed to join thread\n", e);
                // Restores the interrupt flag for the caller, since the join was abandoned.
                Thread.currentThread().interrupt();
            }
            outputThread = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        try {
            LOG.debug("Release codec {}", codec);
            codec.stop();
        } catch (IllegalStateException e) {
            LOG.warn("Failed to stop and release codec\n", e);
        } finally {
            // release() runs even when stop() throws, and clearing codec makes a later stop()
            // return early.
            codec.release();
            codec = null;
        }

        LOG.trace("-");

        return this;
    }

    /**
     * Creates a temporary codec to read the width and height alignment for mimeType, or for the
     * codec's first supported type when mimeType is null. Returns null if any step throws; it does
     * not depend on start().
     */
    @Nullable
    public Point getAlignment(@Nullable String mimeType) {
        LOG.trace("mimeType=<{}>", mimeType);
        Point alignment = null;
        try {
            final MediaCodec codec = codecFactory.create();

            final MediaCodecInfo info = codec.getCodecInfo();
            if (mimeType == null && info.getSupportedTypes().length > 0) {
                // Grab the first type
                mimeType = info.getSupportedTypes()[0];
                LOG.trace("mimeType=<{}>", mimeType);
            }
            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mimeType);
            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();

            LOG.info("VideoCapabilities alignment:{}x{}", videoCapabilities.getWidthAlignment(), videoCapabilities.getHeightAlignment());
            alignment = new Point(videoCapabilities.getWidthAlignment(), videoCapabilities.getHeightAlignment());

            codec.release();
        } catch (Exception e) {
            LOG.warn("Failed to query codec alignment - {}", e.getMessage());
        }
        return alignment;
    }

    /**
     * Lists sizes as pairs of a width and the largest height found for it, from a temporary
     * codec's capabilities for mimeType or the first supported type. Returns null if the query
     * throws.
     */
    @Nullable
    public List<Point> getSupportedSizes(@Nullable String mimeType) {
        LOG.trace("mimeType=<{}>", mimeType);
        List<Point> output = null;
        try {
            final MediaCodec codec = codecFactory.create();

            final MediaCodecInfo info = codec.getCodecInfo();
            if (mimeType == null && info.getSupportedTypes().length > 0) {
                // Grab the first type
                mimeType = info.getSupportedTypes()[0];
                LOG.trace("mimeType=<{}>", mimeType);
            }
            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mimeType);
            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();

            Range<Integer> rangeW = videoCapabilities.getSupportedWidths();
            Range<Integer> rangeH = videoCapabilities.getSupportedHeights();

            LOG.info("VideoCapabilities min:{}x{} max:{}x{}",
                    rangeW.getLower(), rangeH.getLower(),
                    rangeW.getUpper(), rangeH.getUpper());

            // width -> largest supported height
            SparseIntArray table = new SparseIntArray();

            // First pass: each aligned height is recorded against the widest width allowed at that
            // height, if it exceeds the height already stored there. SparseIntArray.get returns 0
            // for a missing key, so the first height for any width is always stored.
            for (int h = rangeH.getLower(); h < rangeH.getUpper(); h += videoCapabilities.getHeightAlignment()) {
                int alignedH = Alignment.align(h, videoCapabilities.getHeightAlignment());

                try {
                    Range<Integer> ranges = videoCapabilities.getSupportedWidthsFor(alignedH);

                    if (table.get(ranges.getUpper()) < alignedH) {
                        table.put(ranges.getUpper(), alignedH);
                    }
                } catch (IllegalArgumentException e) {
                    LOG.warn("Failed to parse video capabilities - {}", e.getMessage());
                }

            }

            // Second pass: each aligned width's entry is raised to the tallest height allowed at
            // that width. For example, if height 720 allows widths up to 1280 and width 1280
            // allows heights up to 1088, the entry for 1280 ends at 1088.
            for (int w = rangeW.getLower(); w < rangeW.getUpper(); w += videoCapabilities.getWidthAlignment()) {
                int alignedW = Alignment.align(w, videoCapabilities.getWidthAlignment());
                try {
                    Range<Integer> ranges = videoCapabilities.getSupportedHeightsFor(alignedW);
                    if (table.get(alignedW) < ranges.getUpper()) {
                        table.put(alignedW, ranges.getUpper());
                    }
                } catch (IllegalArgumentException e) {
                    LOG.warn("Failed to parse video capabilities - {}", e.getMessage());
                }
            }

            // SparseIntArray keeps its keys sorted, so the points come out in ascending width.
            output = new ArrayList<>();
            for (int index = 0; index < table.size(); index++) {
                int key = table.keyAt(index);
                int value = table.get(key);
                output.add(new Point(key, value));
            }

            codec.release();
        } catch (Exception e) {
            LOG.warn("Failed to query codec alignment - {}", e.getMessage());
        }
        return output;
    }

    /**
     * Changes the target bitrate of a running codec and does nothing before start() or after
     * stop(). The value is not clamped to maxBitrate.
     */
    @RequiresApi(19)
    public VideoEncoder setBitrate(int bitRate) {
        LOG.trace("bitRate={}", bitRate);
        if (codec != null) {
            Bundle bitrate = new Bundle();
            bitrate.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate);
            codec.setParameters(bitrate);
        }
        return this;
    }

    /**
     * Every bitrateFor call goes through applyQuality using the quality current at call time, so a
     * later setQuality changes the results without rewrapping.
     */
    public VideoEncoder setBitrateCalculator(final BitrateCalculator calculator) {
        bitrateCalculator = new BitrateCalculator() {
            @Override
            public int bitrateFor(int width, int height, int fps) {
                return VideoEncoder.this.applyQuality(calculator, width, height, fps);
            }
        };
        return this;
    }

    public VideoEncoder setCallback(MediaCodec.Callback callback) {
        this.callback = callback;
        return this;
    }

    public VideoEncoder setCodecFactory(CodecFactory codecFactory) {
        this.codecFactory = codecFactory;
        return this;
    }

    /**
     * Interval in seconds between key frames; it is read only by start().
     */
    public VideoEncoder setIFrameInterval(int seconds) {
        this.iFrameInterval = seconds;
        return this;
    }

    public VideoEncoder setOutputListener(OutputListener listener) {
        this.outputListener = listener;
        return this;
    }

    public VideoEncoder setParamsProvider(EncoderConfig config) {
        this.paramsProvider = config;
        return this;
    }

    /**
     * Stores the new quality. On a running codec it also recomputes the bitrate from the output
     * format's width, height and frame rate and applies it; if any step throws, for example
     * because the format has no frame-rate entry, this is logged and the old bitrate stays.
     */
    public VideoEncoder setQuality(Quality quality) {
        LOG.trace("quality={}", quality);
        this.quality = quality;
        if (bitrateCalculator != null && codec != null) {
            // Adjust bitrate on the fly
            try {
                MediaFormat format = codec.getOutputFormat();
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                int frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                int bitrate = bitrateCalculator.bitrateFor(width, height, frameRate);
                setBitrate(bitrate);
            } catch (Exception e) {
                LOG.warn("Failed to update bitrate - {}", e.getMessage());
            }
        }
        return this;
    }

    /**
     * Asks the running codec for a sync frame and sets keyFramePending, so OutputThread sends a
     * built config before that key frame. The flag is set even without a codec, so the first key
     * frame after the next start also gets one.
     */
    @RequiresApi(19)
    public VideoEncoder requestKeyFrame() {
        LOG.debug("Request key frame");
        if (codec != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(bundle);
        }
        keyFramePending = true;
        return this;
    }

    public VideoEncoder setSurfaceListener(SurfaceListener listener) {
        this.surfaceListener = listener;
        return this;
    }

    /**
     * Sends 1 to suspend or 0 to resume the codec's input from the surface; it has no effect
     * without a running codec.
     */
    @RequiresApi(19)
    public VideoEncoder setSuspended(boolean suspend) {
        LOG.trace("suspend={}", suspend);
        if (codec != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(MediaCodec.PARAMETER_KEY_SUSPEND, suspend ? 1 : 0);
            codec.setParameters(bundle);
        }
        return this;
    }
}
