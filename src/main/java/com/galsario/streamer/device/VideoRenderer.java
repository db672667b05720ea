package com.galsario.streamer.device;

import android.graphics.Rect;

import androidx.annotation.o0_2;
import androidx.annotation.q0_2;

import com.galsario.media.video.SurfaceListener;

/**
 * Base renderer whose start4 and resize do nothing until a subclass overrides them.
 */
public class VideoRenderer {
    protected VideoRenderer.RendererListener listener;

    public interface RendererFactory {
        VideoRenderer create();
    }

    public interface RendererListener {
        void onError(int error);

        void onFrame(@o0_2 SurfaceListener surface, int width, int height, int rotation, @q0_2 Rect crop);

        void onReady();
    }

    public void start4(@o0_2 RendererListener client, int width, int height, int rotation) {
    }

    @Deprecated
    public boolean isSupported() {
        return true;
    }

    public boolean isHardware() {
        // Software unless a subclass says otherwise.
        return false;
    }

    public void resize(int width, int height) {
    }

    public void setListener(@o0_2 RendererListener l) {
        this.listener = l;
    }

    /**
     * Clears the listener whatever argument is passed.
     */
    public void clearListener(@o0_2 RendererListener l) {
        this.listener = null;
    }
}
