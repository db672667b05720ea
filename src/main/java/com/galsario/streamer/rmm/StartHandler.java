package com.galsario.streamer.rmm;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Runs an SOS client's start request. The service hands it to SOSProviderImpl when the
 * application implements it.
 */
public interface StartHandler {
    /**
     * @param params the client's start parameters as sent; may be null
     */
    void onStart(@Nullable Bundle params);
}
