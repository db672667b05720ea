package com.galsario.streamer.overlay;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

/**
 * Supplies the view shown as a toast for a key event and the context that toast is built with.
 */
public interface KeyViewAdapter {

    /**
     * It might create a new view or return an existing one.
     * If null is return, no toast will show for corresponding key.
     *
     * @param keyEvent event dispatched to a Toast
     * @return a new generated view or an existing view for toast.
     * null for not going further action
     */
    View getKeyToastView(KeyEvent keyEvent);

    /**
     * @return a context for constructing a Toast
     */
    Context getContext();
}
