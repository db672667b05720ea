/*
 * Encodes frames drawn into a codec input surface and delivers the encoded output to a FrameOutput
 * sink. start3 posts setup to a handler thread. That task creates the codec, clamps bitrate, frame
 * rate and maximum bitrate to the codec's capabilities, tries candidate formats until one
 * configures and starts, and hands the input surface to the surface receiver. OutputCallback
 * relays codec events to an optional user callback and splits output into codec config and frames.
 * stop waits for setup, signals end of stream, waits for the last buffer, then releases everything
 * and ends the thread.
 */
package com.galsario.media.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Range;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MediaCodec based video encoder fed through an input surface.
 *
 * The codec is created and configured on a worker thread in {@link MediaCodecEncoder#start3(int, int, int)},
 * and {@link MediaCodecEncoder#stop()} waits for the end of stream before releasing it.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaCodecEncoder extends VideoEncoderBase {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private MediaCodec codec;
    private MediaCodec.Callback codecCallback;
    private CodecFactory codecFactory;

    private Surface inputSurface;

    /**
     * Created by start3 and ended by stop; codec setup runs on its looper, so tasks posted through
     * workerHandler execute in posting order.
     */
    private HandlerThread workerThread;

    private Handler workerHandler;

    /**
     * Built anew by each start3 task on the worker thread; stop waits on it for end of stream and
     * then drops it.
     */
    private OutputCallback outputCallback;

    /**
     * Key-frame interval handed to MediaFormatConfigurator; it is read only when the start3 task
     * builds formats, so later changes do not reach a running codec.
     */
    private int iFrameInterval = 10;

    private EncoderConfig configProvider;

    private BitrateCalculator bitrateController;

    /**
     * Installs the default bitrate strategy, config provider and codec factory. Each setter can
     * replace them, and the start3 task reads whatever is set when it runs.
     */
    public MediaCodecEncoder() {
        LOG.trace("{}", hashCode());
        setBitrateController(new HighBitrateStrategy());
        setConfigProvider(new LegacyBufferSizePolicy());
        setCodecFactory(CodecFactory.avcEncoderFactory);
    }

    public MediaCodecEncoder setIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
        return this;
    }

    public MediaCodecEncoder setConfigProvider(EncoderConfig configProvider) {
        this.configProvider = configProvider;
        return this;
    }

    @Override
    public synchronized void start3(final int width, final int height, final int frameRate) {
        LOG.trace("width:{} height:{} fps:{}", width, height, frameRate);
        // The thread is reused when start3 runs again without stop; stop clears it after joining.
        if (workerThread == null) {
            workerThread = new HandlerThread("Codec");
            workerThread.start();
        }

        // A new handler on the same looper on each call; stop posts to the latest one.
        workerHandler = new Handler(workerThread.getLooper());
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                LOG.trace("+ width:{} height:{} fps:{}", width, height, frameRate);

                // codecCallback and frameOutput are read here, when the task runs on the worker
                // thread, not when start3 is called.
                outputCallback = new OutputCallback(codecCallback, frameOutput);
                try {
                    codec = codecFactory.create();
                    codec.setCallback(outputCallback);
                    LOG.info("Choose codec <{}>", codec.getName());
                } catch (Exception ex) {
                    // The RuntimeException escapes the posted task on the worker thread; the
                    // start3 caller has already returned and does not see it.
                    throw new RuntimeException("Failed to create codec\n", ex);
                }

                int fps = frameRate;
                int bitrate = bitrateController.bitrateFor(width, height, frameRate);
                int profile = configProvider.getProfile();
                int profileLevel = 0;
                int maxBitrate = configProvider.getMaxBitrate(width, height, frameRate);

                String mime = "";
                // Any failure in the capability queries is caught below. bitrate, fps and
                // maxBitrate then keep their requested values, and profileLevel stays 0.
                try {
                    MediaCodecInfo codecInfo = codec.getCodecInfo();
                    String[] supportedTypes = codecInfo.getSupportedTypes();
                    if (supportedTypes != null) {
                        LOG.debug("supportedTypes.length={}", supportedTypes.length);
                        for (String type : supportedTypes) {
                            LOG.debug(" - <{}>", type);
                            // Keeps the first non-empty supported type as the mime used for
                            // capabilities and formats; if none is listed, mime stays empty.
                            if (TextUtils.isEmpty(mime))
                                mime = type;
                        }
                    }

                    MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mime);
                    MediaCodecInfo.CodecProfileLevel[] profileLevels = caps.profileLevels;
                    MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();
                    // Caps the requested bitrate at the codec maximum; for example, 20000000
                    // requested against an upper bound of 12000000 gives 12000000.
                    bitrate = Math.min(bitrate, videoCaps.getBitrateRange().getUpper());
                    Range<Double> frameRates = videoCaps.getSupportedFrameRatesFor(width, height);
                    // fall back to 30 fps when no frame rate is given
                    fps = Math.max((fps > 0) ? fps : 30, frameRates.getLower().intValue());
                    // Clamps into the range supported at this size. With a range of [1, 60], fps 0
                    // becomes 30 and fps 120 becomes 60; both bounds are truncated to int.
                    fps = Math.min(fps, frameRates.getUpper().intValue());

                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("name=<").append(codecInfo.getName()).append("> ");
                        sb.append("width=<").append(videoCaps.getSupportedWidths()).append("> ");
                        sb.append("heights=<").append(videoCaps.getSupportedHeights()).append("> ");
                        sb.append("frameRates=<").append("[").append(frameRates.getLower().intValue()).append(", ").append(frameRates.getUpper().intValue()).append("> ");
                        sb.append("alignment=<").append(videoCaps.getWidthAlignment()).append("x").append(videoCaps.getHeightAlignment()).append("> ");
                        sb.append("bitrate=<").append(videoCaps.getBitrateRange()).append("> ");
                        if (profileLevels != null && profileLevels.length != 0) {
                            sb.append("profileLevels=<");
                            for (MediaCodecInfo.CodecProfileLevel profileStruct : profileLevels) {
                                sb.append("[profile= ").append(profileStruct.profile).append(" level=").append(profileStruct.level).append("] ");
                                // Besides building the log text, this loop picks the highest level
                                // the codec lists for the configured profile. profileLevel stays 0
                                // when that profile is absent.
                                if (profile == profileStruct.profile) {
                                    profileLevel = Math.max(profileLevel, profileStruct.level);
                                }
                            }
                            sb.append(">");
                        }
                        LOG.debug("Codec info {}", sb);
                        // maxBitrate is capped to the codec bound only when the configured profile
                        // is listed.
                        if (profileLevel > 0) {
                            maxBitrate = Math.min(maxBitrate, videoCaps.getBitrateRange().getUpper());
                        }
                    }
                } catch (Throwable ex) {
                    LOG.warn("Failed to get codec capability\n", ex);
                }

                // Candidate formats form a chain: the base format comes first, and each later
                // configurator receives the previous link through chain.last(). The profile-level
                // link is added only on API 23 and above.
                ListenerChain<MediaFormat> chain = new ListenerChain<>();
                chain.append(new MediaFormatConfigurator(mime, width, height, fps, bitrate, iFrameInterval));
                int sdk = Build.VERSION.SDK_INT;
                chain.append(new RepeatFormatConfigurator(chain.last(), 1));
                if (sdk >= Build.VERSION_CODES.M) {
                    chain.append(new ProfileLevelFormatter(chain.last(), profile, maxBitrate));
                }
                // The matcher accepts a format only if configure, createInputSurface and start all
                // succeed, in the order MediaCodec requires.
                MediaFormat format = chain.find(new ListenerChain.Matcher2<MediaFormat>() {
                    @Override
                    public boolean matches(MediaFormat format) {
                        try {
                            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            inputSurface = codec.createInputSurface();
                            codec.start();
                            return true;
                        } catch (IllegalArgumentException | IllegalStateException | MediaCodec.CryptoException ex) {
                            LOG.warn("Failed to configure MediaCodec - {}", ex.getMessage());
                        } catch (NullPointerException ex) {
                            LOG.warn("Failed to start MediaCodec - {}", ex.getMessage());
                        }
                        // On failure the partial setup is undone. A created surface is released,
                        // and reset returns the codec to its unconfigured state. The callback is
                        // then registered again so the next candidate can be configured.
                        if (inputSurface != null) {
                            inputSurface.release();
                            inputSurface = null;
                        }
                        codec.reset();
                        codec.setCallback(outputCallback);
                        return false;
                    }
                }, true);

                LOG.debug("Configure media format={}", format);

                // With no accepted format inputSurface stays null, and the receiver is left
                // untouched.
                if (MediaCodecEncoder.this.surfaceReceiver != null && inputSurface != null) {
                    MediaCodecEncoder.this.surfaceReceiver.setSurface(inputSurface);
                }
                LOG.trace("-");
            }
        });
    }

    @Override
    public synchronized void stop() {
        LOG.trace("+");

        // Without a worker thread, start3 never ran or stop already completed, so there is nothing
        // to release.
        if (workerThread == null) {
            // haven't started, skip it
            LOG.trace("- not started");
            return;
        }

        // The handler runs messages in order, so this marker runs only after the start3 setup
        // task, and waiting on it settles codec, inputSurface and outputCallback before they are
        // used below. The setup runnable does not synchronize on this object, so holding the lock
        // here does not stall it.
        final CountDownLatch startDone = new CountDownLatch(1);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                startDone.countDown();
            }
        });
        try {
            startDone.await();
        } catch (InterruptedException ex) {
            // On interrupt the flag is restored and stop carries on without having waited.
            Thread.currentThread().interrupt();
        }

        // detach surface in advance
        if (surfaceReceiver != null && inputSurface != null) {
            // The receiver gives up the surface before the surface is released further down.
            surfaceReceiver.setSurface(null);
        }
        // End of stream is signalled only for a codec that started with an input surface, because
        // signalEndOfInputStream applies to surface input.
        if (codec != null && inputSurface != null) {
        try {
            LOG.debug("Signal EOS");
            codec.signalEndOfInputStream();
        } catch (IllegalStateException ex) {
            // might already stopped
            LOG.warn("Failed to signal EOS - {}", ex.getMessage());
        }

        // wait for end of stream to ensure the stop event
        outputCallback.awaitEndOfStream();
        }
        outputCallback = null;

        LOG.debug("Release surface");
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }

        if (codec != null) {
        try {
            LOG.debug("Stop and release codec");
            codec.stop();
            codec.release();
            codec = null;
        } catch (IllegalStateException ex) {
            LOG.warn("Failed to stop and release codec\n", ex);
        }
        }

        LOG.debug("Quit looper");
        // quitSafely lets messages already due run before the looper ends, so the join below
        // returns once they finish.
        workerHandler.getLooper().quitSafely();

        workerHandler = null;

        try {
            LOG.debug("Join worker thread");
            workerThread.join();
            // Clearing the thread lets a later start3 create a fresh one.
            workerThread = null;
        } catch (InterruptedException ex) {
            LOG.warn("Failed to stop looper\n", ex);
            Thread.currentThread().interrupt();
        }

        LOG.trace("-");
    }

    @VisibleForTesting
    public Handler getWorkerHandler() {
        return workerHandler;
    }

    @Override
    public MediaCodecEncoder requestKeyFrame() {
        LOG.debug("Request key frame");
        // Asks the running codec for a sync frame and flags the callback so the next key frame is
        // preceded by a config built from csd-0 and csd-1. Each step is skipped while start3 has
        // not yet set its object.
        if (codec != null) {
            Bundle args = new Bundle();
            args.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(args);
        }
        if (outputCallback != null) {
            outputCallback.requestConfig();
        }
        return this;
    }

    @Override
    public MediaCodecEncoder setBitrateController(BitrateCalculator controller) {
        this.bitrateController = controller;
        return this;
    }

    public MediaCodecEncoder setCodecCallback(MediaCodec.Callback codecOutputCallback) {
        this.codecCallback = codecOutputCallback;
        return this;
    }

    public MediaCodecEncoder setCodecFactory(CodecFactory factory) {
        this.codecFactory = factory;
        return this;
    }

    /**
     * Relays each codec event to the wrapped callback, which may be null. Subclasses call super
     * first, so that callback sees each buffer before it is released here.
     */
    private static class ForwardingCallback extends MediaCodec.Callback {
        private final MediaCodec.Callback delegate;
        public ForwardingCallback(MediaCodec.Callback callback) {
            delegate = callback;
        }

        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
            if (delegate != null) delegate.onError(codec, e);
        }

        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
            if (delegate != null) delegate.onInputBufferAvailable(codec, index);
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
            if (delegate != null) delegate.onOutputBufferAvailable(codec, index, info);
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
            if (delegate != null) delegate.onOutputFormatChanged(codec, format);
        }
    }

    /**
     * endOfStream is written under this object's monitor, and awaitEndOfStream waits on that same
     * monitor until an end-of-stream buffer sets it.
     */
    private static class OutputCallback extends ForwardingCallback {
        private final FrameOutput sink;
        private boolean configRequested;
        private boolean endOfStream;
        public OutputCallback(MediaCodec.Callback callback, FrameOutput output) {
            super(callback);
            sink = output;
        }

        public synchronized void requestConfig() {
            LOG.trace("");
            configRequested = true;
        }

        public synchronized void awaitEndOfStream() {
            LOG.trace("+");
            try {
                // Loops to absorb spurious wakeups, and returns early with the flag restored if
                // interrupted.
                while (!endOfStream) {
                    wait();
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            LOG.trace("-");
        }

        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
            super.onError(codec, e);
            LOG.warn("ex:{}", e.getMessage());
        }

        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
            super.onInputBufferAvailable(codec, index);
            LOG.trace("index:{}", index);
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
            super.onOutputBufferAvailable(codec, index, info);
            LOG.trace("+ index:{} offset:{} size:{} pts:{} flags:0x{}",
                    index, info.offset, info.size, info.presentationTimeUs, Integer.toHexString(info.flags));
            if (sink == null) {
                LOG.trace("-");
                return;
            }
            ByteBuffer bb = codec.getOutputBuffer(index);
            // Position and limit bound the valid bytes; for example, offset 16 and size 1500 give
            // limit 1516. Offset and size are also passed explicitly to the sink.
            bb.position(info.offset);
            bb.limit(info.offset + info.size);
            // Config buffers go only to onCodecConfig and clear any pending request, since a fresh
            // config has just been delivered.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0) {
                LOG.info("Got CODEC_CONFIG 0x{}", Integer.toHexString(info.flags));
                sink.onCodecConfig(bb, info.offset, info.size);
                configRequested = false;
            } else {
                if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0) {
                    LOG.info("Got KEY_FRAME 0x{}", Integer.toHexString(info.flags));
                    // on request, emit {csd-0, csd-1} as codec config ahead of the key frame
                    if (configRequested) {
                        configRequested = false;
                        LOG.debug("Generate codec config");
                        try {
                            MediaFormat format = codec.getOutputFormat();
                            ByteBuffer word1 = format.getByteBuffer("csd-0");
                            ByteBuffer word2 = format.getByteBuffer("csd-1");
                            if (word1 != null && word2 != null) {
                                // Concatenates csd-0 then csd-1 into one direct buffer; with 20
                                // and 8 bytes remaining, the sink gets offset 0 and size 28. The
                                // request was cleared above, so if either part is missing no
                                // config is sent for this key frame.
                                ByteBuffer bf = ByteBuffer.allocateDirect(word1.remaining() + word2.remaining());
                                bf.put(word1);
                                bf.put(word2);
                                bf.rewind();
                                sink.onCodecConfig(bf, 0, bf.remaining());
                            }
                        } catch (IllegalStateException ex) {
                            LOG.warn("Failed to get output format\n", ex);
                        }
                    }
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) > 0) {
                    LOG.debug("Got PARTIAL_FRAME 0x{}", Integer.toHexString(info.flags));
                }
                // Every non-config buffer reaches onFrame, including key frames and an
                // end-of-stream buffer.
                sink.onFrame(bb, info.offset, info.size, info.presentationTimeUs, info.flags);
            }

            // Checked after the branch above, so the sink gets the buffer's contents before
            // onEndOfStream. Setting the flag wakes stop in awaitEndOfStream.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                LOG.info("Got END_OF_STREAM 0x{}", Integer.toHexString(info.flags));
                sink.onEndOfStream();
                synchronized (this) {
                    endOfStream = true;
                    notifyAll();
                }
            }

            try {
                // Released without rendering, since encoder output goes to the sink rather than to
                // a surface.
                codec.releaseOutputBuffer(index, false);
            } catch (Exception ex) {
                LOG.warn("Failed to release output buffer\n", ex);
            }
            LOG.trace("-");
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
            super.onOutputFormatChanged(codec, format);
            LOG.debug("format:{}", format);
            if (sink != null) {
                sink.onFormatChanged(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
            }
            // A format change clears the flag, so a waiter needs a later end-of-stream buffer.
            synchronized (this) {
                endOfStream = false;
            }
        }
    }

}
