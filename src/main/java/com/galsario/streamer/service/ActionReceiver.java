package com.galsario.streamer.service;

import android.content.BroadcastReceiver;

/**
 * Receiver that listens on {@link #getAction()} in {@link #onReceive} and handles it
 */
public abstract class ActionReceiver extends BroadcastReceiver {

    /**
     * The intent action that this handler is listening on
     */
    abstract public String getAction();

    /**
     * @return true if it can handle the acton
     * {@link #getAction()}, or false otherwise
     */
    public boolean isEnabled() {
        // Enabled by default. Subclasses override this to stop handling getAction().
        return true;
    }

    /**
     * Does nothing by default. Override it to react to being activated or deactivated.
     */
    public void setActivated(boolean activated) {
    }

}
