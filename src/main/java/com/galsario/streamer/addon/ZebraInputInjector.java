package com.galsario.streamer.addon;

import android.os.RemoteException;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galsario.streamer.addon.zebra.SystemManager;
import com.galsario.streamer.device.InputEventSink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injects remote input through the Zebra add-on's system service.
 */
public class ZebraInputInjector extends InputEventSink {
    private static final Logger logger = LoggerFactory.getLogger("ST-Input");
    /** InputManager's INJECT_INPUT_EVENT_MODE_ASYNC: the add-on does not wait for dispatch. */
    private static final int INJECT_MODE_ASYNC = 0;

    private final SystemManager systemManager;

    public ZebraInputInjector(SystemManager systemManager) {
        this.systemManager = systemManager;
    }

    @Override
    public void releaseMotion(MotionEvent event) {
        inject(event);
        event.recycle();
    }

    @Override
    public void consumeKey(KeyEvent event) {
        inject(event);
    }

    private void inject(InputEvent event) {
        try {
            final int result = systemManager.injectInputEvent(event, INJECT_MODE_ASYNC);
            if (result != 0) {
                logger.warn("Zebra add-on rejected {} - {}", event, result);
            }
        } catch (RemoteException e) {
            logger.warn("Failed to inject through Zebra add-on - {}", e.getMessage());
        }
    }
}
