/*
 * Fans frames from one input Surface out to any number of output window surfaces, drawing each
 * with OpenGL ES 1.x on a dedicated render thread. Public calls only post work to that thread's
 * Handler, so every EGL and GL call runs on one thread and in posting order. The constructor picks
 * an EGL config, start() creates the context, and surfaceAdded() wraps each output in an EGL
 * window surface. The first output that arrives with a context and a nonzero size creates the
 * external texture, the input SurfaceTexture and the input Surface, which are handed to the sink.
 * Each arriving frame updates the texture and notifies the frame listeners, and onSurfaceReady()
 * draws the latest frame into one output.
 */
package com.galsario.media.video;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLException;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import egl.EglDebug;

/**
 * Requires API 17 because it uses the EGL14 classes; behaviour that depends on API 26 is checked
 * at runtime in the frame listener.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class GlRenderer implements SurfaceListener.DrawListener {
    /**
     * Shared by the nested classes, including the static config providers and WindowSurfaceHolder.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("ST-Media");
    // EGL_RECORDABLE_ANDROID
    private static final int RECORDABLE_ATTRIB = 0x3142;
    /**
     * Receives the input Surface when initGl creates it and is told again before
     * releaseInputSurface frees it; may be null, in which case nobody is notified.
     */
    private final SurfaceListener sink;
    /**
     * Keyed by the caller's output Surface; only read or written from posted runnables, so only
     * the render thread touches it.
     */
    private final Map<Surface, WindowSurfaceHolder> outputHolders = new HashMap<>();
    /**
     * Registered with the render handler in initGl, so callbacks arrive on the render thread,
     * where a context is already current for updateTexImage.
     */
    private final SurfaceTexture.OnFrameAvailableListener frameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {

        @Override
        public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // updateTexImage needs the GL context that owns the texture to be current, and only
            // the render thread makes it current.
            if (handler.getLooper() != Looper.myLooper()) {
                throw new RuntimeException("Should run in GL thread");
            }
            // On API 26 and later a released texture is detected directly; before that, a callback
            // from a texture other than the current one is treated as stale and dropped.
            if (Build.VERSION.SDK_INT >= 26) {
                if (surfaceTexture.isReleased()) {
                    return;
                }
            } else if (surfaceTexture != GlRenderer.this.surfaceTexture) {
                return;
            }
            // Latches the newest frame into textureId and refreshes the transform that
            // onSurfaceReady loads as the texture matrix.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
            // Listeners run on the render thread right after the texture update, so a listener
            // that calls onSurfaceReady draws this frame.
            for (DrawCallback cb : frameListeners) {
                if (cb != null) {
                    cb.onDraw();
                }
            }
        }
    };
    /**
     * Changed by add/removeDrawCallback on the caller's thread but iterated on the render thread.
     */
    private final List<DrawCallback> frameListeners = new ArrayList<>();
    /**
     * These three flags are read only during EGL init and initGl, so they must be set before
     * construction or before the first output is attached.
     */
    public static boolean logEglExtensions = false;
    public static boolean logEglConfigs = false;
    public static boolean logGlesExtensions = false;
    /**
     * EGL_NO_CONTEXT means not started; start() sets it and stop() resets it, and several guards
     * test it.
     */
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    /**
     * Stays null if the constructor's init runnable threw; start() then refuses to create a
     * context.
     */
    private EGLConfig eglConfig;
    /**
     * Holds the single vertex buffer, created in initGl and refilled by applyRotation before every
     * draw.
     */
    private int bufferId;
    /**
     * Names the external OES texture that the SurfaceTexture writes into.
     */
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private Surface inputSurface;
    /**
     * 4x4 column-major matrix from the SurfaceTexture, applied to the quad's UVs so the frame's
     * crop and flip are respected.
     */
    private final float[] transformMatrix = new float[16];
    /**
     * Set by setSize and used only in initGl as the input buffer size; zero blocks initGl.
     */
    private int width;
    private int height;
    /**
     * Bound to the "render" HandlerThread's looper; every GL/EGL call in this class is posted
     * here.
     */
    private final Handler handler;
    /**
     * Public and read once on the render thread during init, so it must be replaced right after
     * construction, before that runnable runs, to take effect.
     */
    public ConfigAttribProvider configAttribs = new RecordableConfigAttribs();

    /**
     * Supplies the attribute list given to eglChooseConfig as key/value pairs ending with
     * EGL_NONE.
     */
    public interface ConfigAttribProvider {
        int[] getAttribs();
    }

    /**
     * Asks for RGBA8888, ES 1.x, window surfaces, and marks the config recordable so an encoder
     * input surface can be rendered to.
     */
    public static class RecordableConfigAttribs implements ConfigAttribProvider {
        @Override
        public int[] getAttribs() {
            LOGGER.trace("");
            // Pairs are key, value: for example EGL_RED_SIZE 8 asks for at least 8 red bits;
            // EGL_NONE ends the list.
            return new int[]{
                    EGL14.EGL_RED_SIZE,     8,
                    EGL14.EGL_GREEN_SIZE,   8,
                    EGL14.EGL_BLUE_SIZE,    8,
                    EGL14.EGL_ALPHA_SIZE,   8,
                    EGL14.EGL_RENDERABLE_TYPE,  EGL14.EGL_OPENGL_ES_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                    RECORDABLE_ATTRIB, 1,
                    EGL14.EGL_NONE
            };
        }
    }

    /**
     * Same request as RecordableConfigAttribs but without the recordable flag, for outputs that
     * are never encoder inputs.
     */
    public static class PlainConfigAttribs implements ConfigAttribProvider {
        @Override
        public int[] getAttribs() {
            LOGGER.trace("");
            return new int[]{
                    EGL14.EGL_RED_SIZE,     8,
                    EGL14.EGL_GREEN_SIZE,   8,
                    EGL14.EGL_BLUE_SIZE,    8,
                    EGL14.EGL_ALPHA_SIZE,   8,
                    EGL14.EGL_RENDERABLE_TYPE,  EGL14.EGL_OPENGL_ES_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                    EGL14.EGL_NONE
            };
        }
    }

    /**
     * Starts the render thread and queues EGL display setup; no context is made until start().
     */
    public GlRenderer(SurfaceListener sink) {
        LOGGER.trace("renderer:{}", sink);
        this.sink = sink;
        // A Looper thread, so SurfaceTexture callbacks and posted runnables share one thread.
        HandlerThread ht = new HandlerThread("render");
        ht.start();
        handler = new Handler(ht.getLooper());
        // Runs on the render thread; an exception here is thrown on that thread, not to the
        // constructor's caller.
        handler.post(new Runnable() {

            @Override
            public void run() {
                LOGGER.trace("onInit");
                // Gets the default display; failure shows up as a GLException from eglInitialize
                // below.
                eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[1];
                int[] minorVersion = new int[1];
                if (!EGL14.eglInitialize(eglDisplay, version, 0, minorVersion, 0)) {
                    int eglError = EGL14.eglGetError();
                    throw new GLException(eglError, "eglInitialize failed 0x" + Integer.toHexString(eglError) + "(" + GLUtils.getEGLErrorString(eglError) + ")");
                }
                LOGGER.debug("EGL Major:<{}> Minor:<{}>", version[0], minorVersion[0]);
                LOGGER.debug("EGL Vendor:<{}>", EGL14.eglQueryString(eglDisplay, EGL14.EGL_VENDOR));
                LOGGER.debug("EGL Version:<{}>", EGL14.eglQueryString(eglDisplay, EGL14.EGL_VERSION));
                LOGGER.debug("EGL ClientAPI:<{}>", EGL14.eglQueryString(eglDisplay, EGL14.EGL_CLIENT_APIS));
                if (logEglExtensions) {
                    String[] ext = EGL14.eglQueryString(eglDisplay, EGL14.EGL_EXTENSIONS).split(" ");
                    LOGGER.debug("EGL Extensions:{}", ext.length);
                    for (int i = 0; i < ext.length; i++) {
                        LOGGER.debug("EGL Extensions[" + i + "]" + ":" + ext[i]);
                    }
                }
                // eglGetConfigs is called twice: first with a null array to get the count, then to
                // fill an array of that size.
                if (logEglConfigs) {
                    int[] v = new int[1];
                    EGL14.eglGetConfigs(eglDisplay, null, 0, 0, v, 0);
                    LOGGER.debug("EGL Configs:{}", v[0]);
                    int count = v[0];
                    EGLConfig[] configs = new EGLConfig[count];
                    EGL14.eglGetConfigs(eglDisplay, configs, 0, count, v, 0);
                    for (int i = 0; i < count; i++) {
                        LOGGER.debug("EGL Config[{}]:{}\n{}", i, Integer.toHexString(configs[i].hashCode()), EglDebug.describeConfig(eglDisplay, configs[i]));
                    }
                }
                // Reads configAttribs at this point, so a provider swapped in after this runnable
                // has run is ignored.
                int attribs[] = configAttribs.getAttribs();
                int configCount[] = new int[1];
                EGLConfig[] configs = new EGLConfig[1];
                // Asks for at most one match; EGL sorts matches, so the first and best is kept.
                if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, configs.length, configCount, 0)) {
                    int error = EGL14.eglGetError();
                    throw new RuntimeException("eglChooseConfig failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")", EglDebug.errorCause(eglDisplay));
                }
                // A successful call can still match nothing; that case is reported separately so
                // it is not taken for an EGL error.
                if (configCount[0] == 0) {
                    throw new RuntimeException("eglChooseConfig no config available", EglDebug.errorCause(eglDisplay));
                }
                // Every later window surface and the context are made from this one config.
                eglConfig = configs[0];
                LOGGER.debug("Choose EGL Config:{}\n{}", Integer.toHexString(eglConfig.hashCode()), EglDebug.describeConfig(eglDisplay, eglConfig));
            }
        });
    }

    /**
     * Sets up the input side with the given output surface current, and runs only when a context
     * exists, the size is nonzero, nothing is built yet, and the surface is valid.
     */
    private void initGl(EGLSurface eglSurface) {
        LOGGER.trace("");
        // Each guard only logs and returns, so surfaceAdded and start can both call this and
        // whichever runs second after all conditions hold does the work.
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            LOGGER.warn("no context");
            return;
        }
        // setSize must have run first; with a 0 size the SurfaceTexture buffer would be empty.
        if (width == 0 || height == 0) {
            LOGGER.warn("no valid size");
            return;
        }
        // Prevents a second input Surface while outputs are added one by one.
        if (surfaceTexture != null || inputSurface != null) {
            LOGGER.warn("already created");
            return;
        }
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            LOGGER.warn("no egl surface");
            return;
        }
        // A current surface is needed for the GL calls below; the same surface is used for draw
        // and read.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            int error = EGL14.eglGetError();
            LOGGER.error("eglMakeCurrent failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")");
            return;
        }
        // Logging only; a failure here is caught so texture setup still goes ahead.
        try {
            LOGGER.debug("GLES Vendor:<{}>", GLES10.glGetString(GLES10.GL_VENDOR));
            LOGGER.debug("GLES Renderer:<{}>", GLES10.glGetString(GLES10.GL_RENDERER));
            LOGGER.debug("GLES Version:<{}>", GLES10.glGetString(GLES10.GL_VERSION));
            if (logGlesExtensions) {
                String[] ext = GLES10.glGetString(GLES10.GL_EXTENSIONS).split(" ");
                LOGGER.debug("GLES Extensions:{}", ext.length);
                for (int i = 0; i < ext.length; i++) {
                    LOGGER.debug("GLES Extensions[" + i + "]" + ":" + ext[i]);
                }
            }

            int ret[] = new int[1];
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, ret, 0);
            LOGGER.debug("GLES MaxTextureSize:<{}>", ret[0]);
            GLES10.glGetIntegerv(GLES10.GL_MAX_VIEWPORT_DIMS, ret, 0);
            LOGGER.debug("GLES MaxViewPortDims:<{}>", ret[0]);
        } catch (Exception e) {
            LOGGER.warn("Failed to read GLES info - {}", e.getMessage());
        }

        // The external OES target is needed because SurfaceTexture writes frames to an external
        // image, not a regular 2D texture.
        int[] textures = new int[1];
        GLES10.glGenTextures(1, textures, 0);
        textureId = textures[0];
        LOGGER.trace("glBindTexture {}", textureId);
        // Nearest filtering and clamp-to-edge below apply only to this external texture.
        GLES10.glActiveTexture(GLES10.GL_TEXTURE0);
        GLES10.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES11.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_NEAREST);
        GLES11.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST);
        GLES11.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);

        // attach input surface
        GLES10.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        // Ties the SurfaceTexture to textureId in the current context, so updateTexImage must
        // later run with this context current.
        surfaceTexture = new SurfaceTexture(textureId);
        // Passing the handler forces callbacks onto the render thread, which onFrameAvailable
        // checks.
        surfaceTexture.setOnFrameAvailableListener(frameAvailableListener, handler);
        // Producers writing into the Surface get buffers of width x height unless they pick
        // another size; a later setSize does not change this.
        surfaceTexture.setDefaultBufferSize(width, height);
        // This Surface is the producer end that the sink writes frames into.
        inputSurface = new Surface(surfaceTexture);
        LOGGER.debug("create input surface:{} width:{} height:{}", inputSurface, width, height);
        // The sink learns of the input only after the texture path is ready, so frames it sends
        // can be latched at once.
        if (sink != null) {
            sink.surfaceAdded(inputSurface);
        }

        // Fixed-function state: both arrays are read from the buffer bound by applyRotation.
        GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

        // The buffer is empty here; applyRotation fills it before each draw.
        int[] buffers = new int[1];
        GLES11.glGenBuffers(1, buffers, 0);
        bufferId = buffers[0];
    }

    /**
     * Tears down the input side built by initGl, in reverse order: the sink is told first, then
     * the Surface, SurfaceTexture, texture and buffer are freed.
     */
    private void releaseInputSurface() {
        LOGGER.trace("");
        if (inputSurface != null) {
            LOGGER.debug("release input surface:{}", inputSurface);
            // The sink hears of the removal before release so it can stop writing into the
            // Surface.
            if (sink != null) {
                sink.surfaceRemoved(inputSurface);
            }
            inputSurface.release();
            inputSurface = null;
        }
        if (surfaceTexture != null) {
            // The listener is cleared before release so no further callback reaches
            // onFrameAvailable for this texture.
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        // GL deletes act on the context current on this thread; a zero id is never deleted.
        if (textureId != 0) {
            GLES10.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        if (bufferId != 0) {
            GLES11.glDeleteBuffers(1, new int[]{bufferId}, 0);
        }
    }

    /**
     * Fills the vertex buffer with a full-screen quad whose UVs are turned in quarter turns, then
     * points the vertex and texcoord arrays into it.
     */
    private void applyRotation(int rotation) {
        float[] vbo;
        if (bufferId == 0) {
            LOGGER.warn("no bufferId");
            return;
        }
        LOGGER.trace("rotation:{}", rotation);
        // Negative angles are raised by full turns: -90 becomes 270, and the switch then sees 270.
        while (rotation < 0) {
            rotation += 360;
        }
        // Only multiples of 90 match: 450 % 360 is 90 and is accepted, while 45 hits the default
        // and throws.
        switch (rotation % 360) {
            case 0:
                // Quad corners in triangle-strip order: bottom-left, top-left, bottom-right,
                // top-right, in clip space -1..1.
                vbo = new float[]{
                        // X, Y, U, V
                        -1.0f, -1.0f, 0, 0,
                        -1.0f, 1.0f, 0, 1,
                        1.0f, -1.0f, 1, 0,
                        1.0f, 1.0f, 1, 1,
                };
                break;
            case 90:
                // Each corner takes its neighbour's UV, so bottom-left samples (0,1) instead of
                // (0,0).
                vbo = new float[]{
                        // X, Y, U, V
                        -1.0f, -1.0f, 0, 1,
                        -1.0f, 1.0f, 1, 1,
                        1.0f, -1.0f, 0, 0,
                        1.0f, 1.0f, 1, 0,
                };
                break;
            case 180:
                // Each corner takes the opposite corner's UV, so bottom-left samples (1,1).
                vbo = new float[]{
                        // X, Y, U, V
                        -1.0f, -1.0f, 1, 1,
                        -1.0f, 1.0f, 1, 0,
                        1.0f, -1.0f, 0, 1,
                        1.0f, 1.0f, 0, 0,
                };
                break;
            case 270:
                // A quarter turn the other way from 90: bottom-left samples (1,0).
                vbo = new float[]{
                        // X, Y, U, V
                        -1.0f, -1.0f, 1, 0,
                        -1.0f, 1.0f, 0, 0,
                        1.0f, -1.0f, 1, 1,
                        1.0f, 1.0f, 0, 1,
                };
                break;
            // Thrown on the render thread inside onSurfaceReady's runnable, not back to whoever
            // set the rotation.
            default:
                throw new IllegalArgumentException("invalid rotation: " + rotation);
        }
        // 16 floats at 4 bytes each give 64 bytes; native order is needed because GL reads the
        // bytes as-is.
        ByteBuffer buffer = ByteBuffer.allocateDirect(vbo.length * 4)
                .order(ByteOrder.nativeOrder());
        buffer.asFloatBuffer().put(vbo);
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
        GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, buffer.capacity(), buffer, GLES11.GL_STATIC_DRAW);
        // Stride of 16 bytes is one X,Y,U,V vertex; positions start at offset 0.
        GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 4 * 4, 0 * 4);
        // UVs start 8 bytes into each vertex, after X and Y.
        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 4 * 4, 2 * 4);
    }

    /**
     * Records the input buffer size on the render thread; it only matters if it runs before initGl
     * builds the input.
     */
    public void setSize(final int width, final int height) {
        LOGGER.trace("width:{} height:{}", width, height);
        handler.post(new Runnable() {

            @Override
            public void run() {
                LOGGER.trace("onSetSize width:{} height:{}", width, height);
                if (GlRenderer.this.width == width && GlRenderer.this.height == height) {
                    // no change
                } else {
                    GlRenderer.this.width = width;
                    GlRenderer.this.height = height;
                }
            }
        });
    }

    /**
     * Hands off to HandlerSync.waitIdle with the render handler, for callers that need earlier
     * posts handled.
     */
    public void flush() {
        HandlerSync.waitIdle(handler);
    }

    /**
     * Destroys that output's EGL surface; when the last output goes, the input Surface is released
     * too and the sink is told. Waits through HandlerSync after posting.
     */
    @Override
    public void surfaceRemoved(@NonNull final Surface surface) {
        LOGGER.debug("detach output surface:{}", surface);
        handler.post(new Runnable() {

            @Override
            public void run() {
                LOGGER.trace("onDetachSurface");
                // Removing an unknown surface is a no-op apart from the empty-map check below.
                WindowSurfaceHolder holder = outputHolders.remove(surface);
                if (holder != null) {
                    holder.close();
                }
                // An empty output map leaves no surface to make current, so the input side is torn
                // down; the next surfaceAdded rebuilds it.
                if (outputHolders.isEmpty() && inputSurface != null) {
                    releaseInputSurface();
                }
            }
        });
        // The caller is likely about to free the Surface, so the EGL surface is destroyed before
        // this method returns.
        HandlerSync.waitIdle(handler);
    }

    /**
     * Only records the rotation; it is turned into vertex data by applyRotation in the next
     * onSurfaceReady.
     */
    @Override
    public void drawSurface(@NonNull final Surface surface, final int rotation) {
        LOGGER.trace("surface:{} rotation:{}", surface, rotation);
        handler.post(new Runnable() {

            @Override
            public void run() {
                LOGGER.trace("onSetRotation");
                // Ignored if the surface has not been added yet, so the rotation must be set after
                // surfaceAdded.
                WindowSurfaceHolder holder = outputHolders.get(surface);
                if (holder != null) {
                    holder.setRotation(rotation);
                }
            }
        });
    }

    /**
     * Listeners are called on the render thread after each new input frame.
     */
    @Override
    public void addDrawCallback(@NonNull DrawCallback cb) {
        LOGGER.trace("cb:{}", cb);
        // Duplicates are kept, so adding the same callback twice calls it twice per frame.
        frameListeners.add(cb);
    }

    /**
     * Wraps the Surface in an EGL window surface on the render thread and, if no input exists yet,
     * tries to build it with this surface current.
     */
    @Override
    public void surfaceAdded(@NonNull final Surface surface) {
        LOGGER.debug("attach output surface:{}", surface);
        handler.post(new Runnable() {

            @Override
            public void run() {
                LOGGER.trace("onAttachSurface");
                // Needs eglConfig from the constructor's init; the holder reads the surface size
                // once here.
                WindowSurfaceHolder holder = new WindowSurfaceHolder(eglDisplay, eglConfig, surface);
                outputHolders.put(surface, holder);
                // initGl may still bail out on no context or zero size; start() then retries with
                // one of the stored outputs.
                if (inputSurface == null) {
                    initGl(holder.getEglSurface());
                }
            }
        });
    }

    /**
     * Draws the latest latched frame into one output: make its surface current, upload the quad
     * for its rotation, draw, swap, then run its callback.
     */
    @Override
    public void onSurfaceReady(@NonNull final Surface surface) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Each guard logs and skips the frame rather than throwing, so early calls before
                // start() or surfaceAdded are dropped.
                if (eglContext == EGL14.EGL_NO_CONTEXT) {
                    LOGGER.warn("not started");
                    return;
                }
                WindowSurfaceHolder holder = outputHolders.get(surface);
                if (holder == null) {
                    LOGGER.warn("no output");
                    return;
                }
                EGLSurface eglSurface = holder.getEglSurface();
                if (eglSurface == EGL14.EGL_NO_SURFACE) {
                    LOGGER.warn("no egl surface");
                    return;
                }
                // Switching the current surface per output lets one context draw to every output
                // in turn.
                if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                    int error = EGL14.eglGetError();
                    LOGGER.error("eglMakeCurrent failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")");
                    return;
                }
                // The buffer is refilled on every draw because outputs may have different
                // rotations.
                applyRotation(holder.getRotation());
                GLES10.glClearColor(0, 0, 0, 1);
                GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
                GLES10.glActiveTexture(GLES10.GL_TEXTURE0);
                GLES10.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
                // Loading the SurfaceTexture transform into the texture matrix adjusts the UVs set
                // by applyRotation.
                GLES10.glMatrixMode(GLES10.GL_TEXTURE);
                GLES10.glLoadMatrixf(transformMatrix, 0);
                // Covers the whole output as measured when its holder was made.
                GLES10.glViewport(0, 0, holder.getWidth(), holder.getHeight());
                // Four strip vertices form two triangles covering the quad.
                GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
                // On swap failure the per-output callback is skipped.
                if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
                    int error = EGL14.eglGetError();
                    LOGGER.error("eglSwapBuffers failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")");
                    return;
                }
                // Runs only after a successful swap, on the render thread.
                DrawCallback cb = holder.getCallback();
                if (cb != null) {
                    cb.onDraw();
                }
            }
        });
    }

    /**
     * Stores the callback on the render thread; null clears it. Unknown surfaces are ignored.
     */
    @Override
    public void drawWithCallback(@NonNull final Surface surface, @Nullable final DrawCallback cb) {
        LOGGER.trace("surface:{} cb:{}", surface, cb);
        handler.post(new Runnable() {

            @Override
            public void run() {
                LOGGER.trace("onSetOutputCallback");
                WindowSurfaceHolder holder = outputHolders.get(surface);
                if (holder != null) {
                    holder.setCallback(cb);
                }
            }
        });
    }

    /**
     * Removes one occurrence, so a callback added twice must be removed twice.
     */
    @Override
    public void removeDrawCallback(@NonNull DrawCallback cb) {
        LOGGER.trace("cb:{}", cb);
        frameListeners.remove(cb);
    }

    /**
     * Stores the rectangle on the output's holder; onSurfaceReady does not read it.
     */
    @Override
    public void setViewport(@NonNull final Surface surface, final Rect crop) {
        LOGGER.trace("surface:{} crop:{}", surface, crop);
        handler.post(new Runnable() {

            @Override
            public void run() {
                LOGGER.trace("onSetOutputCrop");
                WindowSurfaceHolder holder = outputHolders.get(surface);
                if (holder != null) {
                    holder.setCrop(crop);
                }
            }
        });
    }

    /**
     * Terminates the EGL display on the render thread, waits through HandlerSync, then quits that
     * thread's looper.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        LOGGER.trace("");
        handler.post(new Runnable() {

            @Override
            public void run() {
                LOGGER.trace("onRelease");
                // Releases this thread's EGL state before terminating the display; the guard keeps
                // a second run from acting again.
                if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglReleaseThread();
                    EGL14.eglTerminate(eglDisplay);
                    eglDisplay = EGL14.EGL_NO_DISPLAY;
                }
            }
        });
        HandlerSync.waitIdle(handler);
        // Quitting after the wait lets the posted release run before the thread ends.
        handler.getLooper().quit();
    }

    /**
     * Creates the ES 1.x context on the render thread, then builds the input side if outputs are
     * already attached.
     */
    @Override
    public synchronized void start() {
        LOGGER.trace("");
        handler.post(new Runnable() {

            @Override
            public void run() {
                LOGGER.trace("onStart");
                if (eglConfig == null) {
                    LOGGER.warn("no config chosen");
                    return;
                }
                if (eglContext != EGL14.EGL_NO_CONTEXT) {
                    LOGGER.warn("already start");
                    return;
                }
                // Client version 1 matches the fixed-function GLES10/GLES11 calls used for
                // drawing.
                int[] attribs = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION,
                        1,
                        EGL14.EGL_NONE
                };
                // No shared context; textures and buffers belong to this context alone.
                eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, attribs, 0);
                if (eglContext == EGL14.EGL_NO_CONTEXT) {
                    int error = EGL14.eglGetError();
                    LOGGER.error("eglCreateContext failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")");
                    return;
                }
                LOGGER.trace("eglCreateContext {}", eglContext);
                int[] v = new int[1];
                EGL14.eglQueryContext(eglDisplay, eglContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, v, 0);
                LOGGER.debug("EGLContext ClientVersion:<{}>", v[0]);
                // Covers outputs added before start(), when initGl returned early for lack of a
                // context.
                if (!outputHolders.isEmpty() && inputSurface == null) {
                    Set<Surface> surfaces = outputHolders.keySet();
                    // The break means only one output is used, the first in HashMap order, which
                    // has no fixed order.
                    for (Surface surface : surfaces) {
                        initGl(outputHolders.get(surface).getEglSurface());
                        break;
                    }
                }
            }
        });
    }

    /**
     * Destroys every output surface, the input side and the context on the render thread; outputs
     * must be added again after a later start().
     */
    @Override
    public synchronized void stop() {
        LOGGER.trace("");
        handler.post(new Runnable() {

            @Override
            public void run() {
                LOGGER.trace("onStop");
                if (eglContext == EGL14.EGL_NO_CONTEXT) {
                    LOGGER.trace("not start");
                    return;
                }
                // Holders are closed first and the map cleared after, so iteration is not
                // disturbed by removal.
                if (!outputHolders.isEmpty()) {
                    Set<Surface> surfaces = outputHolders.keySet();
                    for (Surface surface : surfaces) {
                        WindowSurfaceHolder holder = outputHolders.get(surface);
                        if (holder != null) {
                            holder.close();
                        }
                    }
                    outputHolders.clear();
                }
                // Runs while the context is still current, so its texture and buffer deletes apply
                // to this context.
                releaseInputSurface();
                // Unbinds everything before destroying, so the destroy is not held back by a
                // context still current on this thread.
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                // Resetting to EGL_NO_CONTEXT lets start() create a fresh context later.
                if (eglContext != EGL14.EGL_NO_CONTEXT) {
                    LOGGER.trace("eglDestroyContext {}", eglContext);
                    EGL14.eglDestroyContext(eglDisplay, eglContext);
                    eglContext = EGL14.EGL_NO_CONTEXT;
                }
            }
        });
    }

    /**
     * Per-output state: the EGL window surface, its size taken at creation, and the rotation,
     * callback and crop set by callers.
     */
    private static class WindowSurfaceHolder implements Closeable {

        /**
         * Final, so a later change in the window's size is not reflected in the draw viewport.
         */
        private final int width;
        private final int height;
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        private final EGLDisplay eglDisplay;
        private int rotation;
        private DrawCallback callback;
        private Rect crop;

        /**
         * Failures are logged but do not throw, so a holder can hold EGL_NO_SURFACE, which
         * onSurfaceReady and initGl check for.
         */
        public WindowSurfaceHolder(@NonNull EGLDisplay display, @NonNull EGLConfig config, @NonNull Surface surface) {
            LOGGER.trace("0x{} eglDisplay:{} eglConfig:{} surface:{}",
                    Integer.toHexString(hashCode()), display, config, surface);
            eglDisplay = display;
            // An attribute list with only EGL_NONE means default window surface attributes.
            eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, new int[]{EGL14.EGL_NONE}, 0);
            if (eglSurface == EGL14.EGL_NO_SURFACE) {
                int error = EGL14.eglGetError();
                LOGGER.error("eglCreateWindowSurface failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")");
            }
            LOGGER.trace("eglSurface:{}", eglSurface);
            // One array holds both answers: index 0 gets the width and index 1 the height.
            int[] v = new int[2];
            if (!EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_WIDTH, v, 0)) {
                int error = EGL14.eglGetError();
                LOGGER.error("eglQuerySurface EGL_WIDTH failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")");
            }
            if (!EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_HEIGHT, v, 1)) {
                int error = EGL14.eglGetError();
                LOGGER.error("eglQuerySurface EGL_HEIGHT failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")");
            }
            // The sizes come from EGL, not from the caller, so they match the real window buffer.
            width = v[0];
            height = v[1];
            LOGGER.trace("width:{} height:{}", width, height);
        }

        public int getRotation() {
            return rotation;
        }

        public void setRotation(int rotation) {
            this.rotation = rotation;
        }

        public DrawCallback getCallback() {
            return callback;
        }

        public void setCallback(@Nullable DrawCallback callback) {
            this.callback = callback;
        }

        public Rect getCrop() {
            return crop;
        }

        public void setCrop(@Nullable Rect crop) {
            this.crop = crop;
        }

        public EGLSurface getEglSurface() {
            return eglSurface;
        }

        /**
         * Destroying against the display given at construction; resetting the field makes a second
         * close do nothing.
         */
        @Override
        public void close() {
            LOGGER.trace("0x{} eglSurface:{}", Integer.toHexString(hashCode()), eglSurface);
            // A holder whose creation failed has nothing to destroy.
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                eglSurface = EGL14.EGL_NO_SURFACE;
            }
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
