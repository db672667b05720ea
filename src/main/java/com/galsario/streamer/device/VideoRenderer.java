/*
 * Defines the renderer type that callers create through RendererFactory and observe through
 * RendererListener's error, frame and ready callbacks.
 */
package com.galsario.streamer.device;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.media.video.SurfaceListener;

/**
 * Base renderer whose start and resize do nothing until a subclass overrides them.
 */
public class VideoRenderer {
    /**
     * Set by setListener and cleared by clearListener, for subclasses to notify.
     */
    protected VideoRenderer.RendererListener listener;

    public interface RendererFactory {
        VideoRenderer create();
    }

    public interface RendererListener {
        void onError(int error);

        void onFrame(@NonNull SurfaceListener surface, int width, int height, int rotation, @Nullable Rect crop);

        void onReady();
    }

    public void start(@NonNull RendererListener client, int width, int height, int rotation) {
    }

    @Deprecated
    public boolean isSupported() {
        return true;
    }

    /**
     * The default reports a software renderer.
     */
    public boolean isHardware() {
        return false;
    }

    public void resize(int width, int height) {
    }

    public void setListener(@NonNull RendererListener l) {
        this.listener = l;
    }

    /**
     * Clears the stored listener whatever argument is passed, even one that was never set.
     */
    public void clearListener(@NonNull RendererListener l) {
        this.listener = null;
    }
}
