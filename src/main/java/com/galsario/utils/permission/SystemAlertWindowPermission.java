/*
 * Represents overlay drawing (API 23 and later) as a Permission keyed by its manifest name;
 * isGranted asks Settings.canDrawOverlays with the stored context on every call instead of caching
 * a result.
 */
package com.galsario.utils.permission;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.M)
public class SystemAlertWindowPermission extends Permission {
    public static final String SYSTEM_ALERT_WINDOW_NAME = "android.permission.SYSTEM_ALERT_WINDOW";
    private final Context context;

    public SystemAlertWindowPermission(Context context) {
        super(SYSTEM_ALERT_WINDOW_NAME);
        this.context = context;
    }

    @Override
    public boolean isGranted() {
        return Settings.canDrawOverlays(context);
    }
}
