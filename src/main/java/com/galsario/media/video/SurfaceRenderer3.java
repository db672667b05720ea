/*
 * Receives frames through an ImageReader and redraws the latest one onto every attached output
 * Surface, each with its own crop, rotation and draw callback. All state changes are posted to a
 * private handler thread, and the reader's image callback also runs there, so surfaceStates,
 * bitmap and the size are only changed on that thread. start creates the reader from the size
 * given by setSize and hands its input surface to the sink. Each new image becomes a Bitmap that
 * the built-in frame callback draws to every attached surface, and stop hands the input surface
 * back, closes the reader and forgets all surfaces. Since posted tasks run in order, setSize
 * followed by start works without waiting.
 */
package com.galsario.media.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component to draw images of an ImageReader to the attached surfaces
 * <br>
 * Call setSize before start, otherwise the ImageReader is not created
 */
@TargetApi(Build.VERSION_CODES.M)
public class SurfaceRenderer3 implements SurfaceListener.DrawListener {
    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    /**
     * The reader holds at most two images at once.
     */
    private static final int MAX_IMAGES = 2;

    private final SurfaceListener sink;

    private final int imageFormat;
    private ImageReader imageReader;
    private Bitmap bitmap;

    private int width;
    private int height;

    /**
     * A copy-on-write list, so callbacks can be added or removed from other threads while the
     * image callback iterates over it.
     */
    private final List<DrawCallback> frameCallbacks = new CopyOnWriteArrayList<>();

    private final Handler handler;

    private boolean hasReader() {
        return imageReader != null;
    }

    /**
     * Per-surface settings; scale holds the rotation in degrees given to drawSurface.
     */
    private static class SurfaceState {
        public Rect crop;
        public int scale;
        public DrawCallback callback;
    }

    private final Map<Surface, SurfaceState> surfaceStates = new HashMap<>();

    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(final ImageReader imageReader) {
            logger.trace("");

            // acquireLatestImage skips older queued images, and the try block closes the image
            // after the callbacks run.
            try (final Image image = imageReader.acquireLatestImage()) {
                if (image != null) {
                    logger.trace("image:{} format:{} width:{} height:{} timestamp:{}", image, image.getFormat(), image.getWidth(), image.getHeight(), image.getTimestamp());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        final HardwareBuffer buffer = image.getHardwareBuffer();
                        logger.trace("format:{} width:{} height:{} usage:0x{}", buffer.getFormat(), buffer.getWidth(), buffer.getHeight(), Long.toHexString(buffer.getUsage()));
                    }
                    // The previous bitmap is recycled before it is replaced; when no hardware
                    // buffer is available, the previous bitmap, if any, is kept and drawn again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && image.getHardwareBuffer() != null) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        bitmap = Bitmap.wrapHardwareBuffer(image.getHardwareBuffer(), null);
                        if (bitmap != null) {
                            logger.trace("bitmap={} size={}x{} config=<{}>", bitmap, bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                        }
                    }

                    for (DrawCallback cb : frameCallbacks) {
                        if (cb != null) {
                            cb.onDraw();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and swallowed, so later images are still handled.
                logger.warn("Failed to process image - {}", e.getMessage());
            }
        }
    };

    /**
     * @param sink SurfaceListener that receives the input surface, it can be null
     */
    public SurfaceRenderer3(SurfaceListener sink) {
        this(sink, ImageFormat.PRIVATE);
    }

    public SurfaceRenderer3(SurfaceListener sink, int imageFormat) {
        logger.trace("");

        this.sink = sink;
        this.imageFormat = imageFormat;

        // The built-in callback redraws every attached surface on each new image; it runs on the
        // handler thread, so onSurfaceReady draws inline.
        frameCallbacks.add(new DrawCallback() {
            @Override
            public void onDraw() {
                for (Surface s : surfaceStates.keySet()) {
                    onSurfaceReady(s);
                }
            }
        });

        // Each instance starts its own thread, which only finalize stops.
        HandlerThread ht = new HandlerThread("render");
        ht.start();
        handler = new Handler(ht.getLooper());
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        logger.trace("");
        // quitSafely still runs messages already queued, so the stop task posted just before is
        // processed.
        if (hasReader()) {
            stop();
        }
        handler.getLooper().quitSafely();
    }

    @Override
    public void surfaceAdded(@NonNull final Surface surface) {
        logger.trace("surface:{}", surface);

        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.trace("onAttachSurface");

                // Adding a surface again keeps its existing crop, rotation and callback.
                if (!surfaceStates.containsKey(surface)) {
                    surfaceStates.put(surface, new SurfaceState());
                }
            }
        });
    }

    @Override
    public void drawWithCallback(@NonNull final Surface surface, @Nullable final DrawCallback callback) {
        logger.trace("surface:{} cb:{}", surface, callback);

        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.trace("onSetOutputCallback");

                // Settings for a surface not yet added are dropped; because tasks run in post
                // order, calling this after surfaceAdded is enough, and the same holds for
                // setViewport and drawSurface.
                final SurfaceState state = surfaceStates.get(surface);
                if (state != null) {
                    state.callback = callback;
                }
            }
        });
    }

    @Override
    public void setViewport(@NonNull final Surface surface, final Rect viewport) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.trace("onSetOutputCrop");

                final SurfaceState state = surfaceStates.get(surface);
                if (state != null) {
                    state.crop = viewport;
                }
            }
        });
    }

    @Override
    public void drawSurface(@NonNull final Surface surface, final int rotationInDegree) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.trace("onSetOutputScale");

                final SurfaceState state = surfaceStates.get(surface);
                if (state != null) {
                    state.scale = rotationInDegree;
                }
            }
        });
    }

    @Override
    public void surfaceRemoved(@NonNull final Surface surface) {
        logger.trace("surface:{}", surface);
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.trace("onDetachSurface");

                surfaceStates.remove(surface);
            }
        });
    }

    @Override
    public void onSurfaceReady(@NonNull final Surface surface) {
        logger.trace("surface:{}", surface);

        final Runnable drawer = new Runnable() {
            @Override
            public void run() {
                logger.trace("onDraw");

                // Nothing is drawn before the first image with a hardware buffer has arrived.
                if (bitmap == null) {
                    logger.warn("no image");
                    return;
                }

                final Canvas canvas = surface.lockHardwareCanvas();
                if (canvas != null) {
                    final SurfaceState state = surfaceStates.get(surface);

                    final Matrix matrix = new Matrix();

                    int bmpWidth = bitmap.getWidth();
                    int bmpHeight = bitmap.getHeight();

                    // Cropping shifts the crop's top-left corner to the origin and makes the crop
                    // size the content size, so only the crop region is scaled onto the canvas.
                    if (state != null && state.crop != null) {
                        bmpWidth = state.crop.width();
                        bmpHeight = state.crop.height();
                        matrix.postTranslate(-state.crop.left, -state.crop.top);
                    }

                    if (state != null && state.scale != 0) {
                        // postRotate turns the content about the origin, pushing it into negative
                        // coordinates, and the translation moves it back. Example: 1920x1080
                        // content rotated 90 degrees spans x from -1080 to 0, so shifting x by the
                        // height 1080 puts it at 0 to 1080. Only the remainders 90, 180 and 270
                        // add a translation.
                        final int scale1 = state.scale % 360; // range : [0, 359], [0, 90, 180, 270]
                        matrix.postRotate(state.scale);

                        int translateX = 0;
                        int translateY = 0;
                        switch (scale1) {
                            case 90:
                                translateX = bmpHeight;
                                break;
                            case 180:
                                translateX = bmpWidth;
                                translateY = bmpHeight;
                                break;
                            case 270:
                                translateY = bmpWidth;
                                break;
                        }

                        matrix.postTranslate(translateX, translateY);
                        // For quarter turns, width and height swap through their sum: with 1920
                        // and 1080 the sum 3000 gives width 1080 and height 1920.
                        if (state.scale % 180 != 0) {
                            final int temp = bmpWidth + bmpHeight;
                            bmpWidth = temp - bmpWidth;
                            bmpHeight = temp - bmpHeight;
                        }
                    }

                    // The content is stretched to fill the whole canvas on each axis separately,
                    // so the drawn aspect ratio follows the canvas.
                    matrix.postScale(
                            ((float) canvas.getWidth()) / bmpWidth,
                            ((float) canvas.getHeight()) / bmpHeight
                    );
                    canvas.drawBitmap(bitmap, matrix, null);
                    logger.trace("draw bitmap={}", bitmap);
                    surface.unlockCanvasAndPost(canvas);

                    // The per-surface callback runs only after the canvas has been posted.
                    if (state != null) {
                        if (state.callback != null) {
                            state.callback.onDraw();
                        }
                    }
                }
            }
        };

        // When called on the handler thread, as on each new image, the draw runs at once; from any
        // other thread it is posted.
        if (handler.getLooper() != Looper.myLooper()) {
            handler.post(drawer);
        } else {
            drawer.run();
        }
    }

    @Override
    public void removeDrawCallback(@NonNull DrawCallback cb) {
        logger.trace("cb:{}", cb);
        frameCallbacks.remove(cb);
    }

    @Override
    public void addDrawCallback(@NonNull DrawCallback cb) {
        logger.trace("cb:{}", cb);
        frameCallbacks.add(cb);
    }

    @Override
    public void start() {
        logger.trace("");
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.trace("onStart");

                // A second start while running is ignored, so a new size from setSize only applies
                // after stop and start.
                if (hasReader()) {
                    logger.debug("already start");
                    return;
                }

                // Until setSize has given a nonzero size, start creates nothing.
                if (width == 0 || height == 0) {
                    logger.warn("not configure");
                    return;
                }

                imageReader = ImageReader.newInstance(width, height, imageFormat, MAX_IMAGES);
                // Images are delivered on the handler thread, which keeps all drawing on that
                // thread.
                imageReader.setOnImageAvailableListener(imageListener, handler);
                logger.trace("reader:{} format:{} width:{} height:{}", imageReader, imageReader.getImageFormat(), imageReader.getWidth(), imageReader.getHeight());

                final Surface input = imageReader.getSurface();
                logger.trace("create input surface:{}", input);

                if (sink != null) {
                    sink.surfaceAdded(input);
                }
            }
        });
    }

    @Override
    public void stop() {
        logger.trace("");
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.trace("onStop");

                if (!hasReader()) {
                    logger.debug("not started");
                    return;
                }

                logger.trace("onStop");
                // The sink is told to drop the input surface before the reader that owns it is
                // closed.
                if (sink != null) {
                    sink.surfaceRemoved(imageReader.getSurface());
                }
                imageReader.close();
                imageReader = null;

                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }

                // Attached surfaces are forgotten, so after a restart they must be added again.
                surfaceStates.clear();
            }
        });
    }

    /**
     * Specify parameter to create ImageReader
     *
     * @param width  image width
     * @param height image height
     */
    public void setSize(final int width, final int height) {
        logger.trace("width:{} height:{}", width, height);
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.trace("onSetSize");

                if (SurfaceRenderer3.this.width != width || SurfaceRenderer3.this.height != height) {
                    SurfaceRenderer3.this.width = width;
                    SurfaceRenderer3.this.height = height;
                }
            }
        });
    }

    public void clearPending() {
        HandlerSync.waitIdle(handler);
    }
}
