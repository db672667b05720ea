/*
 * Decodes a compressed video stream with Android's MediaCodec on two worker threads. An input
 * thread reads the stream format and raw buffers through the Decoder base class, builds and starts
 * a codec, and queues buffers into it. An output thread drains the decoded buffers, hands each one
 * to onDecoded, and renders or drops it to hold the frame rate. When the stream signals a format
 * change, the input thread ends the current codec with end-of-stream and builds a new one. The
 * codec field is shared by both threads: the input thread starts the output thread only after the
 * codec is started, and joins it before releasing the codec. onError forwards only the first
 * error, and that error also stops the input loop.
 */
package com.galsario.media.video;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Range;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecDecoder extends Decoder {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private static final boolean DEBUG = false;

    private Thread inputThread;
    private Thread outputThread;

    /**
     * Created, configured, stopped and released by the input thread and drained by the output
     * thread; it is null between a release and the next create.
     */
    private MediaCodec codec;

    private CodecFactory codecFactory;

    /**
     * Set by the first onError and never cleared in this class; the input loop checks it after
     * each codec teardown to decide whether to stop.
     */
    private boolean failed = false;

    /**
     * Minimum gap between rendered frames in nanoseconds; zero turns frame dropping off.
     */
    private long minFrameIntervalNs;
    /**
     * The System.nanoTime value of the last rendered frame; it starts at zero and only the output
     * thread updates it.
     */
    private long lastDrawNanos;

    /**
     * Input format reported by the started codec; the output thread takes the frame size from it
     * when the output format changes.
     */
    private MediaFormat inputFormat;

    /**
     * Stream format last read by the input thread; the output thread copies its rotation and codec
     * into each format-change report.
     */
    private Decoder.VideoFormat videoFormat;

    public MediaCodecDecoder() {
        LOG.trace("{}", hashCode());
        // The input thread calls the factory each time it needs a codec, so a factory set later
        // applies from the next codec it creates.
        setCodecFactory(CodecFactory.avcDecoderFactory);
    }

    @androidx.annotation.WorkerThread
    @Override
    synchronized public MediaCodecDecoder close() {
        super.close();

        // The input thread's own teardown closes the output thread and releases the codec, so
        // interrupting and joining the input thread is enough to stop both.
        if (inputThread == null) {
            LOG.info("DecoderImplMediaCodec closed, thread already halt");
            return this;
        }
        LOG.info("DecoderImplMediaCodec close+");
        try {
            inputThread.interrupt();
            inputThread.join();
            inputThread = null;
        } catch (InterruptedException e) {
            LOG.warn("Failed to join input thread\n", e);
            Thread.currentThread().interrupt();
        }
        LOG.info("DecoderImplMediaCodec close-");
        return this;
    }

    @androidx.annotation.WorkerThread
    @Override
    synchronized public MediaCodecDecoder open(DecodeMode mode) {
        super.open(mode);
        LOG.info("DecoderImplMediaCodec open+, mode:{}", mode);

        // In surface mode with no surface, open returns without starting anything; setSurface
        // calls open again with the stored mode once a surface arrives.
        if (DecodeMode.SURFACE.equals(mode)) {
            if (getSurface() == null) {
                LOG.warn("DecoderImplMediaCodec open-, No surface");
                return this;
            }
        }

        // Only close clears inputThread, so open starts no second thread while one is recorded,
        // even if that thread has already ended.
        if (this.inputThread == null) {
            inputThread = new Thread(inputRunnable);
            inputThread.setName("CodecInput");
            inputThread.start();
        }

        LOG.info("DecoderImplMediaCodec open-");
        return this;
    }

    public MediaCodecDecoder setCodecFactory(CodecFactory factory) {
        this.codecFactory = factory;
        return this;
    }

    public MediaCodecDecoder setFrameRate(int fps) {
        // Example: 30 fps gives (1/30)*1e9 ≈ 33,333,333.3, truncated to 33,333,333 ns; 0 or a
        // negative fps gives 0, which disables dropping.
        this.minFrameIntervalNs = fps > 0 ? (long) ((1d / fps) * 1e9) : 0;
        return this;
    }

    private void closeOutput() {
        // Runs only from the input thread's teardown, before the codec is stopped and released.
        if (outputThread == null) {
            LOG.info("closeOutput closed, thread already halt");
            return;
        }
        LOG.info("closeOutput+");
        try {
            // The output loop checks the interrupt at the top of each pass, and its one-second
            // dequeue timeout bounds how long it waits inside the codec before that check.
            outputThread.interrupt();
            outputThread.join();
            outputThread = null;
        } catch (InterruptedException e) {
            LOG.warn("closeOutput Failed to join output thread\n", e);
            Thread.currentThread().interrupt();
        }
        LOG.info("closeOutput-");
    }

    @Override
    protected void onError(final int category, final int code, final String message) {
        LOG.trace("error:{}, message:{}", code, message);

        // The check and set happen under the lock, so errors raised at the same time by both
        // threads yield one report; the report itself is made outside the lock.
        boolean handled = false;

        // Only the first error is reported
        synchronized (this) {
            handled = failed;
            failed = true;
        }
        if (!handled) {
            super.onError(category, code, message);
        }
    }

    @Override
    public synchronized Decoder setSurface(@androidx.annotation.Nullable Surface surface) {
        // Passing the current surface again does nothing, so the decoder is not reopened.
        if (getSurface() == surface) {
            return this;
        }
        super.setSurface(surface);
        // A null surface, or a decoder whose mode is still UNDEFINED, is stored without reopening;
        // otherwise open starts the input thread if none is recorded.
        if (surface != null && DecodeMode.UNDEFINED != getMode()) {
            open(getMode());
        }
        return this;
    }

    private final Runnable inputRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.info("CodecInput+ start polling raw data for MediaCodec");

            // Declared outside the loop, so the first non-empty supported type of the first codec
            // is kept for every later codec and format.
            String mineType = null;

            while (true) {
                if (Thread.currentThread().isInterrupted()) break;

                // A null format ends the thread without calling onError.
                final Decoder.VideoFormat format = readFormat();
                if (format == null) {
                    LOG.warn("CodecInput break main loop, due to read format failed");
                    break;
                }
                videoFormat = format;

                LOG.info("CodecInput read video format:{}", format);

                try {
                    codec = codecFactory.create();

                    String[] supportedTypes = codec.getCodecInfo().getSupportedTypes();
                    LOG.debug("supportedTypes.length={}", supportedTypes.length);
                    for (String t : supportedTypes) {
                        LOG.debug(" - <{}>", t);
                        // Example: supported types ["video/avc"] set mineType to "video/avc";
                        // later types or later codecs never replace it.
                        if (TextUtils.isEmpty(mineType)) {
                            mineType = t;
                        }
                    }
                } catch (IOException | IllegalArgumentException | NullPointerException e) {
                    LOG.error("CodecInput break main loop, failed to create codec\n", e);
                    onError(1, 1, e.toString());
                    break;
                } catch (Exception e) {
                    LOG.error("CodecInput break main loop, failed to create codec, unknown exception:\n", e);
                    onError(1, 1, e.toString());
                    break;
                }

                try {
                    LOG.debug("CodecInput Choose codec:{}", codec.getName());
                } catch (Exception e) {
                    LOG.error("CodecInput MediaCodec getname error\n", e);
                }

                // This block only logs capabilities; any Throwable raised here is logged and
                // decoding goes on.
                try {
                    MediaCodecInfo mediaCodecInfo = codec.getCodecInfo();
                    MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(mineType);

                    MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                    MediaCodecInfo.CodecProfileLevel[] profileLevels = codecCapabilities.profileLevels;

                    int maxWidth = (int) videoCapabilities.getSupportedWidths().getUpper();
                    // The height range is queried for the widest supported width, so the logged
                    // maximum is a pair the codec accepts together.
                    int maxHeight = (int) videoCapabilities.getSupportedHeightsFor(maxWidth).getUpper();
                    LOG.debug("Codec capabilities 720P@{} 1080P@{} 4K@{} MAX {}x{}@{}",
                            (int) videoCapabilities.getSupportedFrameRatesFor(1280, 720).getUpper().doubleValue(),
                            (int) videoCapabilities.getSupportedFrameRatesFor(1920, 1080).getUpper().doubleValue(),
                            (int) videoCapabilities.getSupportedFrameRatesFor(3840, 2160).getUpper().doubleValue(),
                            maxWidth, maxHeight, (int) videoCapabilities.getSupportedFrameRatesFor(maxWidth, maxHeight).getUpper().doubleValue());

                    Range<Integer> frameRatesRange = videoCapabilities.getSupportedFrameRates();
                    StringBuilder codecInfo = new StringBuilder();
                    codecInfo.append(" name=<").append(mediaCodecInfo.getName()).append(">");
                    codecInfo.append(" width=<").append(videoCapabilities.getSupportedWidths()).append(">");
                    codecInfo.append(" heights=<").append(videoCapabilities.getSupportedHeights()).append(">");
                    codecInfo.append(" frameRates=<[").append(frameRatesRange.getLower().intValue()).append(", ").append(frameRatesRange.getUpper().intValue()).append(">");
                    codecInfo.append(" alignment=<").append(videoCapabilities.getWidthAlignment()).append("x").append(videoCapabilities.getHeightAlignment()).append(">");
                    codecInfo.append(" bitrate=<").append(videoCapabilities.getBitrateRange()).append(">");
                    if (profileLevels != null && profileLevels.length != 0) {
                        codecInfo.append(" profileLevels=<");
                        int baselineProfileLevel = 0;
                        for (MediaCodecInfo.CodecProfileLevel p : profileLevels) {
                            codecInfo.append("[profile=").append(p.profile).append(" level=").append(p.level).append("] ");
                            if (MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline == p.profile) {
                                baselineProfileLevel = Math.max(baselineProfileLevel, p.level);
                            }
                        }
                        codecInfo.append(">");
                    }
                    LOG.debug("Codec info {}", codecInfo);
                } catch (Throwable e) {
                    LOG.warn("Failed to get codec capability\n", e);
                }

                boolean configured = false;
                Exception configException = null;
                // pop hands out candidate formats one at a time and null when none are left; the
                // loop below tries them in that order.
                FormatBuilder formatBuilder = FormatBuilderFactory.createFormatBuilder(mineType, format.width, format.height);

                final int osVer = Build.VERSION.SDK_INT;

                formatBuilder.setInt(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, 1);

                // KEY_LOW_LATENCY was added in API 30 (R), so it is set only on those versions.
                if (osVer >= Build.VERSION_CODES.R) {
                    //try to set low latency
                    formatBuilder.setInt(MediaFormat.KEY_LOW_LATENCY, 1);
                }

                // Example: 1920x1080 gives 1920*1080*3/2 = 3,110,400 bytes.
                formatBuilder.setInt(MediaFormat.KEY_MAX_INPUT_SIZE, format.width * format.height * 3 / 2);

                // Try each candidate format until the codec configures and starts
                MediaFormat fmt;
                // After a failed try the codec is stopped, released and nulled, so the next
                // candidate gets a fresh codec from the factory; a factory failure ends the tries
                // and keeps that exception.
                while ((fmt = formatBuilder.pop()) != null) {
                    try {
                        if (codec == null) {
                            try {
                                codec = codecFactory.create();
                            } catch (IOException | IllegalArgumentException | NullPointerException e) {
                                LOG.error("CodecInput break main loop, failed to re-create codec\n", e);
                                configException = e;
                                break;
                            } catch (Exception e) {
                                LOG.error("CodecInput break main loop, failed to re-create codec, unknown exception:\n", e);
                                configException = e;
                                break;
                            }
                        }
                        // In buffer mode getSurface returns null, and MediaCodec then delivers
                        // output in ByteBuffers rather than to a surface.
                        codec.configure(fmt, getSurface(), null, 0);
                        LOG.debug("CodecInput Configure format:{}", fmt);
                        codec.start();
                        // Set before the output thread starts, because that thread reads it as
                        // soon as the output format changes.
                        inputFormat = codec.getInputFormat();
                        configured = true;
                        configException = null;
                        break;
                    } catch (Exception e) {
                        LOG.error("CodecInput Failed to configure fmt:{} and start the codec\n", fmt, e);
                        try {
                            codec.stop();
                        } catch (IllegalStateException ex) {
                            LOG.warn("CodecInput MediaCodec stop exception:\n", ex);
                        }
                        codec.release();
                        codec = null;
                        configException = e;
                    }
                }
                if (!configured) {
                    // configException is null only when pop returned no candidate at all; the
                    // error then carries a null message.
                    onError(1, 1, configException != null ? configException.toString() : null);
                    break;
                }

                // The output thread uses the codec field at once, so it starts only after
                // configure and start have succeeded.
                outputThread = new Thread(outputRunnable);
                outputThread.setName("CodecOutput");
                outputThread.start();

                long traceDequeueInputCount = 0;
                try {
                    while (true) {
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        // A timeout of -1 blocks until an input buffer is free; a negative index
                        // just retries.
                        int index = codec.dequeueInputBuffer(-1);

                        if (index < 0) {
                            continue;
                        }

                        ByteBuffer buffer = codec.getInputBuffer(index);

                        // readBuffer fills the codec's own buffer and returns its offset, size,
                        // flags and pts, or null when it has nothing to give.
                        VideoBufferInfo videoBufferInfo = readBuffer(buffer);
                        if (traceDequeueInputCount <= 5 && videoBufferInfo != null) {
                            ++traceDequeueInputCount;
                            LOG.trace("dequeueInput 0x{} count:{} index:{} flags:{} offset:{} size:{} pts:{} uptime:{}",
                                    Integer.toHexString(codec.hashCode()),
                                    traceDequeueInputCount,
                                    index,
                                    videoBufferInfo.flags,
                                    videoBufferInfo.offset,
                                    videoBufferInfo.size,
                                    videoBufferInfo.pts,
                                    SystemClock.uptimeMillis() * 1000
                            );
                        }
                        // A null result or a codec-config flag ends this codec with end-of-stream.
                        // The outer loop then reads the next format and builds a new codec unless
                        // the thread is interrupted or an error was reported.
                        if (videoBufferInfo != null && (videoBufferInfo.flags & Decoder.BUFFER_FLAG_CODEC_CONFIG) <= 0) {
                            if ((videoBufferInfo.flags & Decoder.BUFFER_FLAG_VUI_UPDATE) > 0) {
                                // Video stream format changed
                                LOG.info("CodecInput video stream format changed");
                                // Queuing end-of-stream lets the output thread drain the frames
                                // still in the codec and leave on its own before teardown
                                // interrupts it.
                                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                break;
                            } else {
                                // Every buffer is queued with a presentation time of 0, and only
                                // the key-frame flag is carried over into MediaCodec's flag.
                                codec.queueInputBuffer(
                                        index,
                                        videoBufferInfo.offset, videoBufferInfo.size,
                                        0,
                                        (videoBufferInfo.flags & Decoder.BUFFER_FLAG_KEY_FRAME) > 0
                                                ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                            }
                        } else {
                            LOG.info("CodecInput Buffer empty and quit");
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any failure here ends only this codec's session; the outer loop goes on
                    // unless failed was set.
                    LOG.warn("CodecInput Failed to handle input\n", e);
                } finally {
                    // The output thread must be stopped before stop and release, because it still
                    // reads the same codec.
                    closeOutput();
                    try {
                        codec.stop();
                    } catch (IllegalStateException e) {
                        LOG.warn("CodecInput MediaCodec stop exception:\n", e);
                    }
                    codec.release();
                    codec = null;
                }

                // failed may have been set by either thread while this session ran.
                if (failed) {
                    LOG.warn("CodecInput onDecode error, break from main loop");
                    break;
                }
            }
            LOG.info("CodecInput-");
        }
    };

    private final Runnable outputRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.info("CodecOutput+");
            try {
                MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();

                int index;
                long traceDequeueOutputCount = 0;
                outputLoop:
                while (true) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    // The timeout is in microseconds, so 1,000,000 means one second.
                    index = codec.dequeueOutputBuffer(outInfo, 1000000);

                    if (index >= 0) {
                        if (traceDequeueOutputCount <= 5) {
                            LOG.trace("dequeueOutput 0x{} count:{} index:{} flags:{} offset:{} size:{} pts:{} uptime:{}",
                                    Integer.toHexString(codec.hashCode()),
                                    ++traceDequeueOutputCount,
                                    index,
                                    outInfo.flags,
                                    outInfo.offset,
                                    outInfo.size,
                                    outInfo.presentationTimeUs,
                                    SystemClock.uptimeMillis() * 1000
                            );
                        }

                        // The end-of-stream buffer is returned unrendered and ends the loop;
                        // onOutputFinished still runs afterwards.
                        if ((outInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                            LOG.info("CodecOutput EOS received, exit output loop");
                            codec.releaseOutputBuffer(index, false);
                            break;
                        }

                        // MediaCodec returns null here when the codec renders to a surface, so
                        // onDecoded may get a null buffer.
                        ByteBuffer outputBuffer = codec.getOutputBuffer(index);

                        VideoBufferInfo info = new VideoBufferInfo(
                                outInfo.flags,
                                outInfo.offset,
                                outInfo.size,
                                outInfo.presentationTimeUs
                        );
                        // The buffer belongs to the codec and stays valid only until the
                        // releaseOutputBuffer call below.
                        onDecoded(info, outputBuffer);

                        // Drop frames that arrive faster than the configured frame rate
                        long deadline = System.nanoTime();
                        boolean doDraw = true;

                        if (minFrameIntervalNs > 0) {
                            if (deadline - lastDrawNanos < minFrameIntervalNs) {
                                doDraw = false;
                            } else {
                                lastDrawNanos = deadline;
                            }
                        }
                        if (traceDequeueOutputCount <= 5) {
                            LOG.trace("0x{} {} count:{} pts:{} now:{} last:{}",
                                    codec.hashCode(),
                                    doDraw ? "DRAW" : "DROP",
                                    traceDequeueOutputCount,
                                    outInfo.presentationTimeUs,
                                    deadline,
                                    lastDrawNanos
                            );
                        }

                        // With a surface, true renders the frame and false discards it.
                        codec.releaseOutputBuffer(index, doDraw);
                    } else {
                        switch (index) {
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                try {

                                    // The size reported to onFormatChanged is the width and height
                                    // of the codec's input format; the output crop size is only
                                    // compared with it and logged.
                                    Point inputSize = getFrameSize(inputFormat);
                                    LOG.trace("INFO_OUTPUT_FORMAT_CHANGED, input fmt:{}, crop size:{}", inputFormat, inputSize);
                                    MediaFormat outputFormat = codec.getOutputFormat();
                                    Point outputSize = getCropSize(outputFormat);

                                    LOG.trace("INFO_OUTPUT_FORMAT_CHANGED, output fmt:{}, crop size:{}", outputFormat, outputSize);

                                    if (!outputSize.equals(inputSize)) {
                                        // Example: input 1920x1088 with crop 1920x1080 gives
                                        // wRatio 1.0 and hRatio ≈ 1.0074.
                                        float ratioW = (float) inputSize.x / outputSize.x;
                                        float ratioH = (float) inputSize.y / outputSize.y;
                                        LOG.warn("INFO_OUTPUT_FORMAT_CHANGED, input size:{}, output size:{}, wRatio:{}, hRatio:{}",
                                                inputSize, outputSize, ratioW, ratioH);
                                    }
                                    onFormatChanged(new Decoder.VideoFormat(
                                                    inputSize.x, inputSize.y,
                                                    videoFormat.rotate,
                                                    videoFormat.codec
                                            )
                                    );
                                } catch (IllegalStateException e) {
                                    LOG.warn("CodecOutput Failed to get output format\n", e);
                                }
                                break;
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                LOG.trace("INFO_OUTPUT_BUFFERS_CHANGED");
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            default:
                                // Any other negative index ends the loop.
                                LOG.error("CodecOutput Unexpected index:" + index);
                                break outputLoop;
                        }
                    }
                }
            } catch (IllegalStateException | IllegalArgumentException e) {
                LOG.error("CodecOutput runnable Failed to handle output, exception:\n", e);
                // An interrupted thread is being torn down by closeOutput, so an exception at that
                // point is logged but not reported as an error.
                if (!Thread.currentThread().isInterrupted()) {
                    onError(1, 4, e.toString());
                }
            } catch (Exception e) {
                LOG.error("CodecOutput runnable Failed to handle output, Unexpected exception:\n", e);
            }
            // Reached after the loop ends normally and after either caught exception.
            onOutputFinished();

            LOG.info("CodecOutput-");
        }
    };

    /**
     * @return the display frame size computed with crop-left, crop-right, crop-top and crop-bottom
     */
    @androidx.annotation.NonNull
    private static Point getCropSize(@androidx.annotation.NonNull MediaFormat format) {
        int inWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        int inHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

        final int outWidth;
        final int outHeight;
        if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
            // The crop bounds are inclusive. Example: crop-left 0 and crop-right 1919 give a width
            // of 1920.
            outWidth = format.getInteger("crop-right") +1 - format.getInteger("crop-left");
        } else
            outWidth = inWidth;

        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            // Example: crop-top 0 and crop-bottom 1079 give 1080, even when KEY_HEIGHT is 1088;
            // without both keys the full height is used.
            outHeight = format.getInteger("crop-bottom") +1 - format.getInteger("crop-top");
        } else
            outHeight = inHeight;

        return new Point(outWidth, outHeight);
    }

    @androidx.annotation.NonNull
    private static Point getFrameSize(@androidx.annotation.NonNull MediaFormat format) {
        // Returns the full width and height with no crop applied.
        int inWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        int inHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

        return new Point(inWidth, inHeight);
    }
}
