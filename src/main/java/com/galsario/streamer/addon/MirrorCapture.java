/*
 * Mirrors the screen through a KnoxProvider capture session for a renderer listener. setListener
 * creates the session through the surface callback and gives the listener that callback with the
 * session size; the listener's surfaces are then attached to or detached from the provider. A
 * display watcher started in the constructor reports resizes. On start, and whenever the display
 * rotation changes, the listener gets onReady and, while a session exists, a new onFrame. Its
 * rotation is the display rotation relative to the session rotation. The lock serializes those two
 * rotation updates.
 */
package com.galsario.streamer.addon;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.galsario.media.video.DisplayWatcher;
import com.galsario.media.video.SurfaceListener;
import com.galsario.streamer.addon.knox.KnoxProvider;
import com.galsario.streamer.addon.knox.bean.CaptureSession;
import com.galsario.streamer.device.RotationUtils;
import com.galsario.streamer.device.VideoRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MirrorCapture extends VideoRenderer {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final Object lock = new Object();
    private final Point realSize = new Point();
    private final SurfaceListener surfaceCallback;
    private final DisplayWatcher videoSource;
    private final WindowManager windowManager;

    private final KnoxProvider knoxProvider;
    /**
     * Null until the callback's start creates it, and set back to null by stop; frames are sent
     * only while it is non-null.
     */
    private CaptureSession captureSession;

    /**
     * A Surface.ROTATION_* value (0 to 3) of the default display.
     */
    private int rotation = Surface.ROTATION_0;

    private int computeRotation() {
        // Without a session, the raw display rotation is reported.
        if (captureSession != null) {
            int sessionRotation = captureSession.rotation;

            return normalizeRotation(rotation, RotationUtils.degreeToRotation(sessionRotation));
        } else {
            return rotation;
        }
    }

    // Difference of two rotations, wrapped into 0..3
    private static int normalizeRotation(int rotation1, int rotation2) {
        int rotation = rotation1 - rotation2;
        // Java's % keeps the sign of a negative operand, so the loop first lifts the value to
        // non-negative. For example, 1 - 3 = -2 becomes 2.
        while (rotation < 0) {
            rotation += 4;
        }
        return rotation % 4;
    }

    public MirrorCapture(Context context, Handler looper, @NonNull KnoxProvider injector) {
        logger.trace("this:{}", hashCode());
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        videoSource = new DisplayWatcher(context);
        videoSource.setWeakListener(displayListener);
        // Resize callbacks run on the handler given to the constructor.
        videoSource.startWatching(looper);
        rotation = RotationUtils.normalizeSurfaceRotation(windowManager.getDefaultDisplay().getRotation());
        // The full panel size; resize events are matched against it, and start overwrites it.
        windowManager.getDefaultDisplay().getRealSize(realSize);

        knoxProvider = injector;

        surfaceCallback = new SurfaceListener() {
            @Override
            public void surfaceRemoved(@NonNull Surface surface) {
                logger.trace("surface:{}", surface);

                // A failed attach is only logged; the surface stays unattached and no retry
                // follows.
                try {
                    knoxProvider.detachSurface(surface);
                } catch (RemoteException e) {
                    logger.warn("Failed to detach surface - {}", e.getMessage());
                }
            }

            @Override
            public void surfaceAdded(@NonNull Surface surface) {
                logger.trace("surface:{}", surface);

                try {
                    knoxProvider.attachSurface(surface);
                } catch (RemoteException e) {
                    logger.warn("Failed to attach surface - {}", e.getMessage());
                }
            }

            @Override
            public void start() {
                logger.trace("");
                try {
                    // The guard makes repeated starts reuse the existing session.
                    if (captureSession == null) {
                        captureSession = knoxProvider.createCaptureSession(0, 0);
                    }
                } catch (RemoteException e) {
                    logger.warn("Failed to start capture - {}", e.getMessage());
                }
            }

            @Override
            public void stop() {
                logger.trace("");
                try {
                    if (captureSession != null) {
                        // The session is cleared before the provider call, so the renderer sees no
                        // session even if that call throws.
                        captureSession = null;
                        knoxProvider.start();
                    }
                } catch (RemoteException e) {
                    logger.warn("Failed to stop capture - {}", e.getMessage());
                }
            }
        };
    }

    @Override
    protected void finalize() throws Throwable {
        logger.trace("this:{}", hashCode());
        // Only a live session needs tearing down; the watcher is always stopped.
        if (captureSession != null) clearListener(listener);
        videoSource.setWeakListener(null);
        videoSource.stopWatching();
    }

    private final DisplayWatcher.SizeListener displayListener = new DisplayWatcher.SizeListener() {
        @Override
        public void onDisplayResized(int displayId, int w, int h, int rotation) {
            logger.debug("width:{} height:{} rotation:{}", w, h, rotation);
            // Only reports that exactly match the stored size count. With realSize 1080x2400, a
            // 2400x1080 report returns here. After start, the stored size is the requested one.
            if (!realSize.equals(w, h)) return;

            // Shares the lock with start, so a resize and a start cannot interleave their
            // rotation updates.
            synchronized (lock) {
                int r = RotationUtils.normalizeSurfaceRotation(rotation);

                // An unchanged rotation notifies nobody.
                if (MirrorCapture.this.rotation != r) {
                    MirrorCapture.this.rotation = r;
                    if (listener != null) {
                        listener.onReady();

                        if (captureSession != null) {
                            listener.onFrame(surfaceCallback, captureSession.width, captureSession.height, computeRotation(), null);
                        }
                    }
                }
            }
        }
    };

    @Override
    public boolean isSupported() {
        try {
            return knoxProvider.isReady();
        } catch (RemoteException e) {
            logger.error("Failed to get injection mode\n", e);
            // A remote failure falls back to the base class answer instead of propagating.
            return super.isSupported();
        }
    }

    @Override
    public void start(@NonNull RendererListener client, int w, int h, int r) {
        super.start(client, w, h, r);

        logger.trace("client:{} width:{} height:{} rotation:{}", client, w, h, r);

        // From here on, resize reports are matched against the requested size, not the panel size.
        realSize.set(w, h);

        int displayRotation;
        // The assignment sits inside a log argument, which Java evaluates whether or not debug
        // logging is on.
        logger.debug("display rotation:{}", displayRotation = RotationUtils.normalizeSurfaceRotation(windowManager.getDefaultDisplay().getRotation()));
        synchronized (lock) {
            rotation = displayRotation;

            if (listener != null) {
                listener.onReady();

                if (captureSession != null) {
                    listener.onFrame(surfaceCallback, captureSession.width, captureSession.height, computeRotation(), null);
                }
            }
        }
    }

    @Override
    public void setListener(@NonNull RendererListener client) {
        super.setListener(client);

        logger.trace("this:{} client:{}", hashCode(), client);

        // With a session already present, the listener is replaced without a new onFrame.
        if (captureSession != null) return;
        if (surfaceCallback != null) surfaceCallback.start();
        // Checked again because the callback's start only logs a RemoteException and can leave the
        // session null.
        if (captureSession != null) {
            logger.debug("CaptureSession width:{} height:{} rotation:{}", captureSession.width, captureSession.height, captureSession.rotation);

            if (listener != null) {
                listener.onFrame(surfaceCallback, captureSession.width, captureSession.height, computeRotation(), null);
            }
        }
    }

    @Override
    public void clearListener(@NonNull RendererListener client) {
        super.clearListener(client);

        logger.trace("this:{} client:{}", hashCode(), client);

        // Without a session there is nothing to stop, and the listener gets no onReady.
        if (captureSession == null) return;
        if (surfaceCallback != null) surfaceCallback.stop();
        if (listener != null) listener.onReady();
    }
}
