/*
 * Holds the shared sizes and scheduling for video renderers. Subclasses report the surface and its
 * size, callers give the view size and rotation, and an attached ZoomController pushes zoom and
 * pan through an Observer. Each change goes through scheduleLayout, which either lets the
 * LayoutFilter drop it or runs layoutVideo on the handler's thread. Size changes also reach the
 * controller and listener, and surface changes reach the SurfaceCallback.
 */
package com.galsario.media.video;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.UiThread;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zoom.ZoomController;
import zoom.ZoomState;

public abstract class VideoRenderer {
    private final Logger logger = LoggerFactory.getLogger("ST-Media");

    private StatusChangeListener statusListener;

    private SurfaceCallback surfaceCallback;
    private ZoomController zoomControl;
    /**
     * Bound to the Looper of the constructing thread; layout passes run on that thread.
     */
    private final Handler handler;

    /**
     * Kept so that a callback set later still receives it; null after release.
     */
    private Surface surface;

    private int videoWidth;
    private int videoHeight;
    /**
     * The view size, with width and height swapped when the rotation is 90 or 270.
     */
    private int rotatedWidth;
    private int rotatedHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Stored as passed, not normalized.
     */
    private int rotation;
    private LayoutFilter layoutFilter;

    /**
     * Copied from the ZoomState on each update; 0 until the first update arrives.
     */
    private float zoom;
    private int offsetX;
    private int offsetY;

    protected final int getOffsetX() {
        return offsetX;
    }
    protected final int getOffsetY() {
        return offsetY;
    }
    protected final float getZoom() { return zoom;}

    private void scheduleLayout() {
        // A filter that returns true drops this pass entirely. It sees the rotated view size, not
        // the raw one.
        if ((layoutFilter != null) &&
            layoutFilter.shouldSkipLayout(
                    videoWidth,
                    videoHeight,
                    rotatedWidth,
                    rotatedHeight,
                    rotation,
                    getZoom(),
                    getOffsetX(),
                    getOffsetY()
            )) {
            logger.trace("");
        } else {
            // The runnable reads the fields when it runs, so a posted pass uses the latest values.
            // It passes the stored video size first and the view size second.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    layoutVideo(videoWidth, videoHeight, viewWidth, viewHeight, rotation);
                }
            };

            // Runs inline when already on the handler's thread, otherwise posts to it.
            if (handler.getLooper() == Looper.myLooper()) {
                r.run();
            } else {
                handler.post(r);
            }
        }
    }

    private final Observer statusObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            ZoomState state = (ZoomState) o;

            offsetX = state.getPanX();
            offsetY = state.getPanY();
            zoom = state.getCurrentRatio();

            scheduleLayout();
        }
    };

    @UiThread
    protected abstract void layoutVideo(int viewWidth, int viewHeight, int videoWidth, int videoHeight, int rotation);

    protected VideoRenderer() {
        logger.trace("");
        // The no-argument Handler takes the current thread's Looper, so construction must happen
        // on a thread that has one.
        handler = new Handler();
    }

    public void setViewSize(int width, int height, int rotation) {
        // Compares the raw rotation, so -90 following 270 counts as a change even though both
        // normalize to the same angle.
        if ((viewWidth != width || viewHeight != height) || this.rotation != rotation) {
            logger.trace("width:{} height:{} rotation:{}, mZoomControl:{}",
                    width, height, rotation, zoomControl);
            viewWidth = width;
            viewHeight = height;
            this.rotation = rotation;

            // Captured before being overwritten, so the listener gets both the old and the new
            // rotated sizes.
            final int oldRawWidth = rotatedWidth;
            final int oldRawHeight = rotatedHeight;

            // Normalize
            while (rotation < 0) {
                rotation += 360;
            }
            rotation %= 360;

            // E.g. setViewSize(1920, 1080, -90) normalizes to 270 and gives a rotated size of 1080
            // x 1920.
            if (rotation == 90 || rotation == 270) {
                rotatedWidth = height;
                rotatedHeight = width;
            } else {
                rotatedWidth = width;
                rotatedHeight = height;
            }

            // Without a ZoomController the listener is not notified, but layout is still
            // scheduled.
            if (zoomControl != null) {
                zoomControl.setVideoSize(rotatedWidth, rotatedHeight);
                zoomControl.setSurfaceSize(videoWidth, videoHeight);
                if (statusListener != null) {
                    statusListener.onViewSizeChanged(
                            oldRawWidth,
                            oldRawHeight,
                            rotatedWidth,
                            rotatedHeight,
                            videoWidth,
                            videoHeight
                    );
                } else {
                    logger.warn("OnSessionViewStatusChangeListener null Exception");
                }
            }
            scheduleLayout();
        }
    }

    public final void setVideoSize(int width, int height) {
        logger.trace("width:{} height:{}", width, height);
        if (videoWidth != width || videoHeight != height) {
            int oldVideoWidth = videoWidth;
            int oldVideoHeight = videoHeight;
            videoWidth = width;
            videoHeight = height;

            if (zoomControl != null) {
                // Zoom and pan are read before the new sizes reach the controller, so the listener
                // gets the values in force before the resize.
                ZoomState state = zoomControl.getState();
                float zoom = state.getCurrentRatio();
                int x = state.getPanX();
                int y = state.getPanY();

                zoomControl.setSurfaceSize(videoWidth, videoHeight);
                zoomControl.setVideoSize(rotatedWidth, rotatedHeight);
                if (statusListener != null) {
                    statusListener.onVideoSizeChanged(
                            oldVideoWidth,
                            oldVideoHeight,
                            videoWidth,
                            videoHeight,
                            zoom,
                            x,
                            y,
                            rotatedWidth,
                            rotatedHeight
                    );
                } else {
                    logger.warn("OnSessionViewStatusChangeListener null Exception");
                }
            }
            scheduleLayout();
        }
    }

    protected final void onSurfaceAvailable(Surface surface) {
        this.surface = surface;
        if (surfaceCallback != null) {
            surfaceCallback.onSurfaceReady(surface);
        }
    }

    protected final void onSurfaceReleased(Surface old) {
        surface = null;
        if (surfaceCallback != null) {
            surfaceCallback.onSurfaceReleased(old);
        }
    }

    /**
     * A surface that is already available is handed to the new callback at once; returns this for
     * chaining.
     */
    public final VideoRenderer setSurfaceCallback(SurfaceCallback callback) {
        surfaceCallback = callback;
        if (surfaceCallback != null && surface != null) {
            surfaceCallback.onSurfaceReady(surface);
        }
        return this;
    }

    public final void setLayoutFilter(LayoutFilter filter) {
        layoutFilter = filter;
    }

    public void setStatusChangeListener(StatusChangeListener listener) {
        statusListener = listener;
    }

    /**
     * The controller must be non-null; after this, each zoom or pan update schedules a layout.
     */
    public final VideoRenderer attachZoomControl(ZoomController controller) {
        zoomControl = controller;
        zoomControl.addListener(statusObserver);
        return this;
    }

    public interface StatusChangeListener {
        void onViewSizeChanged(int oldWidth, int oldHeight, int width, int height, int videoWidth, int videoHeight);
        void onVideoSizeChanged(int oldWidth, int oldHeight, int width, int height, float zoom, int offsetX, int offsetY, int rawWidth, int rawHeight);
    }

    public interface LayoutFilter {
        /**
         * The offsets arrive widened to float, and width and height are the rotated view size.
         */
        boolean shouldSkipLayout(int videoWidth, int videoHeight, int width, int height, int rotation, float zoom, float offsetX, float offsetY);
    }

    public interface SurfaceCallback {
        void onSurfaceReady(Surface surface);
        void onSurfaceReleased(Surface surface);
    }
}
