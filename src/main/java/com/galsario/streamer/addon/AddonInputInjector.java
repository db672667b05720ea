package com.galsario.streamer.addon;

import android.os.RemoteException;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galsario.streamer.device.InputEventSink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injects remote input through an add-on service. Events go without waiting for dispatch; a
 * rejected or failed injection is logged and the event dropped.
 */
abstract class AddonInputInjector extends InputEventSink {
    private static final Logger logger = LoggerFactory.getLogger("ST-Input");
    /** InputManager's INJECT_INPUT_EVENT_MODE_ASYNC: the add-on does not wait for dispatch. */
    private static final int INJECT_MODE_ASYNC = 0;

    /** The add-on's inject call; 0 means injected. */
    protected abstract int injectInputEvent(InputEvent event, int mode) throws RemoteException;

    @Override
    public void releaseMotion(MotionEvent event) {
        inject(event);
        event.recycle();
    }

    /** Mouse events and wheel scrolls go to the add-on as touches do. */
    @Override
    public void recycleMotion(MotionEvent event) {
        releaseMotion(event);
    }

    @Override
    public void consumeKey(KeyEvent event) {
        inject(event);
    }

    private void inject(InputEvent event) {
        try {
            final int result = injectInputEvent(event, INJECT_MODE_ASYNC);
            if (result != 0) {
                logger.warn("Add-on rejected {} - {}", event, result);
            }
        } catch (RemoteException e) {
            logger.warn("Failed to inject through add-on - {}", e.getMessage());
        }
    }
}
