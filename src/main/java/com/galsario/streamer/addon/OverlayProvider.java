package com.galsario.streamer.addon;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.galsario.streamer.device.InputEventSink;
import com.galsario.streamer.overlay.KeyViewAdapter;
import com.galsario.streamer.overlay.PointerOverlayController;
import com.galsario.streamer.overlay.PointerViewAdapter;

/**
 * Input provider of last resort: injects nothing, but shows the remote user's touches as pulses
 * and keys as hints in an overlay window. Ready while the app may draw overlays.
 */
public class OverlayProvider extends AddonProvider {
    private final Context uiContext;
    private final PointerViewAdapter pointerAdapter;
    private final KeyViewAdapter keyAdapter;
    private PointerOverlayController controller;
    private final ProviderInfo info = new ProviderInfo.Builder()
            .setKind(AddonType.OVERLAY)
            .setPossible(true)
            .build();

    public OverlayProvider(Context uiContext, PointerViewAdapter pointerAdapter, KeyViewAdapter keyAdapter) {
        this.uiContext = uiContext;
        this.pointerAdapter = pointerAdapter;
        this.keyAdapter = keyAdapter;
    }

    @Override
    public ProviderInfo getInfo() {
        return info;
    }

    @Override
    public String getName() {
        return "Overlay";
    }

    @Override
    public AddonStatus createConfig() {
        final AddonStatus status = new AddonStatus(info);
        status.setReady(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(uiContext));
        status.capabilities.add(AddonStatus.CAP_INJECT_EVENT);
        return status;
    }

    /**
     * One controller for every session: a controller attaches the view adapter to itself, and the
     * adapter hands each view it makes back to the controller attached last.
     */
    @Override
    protected synchronized InputEventSink createEventSink() {
        if (controller == null) {
            controller = new PointerOverlayController(uiContext, pointerAdapter, keyAdapter);
        }
        return controller;
    }
}
