/*
 * Drives a video encoder from a VideoRenderer: the renderer draws into the encoder's input
 * surface, and encoded output reaches a VideoSink wrapped for statistics and StreamControl
 * callbacks. Orientation changes update the display size, from which a SizeFitCalculator picks the
 * source size; frame reports give the capture size, from which the codec size is picked when
 * encoding starts. A SurfaceFeeder pairs the current renderer with the current encoder surface and
 * replays draw requests from the control. The usual order is setSink and setSource, start,
 * onOrientationChanged, then startEncoding; encoding itself waits until a frame has reported a
 * capture size.
 */
package com.galsario.streamer.device;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.galsario.media.video.CodecFactory;
import com.galsario.media.video.SizeFitCalculator;
import com.galsario.media.video.SurfaceListener;
import com.galsario.media.video.VideoEncoder;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects a VideoRenderer's renderer to the encoder's input surface and keeps display, source,
 * capture and decoded sizes in step. Each size is stored in a Point, and listeners or restarts are
 * triggered only when a value actually differs.
 */
public class VideoSurfaceController implements VideoRenderer.RendererListener {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    /**
     * Read only in the constructor, so setRendererFactory and setSinkFactory affect only
     * controllers created afterwards.
     */
    protected static VideoEncoder.EncoderFactory rendererFactory = VideoEncoder.FACTORY;
    protected static CodecFactory sinkFactory = CodecFactory.avcEncoderFactory;

    private final WindowManager windowManager;

    private final StreamControl control;

    private final SurfaceFeeder feeder;

    private int overlap;
    private int fps;

    private boolean running;
    /**
     * True from startEncoding until pauseEncoder or stop; onFrame checks it to decide whether a
     * new capture size restarts the encoder.
     */
    private boolean capturing;

    /**
     * Only swaps a portrait display to landscape in updateSourceSize, and only for hardware
     * sources.
     */
    private boolean rotateToFit;

    private final VideoEncoder videoEncoder;

    private final SizeFitCalculator sizeCalculator;

    private SurfaceListener renderer;
    private Surface surface;

    private int orientation;
    private int rotation = 0;
    private Rect crop;

    /**
     * Stays 0x0 until setPreferSize is called; it is the preference passed to both source and
     * codec size fitting.
     */
    private final Point preferSize = new Point();
    private final Point displaySize = new Point(); // the real display size
    private final Point sourceSize = new Point(); // the size set to VideoRenderer
    /**
     * Holds the crop size when a crop is given, otherwise the frame size; it stays 0x0 until the
     * first frame, which keeps startEncoding from starting the codec.
     */
    private final Point captureSize = new Point();
    /**
     * Taken from the encoder's output format and replayed to a decoded size listener registered
     * later.
     */
    private final Point decodedSize = new Point();

    private VideoRenderer source;
    private VideoSink sink;
    private SizeListener sizeListener;
    private SizeListener decodedSizeListener;

    /**
     * Registered on the renderer in onFrame; each renderer draw asks the control to schedule a
     * feeder draw with deadline 0.
     */
    private final SurfaceListener.DrawListener.DrawCallback rendererListener = new SurfaceListener.DrawListener.DrawCallback() {
        @Override
        public void onDraw() {
            if (control != null) {
                control.onRequestDraw(feeder, 0);
            }
        }
    };

    public VideoSurfaceController(Context context, StreamControl streamControl) {
        LOG.trace("this:0x{}", Integer.toHexString(hashCode()));

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        control = streamControl;
        feeder = new SurfaceFeeder(control);

        videoEncoder = rendererFactory.create();
        videoEncoder.setCodecFactory(sinkFactory);
        videoEncoder.setSurfaceListener(new VideoEncoder.SurfaceListener() {
            @Override
            public void onSurfaceChanged(Surface newSurface) {
                LOG.trace("newSurface:{} oldSurface:{}", newSurface, surface);
                // The same surface reported again is ignored; on a change, the renderer is moved
                // from the old encoder surface to the new one, and the feeder follows.
                if (surface != newSurface) {
                    // handle surface replaced for old/new renderer
                    if (renderer != null && surface != null) {
                        LOG.trace("detach old surface:{} for renderer:{}", surface, renderer);
                        renderer.surfaceRemoved(surface);
                    }
                    if (renderer != null && newSurface != null) {
                        LOG.trace("attach new surface:{} for renderer:{}", newSurface, renderer);
                        renderer.surfaceAdded(newSurface);
                    }
                    surface = newSurface;
                    feeder.setSurface(newSurface);
                }
            }
        });

        // Alignment and supported sizes are queried once with null, and every later fit chooses
        // from these candidates.
        final Point bytes = videoEncoder.getAlignment(null);
        final List<Point> supportedSizes = videoEncoder.getSupportedSizes(null);

        sizeCalculator = new SizeFitCalculator();
        sizeCalculator.setCandidates(supportedSizes, bytes);
    }

    /**
     * Update the size requested from the source.
     * The display size is rotated to landscape if rotate-to-fit is enabled,
     * the source is hardware and the display is in portrait.
     */
    private void updateSourceSize() {
        LOG.trace("");

        if (source == null) return;

        Point display = new Point(displaySize);
        int rotate = 0;
        // Example: a 1080x2340 portrait display with rotation enabled is fitted as 2340x1080, and
        // the source is told it was rotated.
        if (rotateToFit && source.isHardware() && displaySize.x < displaySize.y) {
            display = new Point(Math.max(displaySize.x, displaySize.y), Math.min(displaySize.x, displaySize.y));
            rotate = 1;
        }

        LOG.trace("Check newDisplaySize:{}", display);
        Point source = sizeCalculator.findBestCandidate(display, preferSize);
        LOG.trace("Check newSourceSize:{}", source);

        // A portrait display always gets a portrait source size: a calculator result of 1920x1080
        // for a 1080x2340 display becomes 1080x1920.
        if (displaySize.x < displaySize.y) {
            source = new Point(Math.min(source.x, source.y), Math.max(source.x, source.y));
        }

        // The source is restarted only when the size changes, so repeated orientation events at
        // the same size do not restart it.
        if (!sourceSize.equals(source.x, source.y)) {
            sourceSize.set(source.x, source.y);
            LOG.debug("DisplaySize:{} PreferSize:{} SourceSize:{} ", displaySize, preferSize, sourceSize);

            this.source.start(this, sourceSize.x, sourceSize.y, rotate);
        }
    }

    /**
     * Used only for logging; any value other than the three known constants logs as OTHER.
     */
    private static String orientationName(int value) {
        switch (value) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return "LANDSCAPE";
            case Configuration.ORIENTATION_PORTRAIT:
                return "PORTRAIT";
            case Configuration.ORIENTATION_UNDEFINED:
                return "UNDEFINED";
            default:
                return "OTHER";
        }
    }

    public static void setSinkFactory(@NonNull CodecFactory factory) {
        sinkFactory = factory;
    }

    public static void setRendererFactory(@NonNull VideoEncoder.EncoderFactory factory) {
        rendererFactory = factory;
    }

    public void setPreferSize(int width, int height) {
        LOG.trace("width:{} height:{}", width, height);
        preferSize.set(width, height);
        LOG.debug("PreferSize:{}", preferSize);
    }

    public VideoSurfaceController setSink(VideoSink sink) {
        this.sink = sink;
        if (this.sink != null) {
            // Output passes through StreamStats into an adapter of the sink, and each override
            // delegates first. A null sink leaves any earlier output listener on the encoder.
            videoEncoder.setOutputListener(new StreamStats(new VideoSink.SinkAdapter(sink) {
                @Override
                public void onEnd() {
                    // The end of the output stream is reported to the control as the source being
                    // ready.
                    super.onEnd();
                    if (control != null) {
                        control.onSourceReady();
                    }
                }

                @Override
                public void onFormatChanged(int width, int height) {
                    super.onFormatChanged(width, height);

                    // Stored on every format change, so a decoded size listener added later still
                    // gets the latest size; the degree is always 0.
                    decodedSize.x = width;
                    decodedSize.y = height;
                    if (decodedSizeListener != null) {
                        decodedSizeListener.onSizeChanged(width, height, 0);
                    }
                }

                @Override
                public void onFrame(ByteBuffer data, long pts, boolean key) {
                    super.onFrame(data, pts, key);

                    // The encoded size is the buffer's remaining bytes, and 0 for a null buffer.
                    int frameSize = 0;
                    if (data != null) {
                        frameSize += data.remaining();
                    }
                    if (control != null) {
                        control.onEncoded(pts, frameSize);
                    }
                }
            }));
        }
        return this;
    }

    public VideoSurfaceController setSource(VideoRenderer source) {
        this.source = source;
        return this;
    }

    public void start() {
        LOG.trace("+ this:0x{}", Integer.toHexString(hashCode()));
        running = true;
        if (source != null) {
            // The source is fitted and started before this controller registers as its listener.
            updateSourceSize();
            source.setListener(this);
        }
        if (control != null) {
            // The control receives the overlap previously set through setOverlap, 0 if none.
            control.onStarted(overlap);
        }
        LOG.trace("-");
    }

    public void stop() {
        LOG.trace("+ this:0x{}", Integer.toHexString(hashCode()));
        if (source != null) {
            source.clearListener(this);
        }
        if (control != null) {
            control.onStopped();
        }

        // The encoder itself is stopped only through pauseEncoder; stop only clears the flags.
        capturing = running = false;
        LOG.trace("-");
    }

    @Override
    public void onError(int errorCode) {
        LOG.trace("+ this:0x{}, reason:{}", Integer.toHexString(hashCode()), errorCode);

        // Releases the current renderer: detaches the encoder surface and the draw callback,
        // reports the code to the sink, and clears the feeder's renderer so new draw requests are
        // held until another renderer arrives.
        if (renderer != null && surface != null) {
            LOG.trace("detach surface:{} from renderer:{}", surface, renderer);
            renderer.surfaceRemoved(surface);
        }
        if (renderer instanceof SurfaceListener.DrawListener) {
            ((SurfaceListener.DrawListener) renderer).removeDrawCallback(rendererListener);
        }

        if (sink != null) {
            sink.reportError(errorCode);
        }

        renderer = null;
        feeder.setRenderer(null);
        LOG.trace("-");
    }

    @Override
    public void onFrame(@NonNull SurfaceListener renderer, int captureWidth, int captureHeight, int rotation, @Nullable Rect crop) {
        LOG.trace("+ this:0x{} renderer:{} width:{} height:{} rotation:{} crop:{}",
                Integer.toHexString(hashCode()), renderer, captureWidth, captureHeight, rotation, crop);

        // The encoder surface moves from the old renderer to the new one; without a surface yet,
        // the encoder's surface listener attaches it later.
        if (surface != null) {
            final SurfaceListener oldRenderer = this.renderer;
            if (oldRenderer != null) {
                LOG.trace("detach surface:{} from old renderer:{}", surface, oldRenderer);
                this.renderer.surfaceRemoved(surface);
            }
            LOG.trace("attach surface:{} to new renderer:{}", surface, renderer);
            renderer.surfaceAdded(surface);
        }

        this.renderer = renderer;
        // Only draw-capable renderers get the draw callback and feed the SurfaceFeeder.
        if (renderer instanceof SurfaceListener.DrawListener) {
            final SurfaceListener.DrawListener drawListener = ((SurfaceListener.DrawListener) renderer);
            drawListener.addDrawCallback(rendererListener);
            feeder.setRenderer(drawListener);
        }

        // keep the crop rect for rotation for the right coord
        this.rotation = rotation;
        this.crop = crop;
        LOG.debug("CaptureRotation:{} CaptureCrop:{}", this.rotation, this.crop);

        // keep the capture size for the change of encoder
        Point newSize = new Point(captureWidth, captureHeight);
        // The crop takes priority: a 1920x1080 frame with a 1280x720 crop records a capture size
        // of 1280x720.
        if (crop != null) {
            newSize.set(crop.width(), crop.height());
        }

        LOG.trace("newCaptureSize:{}", newSize);
        if (!captureSize.equals(newSize.x, newSize.y)) {
            captureSize.set(newSize.x, newSize.y);
            LOG.debug("CaptureSize:{}", this.captureSize);

            // if already encoding, restart the encoder
            if (capturing) {
                pauseEncoder();
                startEncoding();
            }
        }

        // The sink is started and given the rotation on every frame report, not only on size
        // changes.
        if (sink != null) {
            sink.start();
            sink.setRotation(RotationUtils.rotationToDegree(this.rotation));
        }

        if (sizeListener != null) {
            // Reports the display size, not the capture size, along with the capture rotation in
            // degrees.
            sizeListener.onSizeChanged(displaySize.x, displaySize.y, RotationUtils.rotationToDegree(this.rotation));
        }

        LOG.trace("-");
    }

    @Override
    public void onReady() {
        // Handled as an error with code 0: the renderer is released and the sink receives
        // reportError(0).
        onError(0);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        LOG.trace("this:0x{}", Integer.toHexString(hashCode()));
    }

    @VisibleForTesting
    public Point getRealDisplaySize() {
        final Point point = new Point();
        windowManager.getDefaultDisplay().getRealSize(point);
        return point;
    }

    public synchronized void onOrientationChanged(int orientation) {
        LOG.trace("+ this:0x{} orientation:{}({})", Integer.toHexString(hashCode()), orientation, orientationName(orientation));

        // The size listener fires only when the physical display size changes, but the source is
        // resized and refitted on every call.
        final Point point = getRealDisplaySize();
        if (!displaySize.equals(point.x, point.y)) {
            displaySize.set(point.x, point.y);
            LOG.debug("DisplaySize:{}", displaySize);
            if (sizeListener != null) {
                sizeListener.onSizeChanged(displaySize.x, displaySize.y, RotationUtils.rotationToDegree(rotation));
            }
        }
        this.orientation = orientation;

        LOG.debug("LayoutOrientation:{}({})", this.orientation, orientationName(this.orientation));

        if (source != null) {
            source.resize(displaySize.x, displaySize.y);
        }
        updateSourceSize();

        LOG.trace("-");
    }


    /**
     * The quality takes effect through a stop and restart, which leaves capturing true even if
     * encoding had been paused.
     */
    public void setQuality(VideoEncoder.Quality quality) {
        videoEncoder.setQuality(quality);
        pauseEncoder();
        startEncoding();
    }

    public void pauseEncoder() {
        LOG.trace("+ this:0x{}", Integer.toHexString(hashCode()));
        if (videoEncoder != null) {
            videoEncoder.stop();
        }
        capturing = false;
        LOG.trace("-");
    }

    public void onKeyFrame(boolean force) {
        // force controls only whether the encoder is asked for a key frame; the control is
        // notified either way.
        if (videoEncoder != null && force) {
            videoEncoder.requestKeyFrame();
        }
        if (control != null) {
            control.onKeyFrameRequested();
        }
    }

    public void startEncoding() {
        LOG.trace("+ this:0x{}", Integer.toHexString(hashCode()));
        capturing = true;

        // Before the first frame nothing starts, but capturing is already true, so the first
        // onFrame with a new size runs pauseEncoder and startEncoding.
        if (!captureSize.equals(0, 0)) {
            // The codec size is fitted to the capture size, not the display or source size.
            final Point codecSize = sizeCalculator.findBestSize(captureSize, preferSize);
            LOG.debug("CaptureSize={} PreferSize={} CodecSize={}", captureSize, preferSize, codecSize);

            if (videoEncoder != null) {
                videoEncoder.start(codecSize.x, codecSize.y, fps);
            }
        } else {
            LOG.trace("Wait for source start");
        }
        LOG.trace("-");
    }

    public void setFrameRate(int fps) {
        LOG.trace("fps:{}", fps);
        // The stored rate is used at the next startEncoding; a running encoder keeps its current
        // rate.
        this.fps = fps;
        if (control != null) {
            control.onFrameRate(fps);
        }
    }

    public void setSizeListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
        // Replays the current display size right away, but only once it is known and a renderer
        // has reported a frame.
        if (this.sizeListener != null && displaySize.x != 0 && displaySize.y != 0) {
            if (renderer != null) {
                this.sizeListener.onSizeChanged(displaySize.x, displaySize.y, RotationUtils.rotationToDegree(this.rotation));
            }
        }
    }

    public void setOverlap(int overlap) {
        LOG.trace("overlap:{}", overlap);
        this.overlap = overlap;
    }

    public void setDecodedSizeListener(SizeListener decodedSizeListener) {
        this.decodedSizeListener = decodedSizeListener;
        // Replays the last decoded size once one is known, so late listeners do not miss it.
        if (this.decodedSizeListener != null && decodedSize.x != 0 && decodedSize.y != 0) {
            this.decodedSizeListener.onSizeChanged(decodedSize.x, decodedSize.y, 0);
        }
    }

    public void setRotateToFit(boolean rotateToFit) {
        LOG.trace("enable:{}", rotateToFit);
        this.rotateToFit = rotateToFit;
    }

    public interface VideoControllerProvider {
        VideoSurfaceController getVideoController();
    }

    public interface SizeListener {
        void onSizeChanged(int width, int height, int degree);
    }

    /**
     * Counts draw requests: onDraw increments, each completed renderer draw decrements. When the
     * renderer or surface is missing, requests accumulate and are replayed when both are set.
     */
    static public class SurfaceFeeder implements StreamControl.DrawCallback {

        private final StreamControl control;

        /**
         * Incremented by each control-driven onDraw and decremented each time the renderer
         * completes a draw.
         */
        private final AtomicInteger pendingDraws = new AtomicInteger();

        private Surface surface;
        private SurfaceListener.DrawListener renderer;

        private final SurfaceListener.DrawListener.DrawCallback drawListener = new SurfaceListener.DrawListener.DrawCallback() {
            @Override
            public void onDraw() {
                // One completed draw settles one outstanding request, and the control hears of it
                // as a presentation with timestamp 0.
                pendingDraws.decrementAndGet();
                if (control != null) {
                    control.onPresented(0);
                }
            }
        };

        public SurfaceFeeder(@Nullable StreamControl pairing) {
            control = pairing;
        }

        private void pushSurface() {
            // Fields are read into locals so one renderer and surface pair is used even if a
            // setter runs meanwhile; nothing happens until both are set.
            final SurfaceListener.DrawListener drawListener = renderer;
            final Surface surface = this.surface;


            if (drawListener != null && surface != null) {
                drawListener.onSurfaceReady(surface);
            }
        }

        private void drainPending() {
            // Pushes once per outstanding request without changing the count; only the draw
            // callback lowers it. For example, three requests made while no renderer was set lead
            // to three pushes once one is set.
            for (int i = 0; i < pendingDraws.get(); i++) {
                pushSurface();
            }
        }

        @Override
        public void onDraw() {
            pendingDraws.incrementAndGet();
            pushSurface();
        }

        @VisibleForTesting
        public void resetPending() {
            pendingDraws.set(0);
        }

        public void setRenderer(@Nullable SurfaceListener.DrawListener renderer) {
            LOG.trace("renderer:{}", renderer);

            this.renderer = renderer;
            if (renderer != null && surface != null) {
                // Hands the renderer the surface along with the callback that counts completed
                // draws.
                renderer.drawWithCallback(surface, drawListener);
            }
            drainPending();
        }

        public void setSurface(@Nullable Surface surface) {
            LOG.trace("surface:{}", surface);

            this.surface = surface;
            // Same pairing as in setRenderer, so either setter can be called first.
            if (renderer != null && surface != null) {
                renderer.drawWithCallback(surface, drawListener);
            }
            drainPending();
        }
    }
}
