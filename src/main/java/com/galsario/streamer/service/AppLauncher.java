package com.galsario.streamer.service;

import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings the app's launcher screen to the front (the backend's launch request).
 */
public final class AppLauncher {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private AppLauncher() {
    }

    public static void launch(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            LOG.warn("No launcher activity");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
