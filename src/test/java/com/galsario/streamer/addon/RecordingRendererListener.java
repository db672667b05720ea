package com.galsario.streamer.addon;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.media.video.SurfaceListener;
import com.galsario.streamer.device.VideoRenderer;

import java.util.ArrayList;
import java.util.List;

/** Stands where a session's encoder listens to its video source: keeps each frame the source reports. */
class RecordingRendererListener implements VideoRenderer.RendererListener {
    final List<String> frames = new ArrayList<>();
    SurfaceListener surface;

    /** Starts the source as the session's encoder does (size, then listener), then gives it the encoder's surface. */
    Surface start(VideoRenderer source, int width, int height) {
        source.start(this, width, height, 0);
        source.setListener(this);
        final Surface input = new Surface(new SurfaceTexture(0));
        surface.surfaceAdded(input);
        return input;
    }

    @Override
    public void onError(int error) {
    }

    @Override
    public void onFrame(@NonNull SurfaceListener surface, int width, int height, int rotation, @Nullable Rect crop) {
        this.surface = surface;
        frames.add(width + "x" + height + (crop != null ? " crop " + crop.toShortString() : ""));
    }

    @Override
    public void onReady() {
    }
}
