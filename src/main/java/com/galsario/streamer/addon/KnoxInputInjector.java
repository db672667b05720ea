package com.galsario.streamer.addon;

import android.os.RemoteException;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;

import com.galsario.streamer.addon.knox.KnoxProvider;

/**
 * Injects remote input through the Knox add-on. With the coordinate quirk (the add-on reports it
 * through KnoxProvider.isReady) the add-on maps only touch-screen pointers to display
 * coordinates, so mouse pointers are sent as touch-screen ones.
 */
public class KnoxInputInjector extends AddonInputInjector {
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
        super.releaseMotion(event);
    }

    @Override
    protected int injectInputEvent(InputEvent event, int mode) throws RemoteException {
        return provider.injectInputEvent(event, mode);
    }
}
