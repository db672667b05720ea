package com.galsario.streamer.overlay;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Creates the views drawn under pointers and decides when they may be recycled. A view it refuses
 * must later be passed to releasePendingView.
 */
public interface PointerViewAdapter {
    /**
     * Create and return a pointer view.
     */
    View createPointerView(ViewGroup parent);

    /**
     * Will be called when a pointer view is to be recycled,
     * only called in main thread.
     *
     * @param pointerView the pointer view to be recycled
     * @return true if the pointer view can be recycled,
     * false to delay recycle and call {@link PointerOverlayController#releasePendingView(View)}
     * later
     */
    boolean canRecyclePointerView(View pointerView);

    /**
     * Called after the view is positioned and before it is added to the overlay layer.
     */
    void onPointerViewAcquired(View pointerView);

    /**
     * Called once, from the controller's constructor.
     */
    void attachController(PointerOverlayController pointerOverlayController);

    Context getContext();
}
