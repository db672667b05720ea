/*
 * Reports a named permission as granted when checkCallingOrSelfPermission returns
 * PERMISSION_GRANTED, so either the current IPC caller or this process holding it counts.
 */
package com.galsario.utils.permission;

import android.content.Context;
import android.content.pm.PackageManager;

public class ContextPermission extends Permission {
    private final Context context;

    public ContextPermission(Context context, final String name) {
        super(name);
        this.context = context;
    }

    @Override
    public boolean isGranted() {
        return context.checkCallingOrSelfPermission(getName()) == PackageManager.PERMISSION_GRANTED;
    }
}
