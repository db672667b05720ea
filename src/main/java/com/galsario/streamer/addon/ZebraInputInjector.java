package com.galsario.streamer.addon;

import android.os.RemoteException;
import android.view.InputEvent;

import com.galsario.streamer.addon.zebra.SystemManager;

/**
 * Injects remote input through the Zebra add-on's system service.
 */
public class ZebraInputInjector extends AddonInputInjector {
    private final SystemManager systemManager;

    public ZebraInputInjector(SystemManager systemManager) {
        this.systemManager = systemManager;
    }

    @Override
    protected int injectInputEvent(InputEvent event, int mode) throws RemoteException {
        return systemManager.injectInputEvent(event, mode);
    }
}
