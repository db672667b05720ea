/*
 * Mirrors the device screen through a MediaProjection into a virtual display whose frames are
 * drawn into a surface given through SurfaceReceiver. The projection must be set before start,
 * which creates the display at the current size and fixed density with any surface already given.
 * setSurface and resize take effect at once when a display exists, and are otherwise stored for
 * the next start. Size changes go to a DisplayListener on the supplied handler, or inline when
 * none is given. stop ends the projection, then detaches and releases the display.
 */
package com.galsario.media.video;

import android.annotation.TargetApi;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import androidx.annotation.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapture implements SurfaceReceiver {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    public interface DisplayListener {
        void onDisplaySizeChanged(int w, int h, int rotation);
    }

    /**
     * Passed to the projection and display callbacks and used for listener notifications; when
     * null, notifications run inline on the caller.
     */
    private final Handler handler;

    private DisplayListener displayListener;

    private final int dpi = 240;

    /**
     * Initial size is 1280x720, used by start unless resize changed it first.
     */
    private int width = 1280;

    private int height = 720;

    private MediaProjection projection;

    private VirtualDisplay virtualDisplay;

    private Surface surface;

    private final VirtualDisplay.Callback displayCallback =
            new VirtualDisplay.Callback() {
                @Override
                public void onPaused() {
                    LOG.trace("");
                }

                @Override
                public void onResumed() {
                    LOG.trace("");
                }

                @Override
                public void onStopped() {
                    LOG.trace("");
                }
            };

    private final MediaProjection.Callback projectionCallback =
            new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    LOG.debug("Projection stop");
                }
            };

    public ScreenCapture() {
        this(null);
    }
    public ScreenCapture(Handler handler) {
        LOG.trace("");
        this.handler = handler;
    }

    /**
     * Reads width, height and rotation when the runnable executes, so a posted notification
     * reports the display as it is then, not at the call.
     */
    private void notifyDisplaySize(final VirtualDisplay virtualDisplay) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (displayListener != null) {
                    Display display = virtualDisplay.getDisplay();
                    displayListener.onDisplaySizeChanged(display.getWidth(), display.getHeight(), display.getRotation());
                }
            }
        };
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public synchronized void resize(int width, int height) {
        LOG.trace("width:{} height:{}", width, height);

        // An unchanged size does nothing, so no resize or notification is issued.
        if (this.width == width && this.height == height) {
            return;
        }
        // The size is stored even without a display, so the next start creates the display at that
        // size.
        this.width = width;
        this.height = height;
        if (virtualDisplay != null) {
            LOG.debug("Resize the display to {}x{}", this.width, this.height);
            virtualDisplay.resize(width, height, dpi);
            notifyDisplaySize(virtualDisplay);
        }
    }

    public ScreenCapture setDisplayListener(DisplayListener listener) {
        LOG.trace("cb:{}", listener);

        displayListener = listener;
        return this;
    }

    public ScreenCapture setProjection(@NonNull MediaProjection projection) {
        LOG.trace("projection:{}", projection);

        this.projection = projection;
        return this;
    }

    /**
     * Returns true only when the virtual display was created; a missing projection or a
     * SecurityException gives false.
     */
    public synchronized boolean start() {
        LOG.trace("");
        boolean started = false;
        if (projection != null) {
            if (virtualDisplay != null) {
                LOG.warn("duplicated display, force override");
            }
            // The callback is registered on every start, using the same handler as the display.
            projection.registerCallback(projectionCallback, this.handler);
            try {
                virtualDisplay = projection.createVirtualDisplay(
                        "Galsario", width, height, dpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        surface, displayCallback, this.handler);
                LOG.debug("create virtual display:{}", virtualDisplay);
                started = true;
            } catch (SecurityException ex) {
                LOG.warn("failed to create virtual display - {}", ex.getMessage());
            }
            if (virtualDisplay != null) {
                notifyDisplaySize(virtualDisplay);
            }
        } else {
            LOG.warn("no projection");
        }
        return started;
    }

    public synchronized void stop() {
        LOG.trace("");
        // stop the media projection first
        try {
            // The projection is stopped and cleared first, so a later start needs setProjection
            // again. Failures here are only logged, and display release still goes ahead.
            if (projection != null) {
                projection.unregisterCallback(projectionCallback);
                projection.stop();
                projection = null;
            }
        } catch (Exception ex) {
            LOG.warn("Failed to stop MediaProjection - {}", ex.getMessage());
        }

        if (virtualDisplay != null) {
            LOG.trace("release virtual display:{}", virtualDisplay);
            // detach the surface before releasing the virtual display
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    @Override
    public synchronized void setSurface(Surface surface) {
        LOG.trace("surface:{}", surface);

        this.surface = surface;
        if (virtualDisplay != null) {
            virtualDisplay.setSurface(surface);
            LOG.trace("attach virtual display:{}", virtualDisplay);
        }
    }
}
