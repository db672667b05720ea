/*
 * Supplies pointer views that each carry their own PulseRingAnimator in the view tag, so later
 * callbacks get the animator back with getTag. attachController has to run before
 * createPointerView, because each new animator keeps the host it is given at construction.
 */
package com.galsario.streamer.overlay;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class PulseViewAdapter implements PointerViewAdapter {
    private final Context context;

    private PointerOverlayController host;

    public PulseViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onPointerViewAcquired(View view) {
        PulseRingAnimator animator = (PulseRingAnimator) view.getTag();
        animator.restartPulse();
    }

    @Override
    public View createPointerView(ViewGroup parent) {
        PulseRingAnimator animator = new PulseRingAnimator(parent, host);
        android.view.View view = animator.getView();
        view.setTag(animator);
        return view;
    }

    @Override
    public boolean canRecyclePointerView(View view) {
        PulseRingAnimator animator = (PulseRingAnimator) view.getTag();
        // False from fadeOut means the view goes back to the host later, once its fade ends.
        return animator.fadeOut();
    }

    @Override
    public void attachController(PointerOverlayController host) {
        this.host = host;
    }

    @Override
    public Context getContext() {
        return context;
    }
}
