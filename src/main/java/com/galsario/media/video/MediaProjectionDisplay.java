/*
 * Mirrors the screen into whichever Surface is currently attached, using a virtual display
 * obtained from a MediaProjection. Surface callbacks, resize, start and stop may arrive in any
 * order. The surface and size are stored, start creates the display once with whatever surface is
 * known (possibly null), and later surface or size changes are pushed to the existing display.
 * stop detaches and releases the display, so a later start makes a new one. The surface methods,
 * start and stop are synchronized on this object; resize is not.
 */
package com.galsario.media.video;

import android.annotation.TargetApi;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;

import androidx.annotation.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaProjectionDisplay implements SurfaceListener {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private final MediaProjection projection;
    private final Handler handler;

    /**
     * Default size used until resize is called.
     */
    private int width = 1280;
    private int height = 720;
    private Surface surface;
    private VirtualDisplay virtualDisplay;

    public MediaProjectionDisplay(MediaProjection projection) {
        this(projection, null);
    }

    public MediaProjectionDisplay(MediaProjection projection, Handler handler) {
        LOG.trace("projection:{} handler:{}", projection, handler);
        this.projection = projection;
        this.handler = handler;
    }

    @Override
    public synchronized void surfaceRemoved(@NonNull Surface surface) {
        LOG.trace("surface:{}", surface);
        // Only the currently attached surface is detached, so a late removal of an older surface
        // leaves a newer one in place.
        if (this.surface == surface) {
            this.surface = null;
            if (virtualDisplay != null) {
                virtualDisplay.setSurface(null);
                LOG.debug("Detach display with surface:{}", surface);
            }
        }
    }

    @Override
    public synchronized void surfaceAdded(@NonNull Surface surface) {
        LOG.trace("surface:{}", surface);
        // The new surface simply replaces the previous one; the existing display is switched to it
        // without being recreated.
        this.surface = surface;
        if (virtualDisplay != null) {
            virtualDisplay.setSurface(surface);
            LOG.debug("Attach display with surface:{}", surface);
        }
    }

    public void resize(int width, int height) {
        LOG.trace("width:{} height:{}", width, height);
        // A call with the same size does nothing. Before start, the size is only stored for
        // createVirtualDisplay.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            if (virtualDisplay != null) {
                virtualDisplay.resize(width, height, DisplayMetrics.DENSITY_HIGH);
                LOG.debug("Resize the display to {}x{}", width, height);
            }
        }
    }

    @Override
    public synchronized void start() {
        LOG.trace("");

        // This check only logs; start goes on to create the display with the zero size.
        if (width == 0 || height == 0) {
            LOG.warn("No valid size");
        }

        if (virtualDisplay == null) {
            try {
                // AUTO_MIRROR makes the display mirror the default screen content. The handler
                // passed here, which may be null, decides where displayCallback runs.
                virtualDisplay = projection.createVirtualDisplay("Examplecast",
                        width, height, DisplayMetrics.DENSITY_HIGH,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        surface,
                        displayCallback, handler);
                LOG.debug("Create virtual display:{}", virtualDisplay);
            } catch (SecurityException e) {
                LOG.warn("failed to create virtual display - {}", e.getMessage());
                // The SecurityException is rethrown unchecked. virtualDisplay stays null, so a
                // later start tries again.
                throw new RuntimeException("failed to create virtual display", e);
            }
        }
    }

    @Override
    public synchronized void stop() {
        LOG.trace("");

        if (virtualDisplay != null) {
            LOG.debug("Release virtual display:{}", virtualDisplay);

            // The surface is detached before the display is released.
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    /**
     * These callbacks only trace-log changes in the display's state.
     */
    private final VirtualDisplay.Callback displayCallback = new VirtualDisplay.Callback() {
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
}
