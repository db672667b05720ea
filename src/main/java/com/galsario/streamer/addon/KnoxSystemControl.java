package com.galsario.streamer.addon;

import com.galsario.streamer.addon.knox.KnoxProvider;
import com.galsario.streamer.device.PackageCallback;

/**
 * Wraps the provider given at construction. Releasing it stops that provider's capture.
 */
public class KnoxSystemControl extends PackageCallback {
    private final KnoxProvider provider;
    public KnoxSystemControl(KnoxProvider provider) {
        this.provider = provider;
    }

    @Override
    public void release() throws Exception {
        provider.stopCapture(null);
    }
}
