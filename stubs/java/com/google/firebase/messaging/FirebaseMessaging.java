/*
 * Stand-in for Firebase Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging),
 * which can't be had here. The token is the one the FCM backend last gave this app: here it is
 * handed in through {@link #deliverNewToken}, the stand-in's entry point for the backend's side
 * (used by tests and the start), next to {@link #deliverMessage} for data messages.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.Map;

public class FirebaseMessaging {
    private static final String AUTO_INIT_META_DATA = "firebase_messaging_auto_init_enabled";
    private static volatile String currentToken;
    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** The instance of the default FirebaseApp; throws IllegalStateException until it exists. */
    @NonNull
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /** Read from the application's meta-data, true when not set (as the library reads it). */
    public boolean isAutoInitEnabled() {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey(AUTO_INIT_META_DATA)) {
                return info.metaData.getBoolean(AUTO_INIT_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always found
        }
        return true;
    }

    /** Completes with the current token, or fails with SERVICE_NOT_AVAILABLE while there is none. */
    @NonNull
    public Task<String> getToken() {
        String token = currentToken;
        if (token == null) return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        return Tasks.forResult(token);
    }

    /** The backend sends a data message: the app's messaging service gets onMessageReceived. */
    public static void deliverMessage(@NonNull Context context, String from, @NonNull Map<String, String> data) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("from", from);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        FirebaseMessagingService.dispatch(context, intent);
    }

    /** The backend issues a new token: it becomes current and the messaging service gets onNewToken. */
    public static void deliverNewToken(@NonNull Context context, @NonNull String token) {
        currentToken = token;
        FirebaseMessagingService.dispatch(context, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
    }
}
