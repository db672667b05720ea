/*
 * Defines callbacks for surfaces being added or removed and for start and stop. DrawListener
 * extends these with drawing, viewport and draw-callback methods. The forwarding classes relay
 * each call to a wrapped listener and skip it when that listener is null, while
 * NoOpSurfaceListener ignores every call. SurfaceDrawListenerBase keeps the list of added surfaces
 * and registers a draw callback at construction that reports each of them through onSurfaceReady.
 */
package com.galsario.media.video;

import android.graphics.Rect;
import android.view.Surface;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives surface add/remove and start/stop calls.
 */
public interface SurfaceListener {

    void surfaceRemoved(@NonNull Surface surface);
    void surfaceAdded(@NonNull Surface surface);

    void start();
    void stop();

    /**
     * Base for listeners that handle some calls themselves and pass the rest on unchanged.
     */
    class SurfaceListenerForwarder implements SurfaceListener {
        final SurfaceListener delegate;

        public SurfaceListenerForwarder(SurfaceListener surfaceListener) {
            this.delegate = surfaceListener;
        }

        @Override
        public void surfaceRemoved(@NonNull Surface surface) {
            if (delegate != null) delegate.surfaceRemoved(surface);
        }

        @Override
        public void surfaceAdded(@NonNull Surface surface) {
            if (delegate != null) delegate.surfaceAdded(surface);
        }

        @Override
        public void start() {
            if (delegate != null) delegate.start();
        }

        @Override
        public void stop() {
            if (delegate != null) delegate.stop();
        }
    }

    class DrawListenerForwarder extends SurfaceListenerForwarder implements DrawListener {
        final DrawListener drawDelegate;

        public DrawListenerForwarder(DrawListener drawListener) {
            // The same object serves as the SurfaceListener delegate. Add, remove, start and stop
            // reach it through the parent class, while the drawing calls go through drawDelegate.
            super(drawListener);
            this.drawDelegate = drawListener;
        }

        @Override
        public void drawSurface(@NonNull Surface surface, int result) {
            if (drawDelegate != null) drawDelegate.drawSurface(surface, result);
        }

        @Override
        public void addDrawCallback(@NonNull DrawCallback callback) {
            if (drawDelegate != null) drawDelegate.addDrawCallback(callback);
        }

        @Override
        public void onSurfaceReady(@NonNull Surface surface) {
            if (drawDelegate != null) drawDelegate.onSurfaceReady(surface);
        }

        @Override
        public void drawWithCallback(@NonNull Surface surface, @Nullable DrawCallback drawCallback) {
            if (drawDelegate != null) drawDelegate.drawWithCallback(surface, drawCallback);
        }

        @Override
        public void removeDrawCallback(@NonNull DrawCallback drawCallback) {
            if (drawDelegate != null) drawDelegate.removeDrawCallback(drawCallback);
        }

        @Override
        public void setViewport(@NonNull Surface surface, Rect drawingRect) {
            if (drawDelegate != null) drawDelegate.setViewport(surface, drawingRect);
        }

    }

    /**
     * Fits where a listener is required but no reaction is wanted.
     */
    class NoOpSurfaceListener implements SurfaceListener {

        @Override
        public void surfaceRemoved(@NonNull Surface surface) {}

        @Override
        public void surfaceAdded(@NonNull Surface surface) {}

        @Override
        public void start() {}

        @Override
        public void stop() {}
    }

    /**
     * Subclasses supply the drawing methods, including addDrawCallback. They must call super in
     * surfaceAdded and surfaceRemoved so the surface list stays current.
     */
    abstract class SurfaceDrawListenerBase implements DrawListener {
        private final List<Surface> surfaces;

        public SurfaceDrawListenerBase() {
            this.surfaces = new ArrayList<>();
            // Runs the subclass's addDrawCallback during construction, before any subclass field
            // initializer or constructor body has run. When the callback's onDraw is invoked, it
            // reports the surfaces present at that time.
            addDrawCallback(() -> SurfaceDrawListenerBase.this.notifySurfaces());
        }

        /**
         * Holds this object's monitor while iterating and calls onSurfaceReady once per surface,
         * in the order the surfaces were added.
         */
        private void notifySurfaces() {
            synchronized (this) {
                for (final Surface surface : surfaces) {
                    this.onSurfaceReady(surface);
                }
            }
        }

        @CallSuper
        @Override
        public void surfaceRemoved(@NonNull Surface surface) {
            // List removal drops only the first matching entry, so a surface added twice needs two
            // removals.
            surfaces.remove(surface);
        }

        @CallSuper
        @Override
        public void surfaceAdded(@NonNull Surface surface) {
            surfaces.add(surface);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            // Empties the surface list when the object is finalized.
            surfaces.clear();
        }
    }

    interface DrawListener extends SurfaceListener {
        public void drawSurface(@NonNull Surface surface, int index);

        public void addDrawCallback(@NonNull DrawCallback drawCallback);

        public void onSurfaceReady(@NonNull Surface surface);

        public void drawWithCallback(@NonNull Surface surface, @Nullable DrawCallback drawCallback);

        public void removeDrawCallback(@NonNull DrawCallback drawCallback);

        void setViewport(@NonNull Surface surface, Rect drawingRect);

        /**
         * A single-method callback, so callers can pass a lambda, as the constructor above does.
         */
        public interface DrawCallback {
            void onDraw();
        }
    }
}
