/*
 * Renders the display through an external video source. start records the requested size and
 * reconfigures the source only when the size changes, notifying the current listener. setListener
 * starts the source and gives the listener the surface callback with that size, and clearListener
 * stops the source. Surfaces the listener adds go to the source's setSurface; removed surfaces are
 * only logged. Rotation is always reported as 0.
 */
package com.galsario.streamer.addon;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.RemoteException;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.galsario.media.video.SurfaceListener;
import com.galsario.streamer.addon.zebra.ZebraVideoSource;
import com.galsario.streamer.device.VideoRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZebraDisplayCapture extends VideoRenderer {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    /**
     * Zero until start supplies a size. setListener does nothing while either value is zero.
     */
    private int width;
    private int height;

    private final Context context;
    private final ZebraVideoSource zebraInterface;
    private final SurfaceListener surfaceCallback;

    public ZebraDisplayCapture(Context context, ZebraVideoSource sdk) {
        logger.trace("itf:{}", sdk);
        this.context = context;
        zebraInterface = sdk;

        surfaceCallback = new SurfaceListener() {
            @Override
            public void surfaceRemoved(@NonNull Surface surface) {
                logger.trace("");
            }

            @Override
            public void surfaceAdded(@NonNull Surface surface) {
                logger.trace("");

                try {
                    if (zebraInterface != null) zebraInterface.setSurface(surface);
                } catch (IllegalStateException | RemoteException e) {
                    logger.warn("failed to set display surface - {}", e.getMessage());
                }
            }

            @Override
            public void start() {
                logger.trace("");
                try {
                    zebraInterface.start();
                } catch (RemoteException e) {
                    logger.warn("failed to create display - {}", e.getMessage());
                }
            }

            @Override
            public void stop() {
                logger.trace("");
                try {
                    zebraInterface.stop();
                } catch (RemoteException e) {
                    logger.warn("failed to destroy display - {}", e.getMessage());
                }
            }
        };
    }

    @Override
    public void start(@NonNull RendererListener client, int width, int height, int rotation) {
        logger.trace("client:{} width:{} height:{} rotation:{}", client, width, height, rotation);

        // A repeated start with the same size does nothing. For example, two calls with 1280x720
        // configure the source once.
        if (this.width != width || this.height != height) {
            // The size is stored before configure, so if configure fails, a later start with the
            // same size does not retry.
            this.width = width;
            this.height = height;

            try {
                zebraInterface.configure(width, height);
            } catch (RemoteException e) {
                logger.warn("error setting display projection\n", e);
            }

            if (listener != null) {
                listener.onReady();
                listener.onFrame(surfaceCallback, this.width, this.height, 0, null);
            }
        }
    }

    @Override
    public void setListener(@NonNull RendererListener client) {
        super.setListener(client);

        logger.trace("client:{}", client);

        // Without a size from start there is nothing to configure, so capture is not started.
        if (width == 0 || height == 0) {
            logger.warn("No size");
            return;
        }

        // Capture starts before the frame is offered, so the source is running when surfaces
        // arrive.
        surfaceCallback.start();

        Point realSize = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealSize(realSize);

        float scaleX = (float) width / realSize.x;
        float scaleY = (float) height / realSize.y;
        float scale = Math.min(scaleX, scaleY);

        logger.trace("scaleX={} scaleY={} scale={}", scaleX, scaleY, scale);

        Rect crop = new Rect();
        // For example, with a 1080x2400 panel and a 720x1280 target, scale is min(0.667, 0.533) =
        // 0.533 and realSize.x * scale is 576. That gives left 72 and right 648, with top 0 and
        // bottom 1280. The int cast truncates before the integer halving.
        crop.left = (int) ((float) width - realSize.x * scale) / 2;
        crop.top = (int) ((float) height - realSize.y * scale) / 2;
        crop.right = (int) ((float) width + realSize.x * scale) / 2;
        crop.bottom = (int) ((float) height + realSize.y * scale) / 2;

        logger.trace("crop={}", crop);

        // The frame goes straight to the client passed in, at the stored size.
        client.onFrame(surfaceCallback, width, height, 0, null);
    }

    @Override
    public void clearListener(@NonNull RendererListener client) {
        super.clearListener(client);

        logger.trace("client:{}", client);
        // Stops the source whether or not setListener started it, then tells the departing client
        // it is ready.
        surfaceCallback.stop();
        client.onReady();
    }
}
