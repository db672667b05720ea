/*
 * Draws decoded video frames onto a Surface with a Canvas, from a dedicated thread.
 * onFormatChanged records the frame size and rotation, onOutputBuffer copies each output buffer
 * into an RGB_565 bitmap of that size and requests a draw, and shouldSkipLayout feeds the layout's
 * scale and offsets in as a draw transform. The thread started by onSurfaceReady waits on the
 * renderer's monitor, then locks the canvas, clears it to black and draws the bitmap through a
 * scale, rotate and translate matrix; onSurfaceReleased stops and joins it. The bitmap, transform
 * and pending flag are all guarded by the CanvasRenderer monitor.
 */
package com.galsario.media.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanvasRenderer extends DecoderEventAdapter implements VideoRenderer.LayoutFilter {
    private final Logger logger = LoggerFactory.getLogger("ST-Media");
    /**
     * One instance serves both as the draw thread's body and as the holder of the current
     * transform, which is why other methods cast it back to DrawTask.
     */
    private final Runnable drawTask = new DrawTask();
    private int videoWidth;
    private int videoHeight;
    private int rotation;

    private Bitmap bitmap;
    private Thread drawThread;
    private Surface surface;

    /**
     * Every field here is read and written only while holding the outer CanvasRenderer monitor,
     * the same lock the frame copy and bitmap allocation use.
     */
    private class DrawTask implements Runnable {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private float offsetX = 0;
        private float offsetY = 0;
        private float scale = 1;
        private boolean drawPending = false;

        /**
         * The monitor is reentrant, so callers that already hold it, such as onOutputBuffer and
         * updateTransform, can call this directly; notifyAll wakes the draw thread out of wait().
         */
        void requestDraw() {
            synchronized (CanvasRenderer.this) {
                drawPending = true;
                CanvasRenderer.this.notifyAll();
            }
        }

        /**
         * A redraw is requested only when a value differs, so repeated layout passes with an
         * unchanged transform cause no extra drawing.
         */
        void updateTransform(float scale, float offsetX, float offsetY) {
            synchronized (CanvasRenderer.this) {
                if (this.scale != scale || offsetX != this.offsetX || offsetY != this.offsetY) {
                    this.scale = scale;
                    this.offsetX = offsetX;
                    this.offsetY = offsetY;
                    requestDraw();
                }
            }
        }

        /**
         * Any exception while locking is logged and turned into a null return, which run treats as
         * a failed lock.
         */
        @TargetApi(Build.VERSION_CODES.M)
        private Canvas lockCanvas() {
            Canvas c = null;
            try {
                if (hardwareAccelerated) {
                    c = surface.lockHardwareCanvas();
                } else {
                    c = surface.lockCanvas(null);
                }
            } catch (IllegalStateException e) {
                logger.error("lockCanvas exception:\n", e);
            } catch (IllegalArgumentException e) {
                logger.error("lockCanvas exception:\n", e);
            } catch (Surface.OutOfResourcesException e) {
                logger.error("lockCanvas exception:\n", e);
            } catch (Exception e) {
                logger.error("lockCanvas exception:\n", e);
            }
            return c;
        }

        /**
         * The loop holds the monitor while drawing, so a frame copy in onOutputBuffer waits until
         * the current draw is posted. wait() releases the monitor and throws once
         * onSurfaceReleased interrupts this thread, which ends the loop.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void run() {
            Canvas c;
            try {
                while (!Thread.interrupted()) {
                    synchronized (CanvasRenderer.this) {
                        // If the lock fails, drawPending stays set, so the next pass tries again
                        // without waiting.
                        if (bitmap != null && drawPending) {
                            if ((c = lockCanvas()) != null) {
                                c.drawColor(Color.BLACK);
                                try {
                                    int rot = rotation;
                                    // Brings negative angles into range, e.g. -90 becomes 270, so
                                    // the cases below match.
                                    while (rot < 0) {
                                        rot += 360;
                                    }
                                    rot = rot % 360;

                                    Matrix mtx = new Matrix();
                                    mtx.setScale(scale, scale, 0, 0);
                                    // Rotating by 90 about the origin maps (x, y) to (-y, x), so
                                    // the scaled frame lands at negative x; shifting right by
                                    // videoHeight * scale moves it back to start at x = 0. The 270
                                    // case mirrors this on the y axis, and 180 turns about the
                                    // centre of the scaled frame so it stays in place. Any other
                                    // angle only scales and offsets.
                                    if (rot == 90) {
                                        mtx.postRotate(rot, 0, 0);
                                        mtx.postTranslate(videoHeight * scale, 0);
                                    } else if (rot == 180) {
                                        mtx.postRotate(rot, videoWidth * scale / 2, videoHeight * scale / 2);
                                    } else if (rot == 270) {
                                        mtx.postRotate(rot, 0, 0);
                                        mtx.postTranslate(0, videoWidth * scale);
                                    }
                                    mtx.postTranslate(offsetX, offsetY);

                                    c.drawBitmap(bitmap, mtx, paint);
                                } catch (Exception e) {
                                    logger.error("drawBitmap exception:\n", e);
                                }
                                // The flag is cleared before posting, so a draw requested during a
                                // draw still needs a new requestDraw, and a failed draw is not
                                // retried.
                                drawPending = false;
                                try {
                                    surface.unlockCanvasAndPost(c);
                                } catch (Exception e) {
                                    logger.error("unlockCanvasAndPost exception:\n", e);
                                }
                            } else {
                                logger.error("Failed to lock canvas");
                            }
                            continue;
                        }
                        CanvasRenderer.this.wait();
                    }
                }
            } catch (InterruptedException e) {
                logger.warn("DrawTask exception:\n", e);
                Thread.currentThread().interrupt();
            }
        }

    }

    /**
     * Fixed once in the constructor; lockCanvas uses it to choose a hardware or software canvas
     * for the whole life of the renderer.
     */
    private final boolean hardwareAccelerated;

    private static class SdkVersion {
        // Hardware canvas is not used on API 29
        public static boolean isHardwareCanvasSupported() {
            // Otherwise only API 23 and later report support.
            if (Build.VERSION.SDK_INT == 29) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return true;
            }
            return false;
        }
    }

    public CanvasRenderer(@NonNull VideoRenderer renderer) {
        super(renderer);
        logger.trace("");
        // Registering as the layout filter makes the renderer call shouldSkipLayout, which
        // supplies the transform used when drawing.
        renderer.setLayoutFilter(this);
        hardwareAccelerated = SdkVersion.isHardwareCanvasSupported();
    }

    @Nullable
    private synchronized Bitmap allocateBitmap(int w, int h) {
        if (bitmap != null && (bitmap.getWidth() != w || bitmap.getHeight() != h)) {
            logger.info("Buffer not large enough for Bitmap pixels, need reallocate Bitmap");
            bitmap.recycle();
            bitmap = null;
        }
        if (bitmap == null) {
            if (w > 0 & h > 0) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                logger.info("allocate Bitmap size:{} x {}, video size:{} x {}", w, h, videoWidth, videoHeight);
            } else {
                logger.warn("allocate Bitmap size:{} x {}, width and height must be > 0", w, h);
            }
        }
        return bitmap;
    }

    /**
     * Always returns true, after passing the scale and offsets on to the draw task.
     */
    @Override
    public boolean shouldSkipLayout(int l, int t, int r, int b, int size, float scale, float offsetX, float offsetY) {
        ((DrawTask) drawTask).updateTransform(scale, offsetX, offsetY);
        return true;
    }

    @Override
    public void onOutputBuffer(Decoder decoder, Decoder.VideoBufferInfo bufferInfo, ByteBuffer buffer) {
        super.onOutputBuffer(decoder, bufferInfo, buffer);
        // The copy runs under the monitor, so the draw thread never draws a half-filled bitmap. A
        // draw is requested even when allocation or the copy fails, so the current bitmap is drawn
        // again.
        synchronized (this) {
            try {
                bitmap = allocateBitmap(videoWidth, videoHeight);
                if (bitmap != null) {
                    bitmap.copyPixelsFromBuffer(buffer);
                } else {
                    logger.warn("CanvasRender allocateBitmap failed, video size:{}x{}", videoWidth, videoHeight);
                }
            } catch (IllegalArgumentException e) {
                logger.info("video size:{}x{}", videoWidth, videoHeight);
                logger.error("CanvasRender allocateBitmap IllegalArgumentException:\n", e);
            } catch (IllegalStateException e) {
                logger.info("video size:{}x{}, bitmap:{}x{}", videoWidth, videoHeight, bitmap == null ? null : bitmap.getWidth(), bitmap == null ? null : bitmap.getHeight());
                logger.error("CanvasRender copyPixelsFromBuffer IllegalStateException:\n", e);
            } catch (Exception e) {
                logger.error("CanvasRender onBuffer Exception:\n", e);
            }

            ((DrawTask) drawTask).requestDraw();
        }
    }

    @Override
    public void onSurfaceReady(Surface surface) {
        super.onSurfaceReady(surface);
        logger.trace("");
        this.surface = surface;
        // The thread is started only once per surface lifetime; a second ready call before a
        // release just replaces the surface.
        if (drawThread == null) {
            drawThread = new Thread(drawTask);
            drawThread.setName("CanvasRender");
            drawThread.start();
        }
    }

    @Override
    public void onFormatChanged(Decoder decoder, Decoder.VideoFormat format) {
        super.onFormatChanged(decoder, format);
        // Rotation is recorded only together with a size change, so a new rotation with the same
        // width and height is not picked up.
        if (videoWidth != format.width || videoHeight != format.height) {
            logger.info("Video size changed, from {} x {} to {} x {}, rotate:{}", videoWidth, videoHeight, format.width, format.height, format.rotate);
            videoWidth = format.width;
            videoHeight = format.height;
            rotation = format.rotate;
        }
    }

    @Override
    public void onSurfaceReleased(Surface surface) {
        super.onSurfaceReleased(surface);
        logger.trace("");
        try {
            // Joining waits for the draw loop to exit, so the surface is cleared only after the
            // thread can no longer lock it; the null reset lets the next onSurfaceReady start a
            // new thread.
            if (drawThread != null) {
                drawThread.interrupt();
                drawThread.join();
                drawThread = null;
            }
        } catch (InterruptedException e) {
            logger.warn("Failed to join worker", e);
            Thread.currentThread().interrupt();
        }
        this.surface = null;
    }


}
