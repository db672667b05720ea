/*
 * Forwards tracking entries to the remote tracking library, enqueuing each one through WorkManager
 * for the application stored by init. init must run before track. Only a weak reference to the
 * application is held, so entries are dropped once the application is gone.
 */
package com.galsario.streamer.utils;

import android.app.Application;

import androidx.annotation.Nullable;
import androidx.work.WorkManager;

import com.galsario.remote.tracking.RemoteTracking;
import com.galsario.remote.tracking.TrackingEntry;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper of Tracker for Streamer app
 */
public class Tracker {
    private static final Logger logger = LoggerFactory.getLogger("ST-Tracking");

    private static WeakReference<Application> applicationRef;


    public static void init(Application application) {
        applicationRef = new WeakReference<>(application);
    }

    public static void track(@Nullable TrackingEntry entry) {
        if (entry == null) return;

        // Entries are dropped while remote tracking is disabled.
        if ( !RemoteTracking.getInstance().getTracker().isEnabled() ) // is open ?
            return;

        // A validation failure is only logged; the entry is still enqueued.
        try {
            entry.validate();
        } catch (IllegalArgumentException e){
            logger.warn("Tracking IllegalArgumentException:\n", e);
        }

        if (applicationRef.get()!=null) {
            com.galsario.remote.tracking.Tracker uploader = new com.galsario.remote.tracking.Tracker();
            uploader.enqueue(entry, WorkManager.getInstance(applicationRef.get()));
        }
    }
}
