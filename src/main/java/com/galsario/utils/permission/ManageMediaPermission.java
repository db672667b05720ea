/*
 * Represents media management (API 31 and later) as a Permission keyed by its manifest name; the
 * granted state is asked of MediaStore.canManageMedia with the stored context on each call.
 */
package com.galsario.utils.permission;

import android.content.Context;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.S)
public class ManageMediaPermission extends Permission {
    public static final String MANAGE_MEDIA_NAME = "android.permission.MANAGE_MEDIA";
    private final Context context;

    public ManageMediaPermission(Context context) {
        super(MANAGE_MEDIA_NAME);
        this.context = context;
    }

    @Override
    public boolean isGranted() {
        return MediaStore.canManageMedia(context);
    }
}
