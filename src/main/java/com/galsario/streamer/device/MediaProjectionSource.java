package com.galsario.streamer.device;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.galsario.media.video.MediaProjectionDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaProjectionSource extends VideoRenderer {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");
    private final Context context;

    public interface ProjectionProvider {
        interface ProjectionCallback {
            void onProjectionCreated(@NonNull MediaProjection projection);
        }

        void requestProjection(@NonNull ProjectionCallback callback);
    }

    private final Handler handler;

    // Reported to the client on stop, 1 when the projection was stopped from outside
    private int stopReason = 0;

    private int width;
    private int height;
    private boolean fixedSize;
    private boolean directProjection;
    private int captureWidth;
    private int captureHeight;
    private MediaProjection projection;
    private MediaProjectionDisplay capture;
    private ProjectionProvider projectionProvider;

    public MediaProjectionSource(Context ctx) {
        this(ctx, null);
    }

    public MediaProjectionSource(Context ctx, Handler handler) {
        logger.trace("this:0x{} ctx:{} handler:{}", Integer.toHexString(hashCode()), ctx, handler);
        this.context = ctx;
        this.handler = handler;
        this.fixedSize = true;
        this.directProjection = false;
    }

    private Rect computeCropBounds() {
        Rect bounds = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            Point real = new Point();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay()
                    .getRealSize(real);
            logger.trace("DefaultDisplay realSize={}", real);

            final float widthRatio = width * 1.0f / real.x;
            final float heightRatio = height * 1.0f / real.y;
            final float scale = Math.min(widthRatio, heightRatio);

            logger.trace("scaleX={} scaleY={} scale={}", widthRatio, heightRatio, scale);

            bounds = new Rect();
            bounds.left = (int) (width - (real.x * scale)) / 2;
            bounds.top = (int) (height - (real.y * scale)) / 2;
            bounds.right = (int) (width + (real.x * scale)) / 2;
            bounds.bottom = (int) (height + (real.y * scale)) / 2;
            logger.trace("bounds={}", bounds);
        }
        return bounds;
    }

    @Override
    public synchronized void start(@NonNull RendererListener client, int width, int height, int rotation) {
        super.start(client, width, height, rotation);
        logger.trace("this:0x{} client:{} width:{} height:{} rotation:{}",
                Integer.toHexString(hashCode()),
                client,
                width,
                height,
                rotation);

        if (this.width != width || this.height != height) {
            // Update capture size
            this.width = width;
            this.height = height;
            logger.debug("Projection request {}x{}", this.width, this.height);

            captureWidth = this.width;
            captureHeight = this.height;

            // Always use the larger size if fixed size is not requested and not need direct projection
            if (!directProjection && !fixedSize) {
                captureWidth = captureHeight = Math.max(captureWidth, captureHeight);
            }

            logger.debug("Projection capture {}x{}", captureWidth, captureHeight);

            if (directProjection) {
                if (projection != null) {
                    RendererListener current = listener;
                    if (current != null) {
                        clearListener(current);
                        setListener(current);
                    }
                }
            } else {
                if (capture != null) {
                    // Resize capture
                    capture.resize(captureWidth, captureHeight);
                    if (listener != null) {
                        listener.onReady();
                        listener.onFrame(capture, captureWidth, captureHeight, 0, computeCropBounds());
                    }
                }
            }
        }
    }

    @Override
    public synchronized void setListener(@NonNull final RendererListener client) {
        super.setListener(client);
        logger.trace("this:0x{} client:{}", Integer.toHexString(hashCode()), client);


        if (projection != null) {
            projection.registerCallback(projectionCallback, handler);

            final int width = captureWidth;
            final int height = captureHeight;
            if (width == 0 || height == 0) {
                logger.warn("No valid capture size {}x{}", width, height);
            } else {
                logger.debug("Projection start {}x{}", width, height);
                capture = new MediaProjectionDisplay(projection, handler);
                capture.resize(captureWidth, captureHeight);
                try {
                    capture.start();
                    if (listener != null) {
                        listener.onFrame(capture, captureWidth, captureHeight, 0, computeCropBounds());
                    }
                } catch (Exception e) {
                    logger.warn("Failed to start capture - {}", e.getMessage());
                }
            }
        } else {
            logger.debug("Projection request create");
            if (projectionProvider != null) {
                projectionProvider.requestProjection(new ProjectionProvider.ProjectionCallback() {
                    @Override
                    public void onProjectionCreated(@NonNull MediaProjection projection) {
                        logger.trace("projection={}", projection);
                        MediaProjectionSource.this.projection = projection;
                        logger.debug("Projection created");
                        if (listener != null) {
                            setListener(listener);
                        }
                    }
                });
            }
        }
    }

    @Override
    public synchronized void clearListener(@NonNull RendererListener client) {
        super.clearListener(client);
        logger.trace("+ this:0x{} client:{}", Integer.toHexString(hashCode()), client);
        logger.debug("Projection request stop");
        if (capture != null) {
            capture.stop();
            capture = null;
            client.onError(stopReason);
            stopReason = 0;
        }

        try {
            if (projection != null) {
                projection.unregisterCallback(projectionCallback);
                projection.stop();
                projection = null;
            }
        } catch (Exception e) {
            logger.warn("Failed to stop MediaProjection - {}", e.getMessage());
        }
        logger.trace("-");

    }

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            logger.debug("Projection onStop");
            if (listener != null) {
                stopReason = 1;
                clearListener(listener);
            }
        }

        /* BEGIN: virtual Display updates */
        @Override
        public void onCapturedContentResize(int width, int height) {
            /* ignore */
            logger.debug("Projection onResize width={} height={}", width, height);
        }

        @Override
        public void onCapturedContentVisibilityChanged(boolean isVisible) {
            /* ignore */
            logger.debug("Projection onVisibilityChanged isVisible={}", isVisible);
        }
        /* END: virtual Display updates */
    };

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        logger.trace("this:0x{}", Integer.toHexString(hashCode()));
    }

    public void setProjectionProvider(ProjectionProvider provider) {
        this.projectionProvider = provider;
    }
}
