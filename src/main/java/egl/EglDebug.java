package egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

import java.util.Locale;

/**
 * Text for EGL debug logs and errors.
 */
public final class EglDebug {
    private static final int[] ATTRIBS = {
            EGL14.EGL_RED_SIZE, EGL14.EGL_GREEN_SIZE, EGL14.EGL_BLUE_SIZE, EGL14.EGL_ALPHA_SIZE,
            EGL14.EGL_DEPTH_SIZE, EGL14.EGL_STENCIL_SIZE, EGL14.EGL_RENDERABLE_TYPE,
            EGL14.EGL_SURFACE_TYPE
    };
    private static final String[] NAMES = {
            "red", "green", "blue", "alpha", "depth", "stencil", "renderable", "surface"
    };

    private EglDebug() {
    }

    /**
     * The config's colour, depth and stencil sizes and its renderable and surface type bits.
     */
    public static String describeConfig(EGLDisplay display, EGLConfig config) {
        StringBuilder out = new StringBuilder();
        int[] value = new int[1];
        for (int i = 0; i < ATTRIBS.length; i++) {
            if (EGL14.eglGetConfigAttrib(display, config, ATTRIBS[i], value, 0)) {
                out.append(String.format(Locale.US, "%s=0x%x ", NAMES[i], value[0]));
            }
        }
        return out.toString().trim();
    }

    /**
     * A cause naming the display's EGL vendor and version, to attach to an EGL failure.
     */
    public static Throwable errorCause(EGLDisplay display) {
        return new IllegalStateException("EGL " + EGL14.eglQueryString(display, EGL14.EGL_VENDOR)
                + " " + EGL14.eglQueryString(display, EGL14.EGL_VERSION));
    }
}
