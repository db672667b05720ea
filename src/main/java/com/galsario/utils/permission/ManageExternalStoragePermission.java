/*
 * Represents all-files access (API 30 and later) as a Permission keyed by its manifest name,
 * reading the granted state from Environment.isExternalStorageManager on every call.
 */
package com.galsario.utils.permission;

import android.os.Build;
import android.os.Environment;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.R)
public class ManageExternalStoragePermission extends Permission {
    public static final String MANAGE_EXTERNAL_STORAGE_NAME = "android.permission.MANAGE_EXTERNAL_STORAGE";

    public ManageExternalStoragePermission() {
        super(MANAGE_EXTERNAL_STORAGE_NAME);
    }

    @Override
    public boolean isGranted() {
        return Environment.isExternalStorageManager();
    }
}
