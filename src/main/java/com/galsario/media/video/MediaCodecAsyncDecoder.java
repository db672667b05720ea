/*
 * Decodes video through MediaCodec in asynchronous callback mode on its own HandlerThread. open
 * starts the thread and posts configureCodec to it. configureCodec reads the stream format,
 * creates a codec through the current CodecFactory, logs its capabilities, and tries each
 * candidate MediaFormat until one configures and starts. The inner MediaCodecCallback then fills
 * input buffers from readInput, passes decoded buffers to onOutput while throttling rendering to
 * the set frame rate, and reports output size changes; an in-stream format change posts a new
 * configureCodec. close releases the codec under the object lock, then joins the thread outside
 * it, and errors reach the base class at most once per instance.
 */
package com.galsario.media.video;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Range;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(21)
public class MediaCodecAsyncDecoder extends Decoder {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private static final boolean DEBUG = false;

    /**
     * One callback object is reused across reconfigurations; configureCodec clears its counters
     * with reset before each setCallback.
     */
    private final MediaCodecCallback callback = new MediaCodecCallback();

    /**
     * Created in open on the codec thread's looper; it runs configureCodec, the reconfiguration
     * posts and the codec callbacks, so all of them share one thread.
     */
    private Handler handler;

    private HandlerThread thread;

    /**
     * Replaced and released only under the object lock, in configureCodec and close; it is null
     * between a release and the next create.
     */
    private MediaCodec codec;

    /**
     * System.nanoTime of the last output buffer that was let through to rendering.
     */
    private long lastDrawNanos;

    /**
     * Minimum gap between rendered frames, set by setFrameRate; 0 turns dropping off.
     */
    private long frameIntervalNanos;

    private CodecFactory codecFactory;

    /**
     * Latches on the first reportError call, so later errors are only logged.
     */
    private boolean errorReported = false;

    /**
     * Last stream format read; its rotation and codec are carried into format-change
     * notifications.
     */
    private Decoder.VideoFormat videoFormat;

    /**
     * After start this holds the codec's input format, whose width and height
     * onOutputFormatChanged treats as the expected frame size.
     */
    private MediaFormat inputFormat;


    public MediaCodecAsyncDecoder() {
        super();
        LOG.trace("{}", hashCode());

        // Defaults to the type-based AVC decoder; setCodecFactory can replace it before open posts
        // configuration.
        setCodecFactory(CodecFactory.avcDecoderFactory);
    }

    /**
     * Crop bounds in MediaFormat are inclusive, so each axis is far edge minus near edge plus one.
     * An axis keeps the full KEY_WIDTH or KEY_HEIGHT when either of its two crop keys is absent.
     */
    @NonNull
    private static Point getCropSize(@NonNull MediaFormat format) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);

        int wCropped = width;
        int hCropped = height;
        if (format.containsKey(MediaFormat.KEY_CROP_LEFT) &&
                format.containsKey(MediaFormat.KEY_CROP_RIGHT)) {
            // Example: crop-left 0 and crop-right 1919 give a width of 1920.
            wCropped = format.getInteger(MediaFormat.KEY_CROP_RIGHT) + 1 - format.getInteger(MediaFormat.KEY_CROP_LEFT);
        }

        if (format.containsKey(MediaFormat.KEY_CROP_TOP) &&
                format.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
            // Example: crop-top 0 and crop-bottom 1079 give a height of 1080, while KEY_HEIGHT may
            // be a padded 1088.
            hCropped = format.getInteger(MediaFormat.KEY_CROP_BOTTOM) + 1 - format.getInteger(MediaFormat.KEY_CROP_TOP);
        }
        return new Point(wCropped, hCropped);
    }

    /**
     * Full coded size with no crop keys applied, unlike getCropSize.
     */
    @NonNull
    private static Point getFrameSize(@NonNull MediaFormat format) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        return new Point(width, height);
    }


    /**
     * Runs on the codec thread, first from open and again after an in-stream format change.
     * readFormat is called before the lock is taken, so close is not held up while the format is
     * being read.
     */
    @WorkerThread
    private void configureCodec() {
        LOG.debug("+");

        // close interrupts this thread; this check and the one under the lock make configuration
        // stop once close has begun.
        if (Thread.currentThread().isInterrupted()) {
            LOG.warn("-, already in close");
            return;
        }

        Decoder.VideoFormat fmt = readFormat();
        if (null == fmt) {
            LOG.warn("-, CodecInput break main loop, due to read format failed");
            return;
        }
        // The lock orders codec replacement against close, which also stops and releases the codec
        // under this lock.
        synchronized (this) {
            if (Thread.currentThread().isInterrupted()) {
                LOG.warn("-, already in close");
                return;
            }
            // A codec left from an earlier configuration is stopped and released before a new one
            // is made. A stop that fails in the wrong state is only logged, and release still
            // runs.
            if (null != codec) {
                try {
                    codec.stop();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        codec.setCallback(null);
                    }
                } catch (IllegalStateException e) {
                    LOG.warn("CodecInput MediaCodec stop exception:\n", e);
                }
                codec.release();
            }
            codec = null;

            videoFormat = fmt;

            Exception exception;

            LOG.info("CodecInput read video format:{}", videoFormat);

            String mime = null;

            // The codec is created here first to query its supported types. mime ends as the first
            // non-empty listed type and selects both the capabilities queried and the format
            // builder below.
            try {
                codec = codecFactory.create();
                String mimes[] = codec.getCodecInfo().getSupportedTypes();
                LOG.debug("supportedTypes.length={}", mimes.length);
                for (String m : mimes) {
                    LOG.debug(" - <{}>", m);
                    if (TextUtils.isEmpty(mime)) {
                        mime = m;
                    }
                }
                exception = null;
            } catch (IOException e) {
                exception = e;
            } catch (IllegalArgumentException e) {
                exception = e;
            } catch (NullPointerException e) {
                exception = e;
            } catch (Exception e) {
                LOG.error("CodecInput break main loop, failed to create codec, unknown exception:\n", e);
                reportError(1, 1, e.toString());
                return;
            }

            if (exception != null) {
                LOG.error("CodecInput break main loop, failed to create codec\n", exception);
                reportError(1, 1, exception.toString());
                return;
            }

            try {
                LOG.debug("CodecInput Choose codec:{}", codec.getName());
            } catch (Exception e) {
                LOG.error("CodecInput MediaCodec getname error\n", e);
            }

            // These capability queries only feed logging. Any Throwable is caught, so a codec
            // without video capabilities for mime does not stop configuration.
            try {
                MediaCodecInfo codecInfo = codec.getCodecInfo();
                MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(mime);
                MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                MediaCodecInfo.CodecProfileLevel[] profileLevels = codecCapabilities.profileLevels;

                // The largest supported width, and then the largest height allowed at that width,
                // give the maximum frame size that is logged with its top frame rate.
                Integer maxWidth = videoCapabilities.getSupportedWidths().getUpper();
                Integer maxHeight = videoCapabilities.getSupportedHeightsFor(maxWidth).getUpper();
                LOG.debug("Codec capabilities 720P@{} 1080P@{} 4K@{} MAX {}x{}@{}",
                        videoCapabilities.getSupportedFrameRatesFor(1280, 720).getUpper().intValue(),
                        videoCapabilities.getSupportedFrameRatesFor(1920, 1080).getUpper().intValue(),
                        videoCapabilities.getSupportedFrameRatesFor(3840, 2160).getUpper().intValue(),
                        maxWidth, maxHeight, videoCapabilities.getSupportedFrameRatesFor(maxWidth, maxHeight).getUpper().intValue());

                Range<Integer> frameRates = videoCapabilities.getSupportedFrameRates();
                StringBuilder sb = new StringBuilder();
                sb.append(" name=<").append(codecInfo.getName()).append(">")
                        .append(" width=<").append(videoCapabilities.getSupportedWidths()).append(">")
                        .append(" heights=<").append(videoCapabilities.getSupportedHeights()).append(">")
                        .append(" frameRates=<")
                        .append("[").append(frameRates.getLower()).append(", ").append(frameRates.getUpper()).append(">")
                        .append(" alignment=<").append(videoCapabilities.getWidthAlignment()).append("x").append(videoCapabilities.getHeightAlignment()).append(">")
                        .append(" bitrate=<").append(videoCapabilities.getBitrateRange()).append(">");

                if (profileLevels != null && profileLevels.length != 0) {
                    int maxLevel = 0;
                    sb.append(" profileLevels=<");
                    for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
                        sb.append("[")
                                .append("profile=").append(profileLevel.profile)
                                .append(" level=").append(profileLevel.level)
                                .append("] ");

                        if (MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline == profileLevel.profile) {
                            maxLevel = Math.max(maxLevel, profileLevel.level);
                        }
                    }
                    sb.append(">");
                }
                LOG.debug("Codec info {}", sb);
            } catch (Throwable tr) {
                LOG.warn("Failed to get codec capability\n", tr);
            }

            String mimeType = mime;

            // The builder is sized from the stream format just read; pop below yields candidate
            // MediaFormats until it returns null.
            final FormatBuilder formatBuilder = FormatBuilderFactory
                    .createFormatBuilder(mimeType, videoFormat.width, videoFormat.height);

            final int SDK_VERSION = Build.VERSION.SDK_INT;
            // Asks the codec to push blank frames to its surface when it is stopped, so the last
            // decoded frame does not stay on screen.
            formatBuilder.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, 1);

            // API 30
            if (SDK_VERSION >= Build.VERSION_CODES.R) {
                // KEY_LOW_LATENCY exists only from API 30, hence the version check.
                formatBuilder.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            }

            boolean configured = false;
            Exception lastException = null;

            MediaFormat format;
            // Candidates are tried in order until one configures and starts. A failed attempt
            // releases the codec, so the next pass creates a fresh one; if creation itself fails,
            // the loop ends with that exception.
            while ((format = formatBuilder.pop()) != null) {
                try {
                    if (null == codec) {
                        try {
                            codec = codecFactory.create();
                        } catch (IOException | IllegalArgumentException | NullPointerException e) {
                            lastException = e;
                            LOG.error("CodecInput break main loop, failed to re-create codec\n", e);
                            break;
                        } catch (Exception e) {
                            lastException = e;
                            LOG.error("CodecInput break main loop, failed to re-create codec, unknown exception:\n", e);
                            break;
                        }
                    }
                    // API 23
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Counters restart for the new codec. Setting the callback before
                        // configure puts the codec in asynchronous mode, with events delivered
                        // through the codec thread's handler.
                        callback.reset();
                        codec.setCallback(callback, handler);
                    }
                    // getSurface may be null, in which case the codec decodes into byte buffers
                    // instead of rendering.
                    codec.configure(format, getSurface(), null, 0);
                    LOG.debug("CodecInput Configure format:{}", format);
                    codec.start();

                    // inputFormat ends as the codec's input format, since the second assignment
                    // replaces the first.
                    inputFormat = codec.getOutputFormat();
                    inputFormat = codec.getInputFormat();

                    configured = true;
                    lastException = null;
                    break;  // OK codec started, break the loop
                } catch (Exception e) {
                    LOG.error("CodecInput Failed to configure fmt:{} and start the codec\n", format, e);

                    try {
                        codec.stop();
                    } catch (IllegalStateException eState) {
                        LOG.warn("CodecInput MediaCodec stop exception:\n", eState);
                    }
                    codec.release();
                    codec = null;

                    // Record the failure for reporting.
                    lastException = e;
                }
            }
            // Reports only when no candidate started; the message is null if the builder yielded
            // no format at all.
            if (!configured) {
                reportError(1, 1,
                        lastException != null ? lastException.toString() : null);
            }
        }
        LOG.debug("-");
    }

    /**
     * Receives codec events on the codec thread. Its counters only drive trace logging of the
     * first buffers.
     */
    private class MediaCodecCallback extends MediaCodec.Callback {

        private int inputFrameCount = 0;

        private int outputFrameCount = 0;

        private boolean outputStarted = false;

        private MediaCodecCallback() {
        }

        /**
         * Posted rather than called inline, so the current input callback returns before
         * configureCodec stops and replaces the codec.
         */
        private void reconfigure() {
            configureCodec();
        }

        public void reset() {
            inputFrameCount = 0;
            outputFrameCount = 0;
            outputStarted = false;
        }

        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
            LOG.warn("CodecException:\n", e);
            reportError(1, 1, e.toString());
        }

        @WorkerThread
        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
            try {
                ByteBuffer buffer = codec.getInputBuffer(index);
                Decoder.VideoBufferInfo info = readInput(buffer);
                if (!outputStarted) {
                    // Counts buffers queued before the first output appears.
                    inputFrameCount++;
                    LOG.trace("count[{}], index:{}, info:{}", inputFrameCount, index, info);
                }

                if (null == info || (info.flags & Decoder.FLAG_END_OF_STREAM) > 0) {
                    LOG.info("CodecInput Buffer empty and quit");
                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                    try {
                        codec.stop();
                        codec.setCallback(null);
                    } catch (Exception e) {
                        LOG.warn("Stop mediaCodec due to input EOF exception:\n", e);
                    }
                    return;
                }

                if ((info.flags & Decoder.FLAG_FORMAT_CHANGED) > 0) {
                    LOG.info("CodecInput video stream format changed");
                    // The buffer index is handed back as an empty end-of-stream buffer before the
                    // codec is stopped for reconfiguration.
                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                    try {
                        codec.stop();
                    } catch (Exception e) {
                        LOG.warn("Stop mediaCodec due to input format changed exception:\n", e);
                    }
                    handler.post(MediaCodecCallback.this::reconfigure);
                    return;
                }

                // regular buffer
                else {
                    int flags = (info.flags & Decoder.FLAG_CODEC_CONFIG) > 0
                            ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                            : 0;
                    // queueInputBuffer takes microseconds, so pts is scaled by 1000: a pts of 40
                    // becomes 40000 µs, which treats readInput's pts as milliseconds.
                    codec.queueInputBuffer(index, info.offset, info.size, info.pts * 1000L, flags);
                }
            } catch (IllegalStateException e) {
                LOG.warn("IllegalStateException:\n", e);
            } catch (Exception e) {
                LOG.warn("Exception:\n", e);
            }
        }

        @WorkerThread
        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
            boolean draw = true;
            ByteBuffer buffer;
            long lastNano;
            try {
                buffer = codec.getOutputBuffer(index);
                codec.getOutputFormat(index);

                final long currentNano = System.nanoTime();
                lastNano = lastDrawNanos;
                // Example with setFrameRate(30): the interval is 33,333,333 ns. A buffer 20 ms
                // after the last drawn one is released without rendering, while one 40 ms later is
                // drawn and becomes the new reference time.
                if (frameIntervalNanos > 0) {
                    final long dropNano = frameIntervalNanos;

                    // drop frames that arrive sooner than the frame interval
                    boolean tooClose = currentNano - lastDrawNanos < dropNano;
                    if (tooClose) {
                        draw = false;
                    } else {
                        // Only drawn frames move the reference time, so a run of drops is measured
                        // from the last drawn frame.
                        lastDrawNanos = currentNano;
                    }
                } else {
                    draw = true;
                }

                if (!outputStarted) {
                    outputStarted = true;
                }
                // Logs the first six output buffers: the count runs from 1 to 6 and then stops
                // increasing.
                if (outputFrameCount <= 5) {
                    outputFrameCount++;
                    LOG.trace("count:[{}] index:{}, 0x{} {} flags:{} offset:{} size:{} pts:{} uptime:{}ns, last:{}ns",
                            outputFrameCount,
                            index,
                            Integer.toHexString(codec.hashCode()),
                            draw ? "DRAW" : "DROP",
                            info.flags, info.offset, info.size, info.presentationTimeUs,
                            currentNano,
                            lastNano);
                }

                // An end-of-stream buffer is released without rendering and never reaches
                // onOutput.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                    LOG.info("CodecOutput EOS received, exit output loop");
                    codec.releaseOutputBuffer(index, false);
                    return;
                }
            } catch (IllegalStateException e) {
                LOG.warn("IllegalStateException:\n", e);
                return;
            } catch (Exception e) {
                LOG.warn("Exception:\n", e);
                return;
            }

            // onOutput runs before release because the buffer's contents stay valid only until
            // releaseOutputBuffer gives it back to the codec.
            try {
                Decoder.VideoBufferInfo out = new Decoder.VideoBufferInfo(
                        info.flags,
                        info.offset,
                        info.size,
                        info.presentationTimeUs);

                onOutput(out, buffer);

                codec.releaseOutputBuffer(index, draw);
            } catch (IllegalStateException e) {
                LOG.warn("IllegalStateException:\n", e);
            } catch (Exception e) {
                LOG.warn("Exception:\n", e);
            }
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
            LOG.trace("format:{}", format);
            try {
                Point inputSize = MediaCodecAsyncDecoder.getFrameSize(inputFormat);
                LOG.trace("INFO_OUTPUT_FORMAT_CHANGED, input fmt:{}, crop size:{}", inputFormat, inputSize);

                MediaFormat newFmt = MediaCodecAsyncDecoder.this.codec.getOutputFormat();
                Point outputSize = MediaCodecAsyncDecoder.getCropSize(newFmt);

                LOG.trace("INFO_OUTPUT_FORMAT_CHANGED, output fmt:{}, crop size:{}", newFmt, outputSize);

                if (!outputSize.equals(inputSize)) {
                    float wRatio = (float) inputSize.x / outputSize.x;
                    float hRatio = (float) inputSize.y / outputSize.y;
                    LOG.warn("INFO_OUTPUT_FORMAT_CHANGED, input size:{}, output size:{}, wRatio:{}, hRatio:{}",
                            inputSize, outputSize, wRatio, hRatio);
                }

                notifyFormatChanged(new Decoder.VideoFormat(inputSize.x, inputSize.y,
                        videoFormat.rotate, videoFormat.codec));

            } catch (IllegalStateException e) {
                LOG.warn("CodecOutput Failed to get output format\n", e);
            }
        }
    }

    @Override
    @CallSuper
    public MediaCodecAsyncDecoder close() {
        // Stops and releases the codec and asks the looper to quit while holding the lock. It
        // joins the thread only after leaving the lock, so a configureCodec waiting for that lock
        // can take it, see the interrupt and return.
        HandlerThread closing;
        synchronized (this) {
            LOG.trace("+");

            super.close();

            if (null != thread) {
                thread.quit();
                // The interrupt is what the checks in configureCodec test; quit alone lets the
                // message already running finish.
                thread.interrupt();
            }

            if (codec != null) {
                try {
                    codec.stop();
                    // API 23
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        codec.setCallback(null);
                    }
                } catch (IllegalStateException e) {
                    LOG.warn("CodecInput MediaCodec stop exception:\n", e);
                }
                codec.release();
            }
            codec = null;

            // No thread means either open never started one or an earlier close already joined it.
            if (null == thread) {
                LOG.info("DecoderImplMediaCodecAsync closed, thread already halt");

                /*** return when done */
                return this;
            }

            LOG.info("DecoderImplMediaCodecAsync close work thread+");
            closing = thread;
        }

        try {
            /** wait for closing the thread */
            closing.join();
            synchronized (this) {
                thread = null;
            }
        } catch (InterruptedException e) {
            LOG.warn("Failed to join input thread\n", e);
            Thread.currentThread().interrupt();
        }

        LOG.info("DecoderImplMediaCodecAsync close work thread-");
        LOG.trace("-");
        return this;
    }

    @Override
    @CallSuper
    public synchronized MediaCodecAsyncDecoder open(DecodeMode mode) {
        super.open(mode);

        LOG.info("DecoderImplMediaCodecAsync open+, mode:{}", mode);

        if (DecodeMode.SURFACE.equals(mode) && null == getSurface()) {
            LOG.warn("DecoderImplMediaCodecAsync open-, No surface");
            /** return when done */
            return this;
        }

        if (null == thread) {
            thread = new HandlerThread("Codec");
            thread.start();
            handler = new Handler(thread.getLooper());
            // Configuration runs on the new thread, so open returns before the codec exists.
            handler.post(this::configureCodecOnThread);
        }

        LOG.info("DecoderImplMediaCodecAsync open-");
        return this;
    }

    private void configureCodecOnThread() {
        configureCodec();
    }

    public MediaCodecAsyncDecoder setCodecFactory(CodecFactory factory) {
        codecFactory = factory;
        return this;
    }

    public MediaCodecAsyncDecoder setFrameRate(int frameRate) {
        // Example: 25 fps gives 1/25 s, which is 40,000,000 ns; zero or a negative rate disables
        // dropping. The new value applies from the next output buffer.
        this.frameIntervalNanos = frameRate > 0 ? (long) (1.0 / frameRate * 1000_000_000) : 0;
        return this;
    }

    @Override
    protected void reportError(int error, int subCode, String message) {
        LOG.trace("error:{}, message:{}", subCode, message);

        boolean reported;
        synchronized (this) {
            reported = errorReported;
            errorReported = true;
        }

        if (!reported) {
            super.reportError(error, subCode, message);
        }
    }

    @Override
    public synchronized Decoder setSurface(@Nullable Surface surface) {
        // The same surface is ignored. A new non-null surface in surface mode triggers open, which
        // starts the thread only if none is running.
        if (getSurface() == surface) {
            return this;
        }
        super.setSurface(surface);

        if (surface != null) {
            if (DecodeMode.SURFACE == getMode()) {
                open(getMode());
            }
        }
        return this;
    }
}
