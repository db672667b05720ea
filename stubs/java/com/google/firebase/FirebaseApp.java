/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), which can't be had
 * here: the default app, created once from the application context.
 */
package com.google.firebase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FirebaseApp {
    private static final Object LOCK = new Object();
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Creates the default app on the first call; later calls return the same app. */
    @Nullable
    public static FirebaseApp initializeApp(@NonNull Context context) {
        synchronized (LOCK) {
            if (defaultApp == null) {
                defaultApp = new FirebaseApp(context.getApplicationContext());
            }
            return defaultApp;
        }
    }

    /** The default app; throws IllegalStateException until initializeApp has run. */
    @NonNull
    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            if (defaultApp == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
            }
            return defaultApp;
        }
    }

    @NonNull
    public Context getApplicationContext() {
        return applicationContext;
    }
}
