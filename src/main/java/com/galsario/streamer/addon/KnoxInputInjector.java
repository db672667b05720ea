package com.galsario.streamer.addon;

import android.os.RemoteException;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galsario.streamer.addon.knox.KnoxProvider;
import com.galsario.streamer.device.InputEventSink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injects remote input through the Knox add-on. With the coordinate quirk (the add-on reports it
 * through KnoxProvider.isReady) the add-on maps only touch-screen pointers to display
 * coordinates, so mouse pointers are sent as touch-screen ones.
 */
public class KnoxInputInjector extends InputEventSink {
    private static final Logger logger = LoggerFactory.getLogger("ST-Input");
    /** InputManager's INJECT_INPUT_EVENT_MODE_ASYNC: the add-on does not wait for dispatch. */
    private static final int INJECT_MODE_ASYNC = 0;

    private final KnoxProvider provider;
    private final boolean coordinateQuirk;

    public KnoxInputInjector(KnoxProvider provider, boolean coordinateQuirk) {
        this.provider = provider;
        this.coordinateQuirk = coordinateQuirk;
    }

    @Override
    public void releaseMotion(MotionEvent event) {
        if (coordinateQuirk && event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        }
        inject(event);
        event.recycle();
    }

    @Override
    public void consumeKey(KeyEvent event) {
        inject(event);
    }

    private void inject(InputEvent event) {
        try {
            final int result = provider.injectInputEvent(event, INJECT_MODE_ASYNC);
            if (result != 0) {
                logger.warn("Knox add-on rejected {} - {}", event, result);
            }
        } catch (RemoteException e) {
            logger.warn("Failed to inject through Knox add-on - {}", e.getMessage());
        }
    }
}
