/*
 * Stand-in for Play services' GoogleApiAvailability (com.google.android.gms:play-services-base).
 * The real class links here but needs the com.google.android.gms.version meta-data in the app
 * manifest, and any application meta-data stops the WorkManager tests' work from running under
 * Robolectric. Available means the Play services package is installed on the device.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleApiAvailability {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    @NonNull
    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** ConnectionResult.SUCCESS when the Play services package is installed, else SERVICE_MISSING. */
    public int isGooglePlayServicesAvailable(@NonNull Context context) {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** Completes at once when available; the missing package can't be installed from here. */
    @NonNull
    public Task<Void> makeGooglePlayServicesAvailable(@NonNull Activity activity) {
        if (isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new IllegalStateException("Play services are not installed"));
    }
}
