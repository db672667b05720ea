/*
 * Stand-in for Firebase Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging),
 * which can't be had here. As on a device, the app declares its subclass in the manifest with the
 * action com.google.firebase.MESSAGING_EVENT; {@link FirebaseMessaging#deliverMessage} and
 * {@link FirebaseMessaging#deliverNewToken} hand it an FCM intent, which it turns into
 * onMessageReceived or onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;

import java.util.List;

public abstract class FirebaseMessagingService extends Service {
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String EXTRA_TOKEN = "token";

    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    public void onNewToken(@NonNull String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    void handleIntent(Intent intent) {
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra(EXTRA_TOKEN));
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
    }

    /**
     * Finds the app's service for MESSAGING_EVENT through the package manager, creates it on the
     * application context and has it handle the intent on the calling thread. Without such a
     * service the intent is dropped, as the library drops it.
     */
    static void dispatch(Context context, Intent intent) {
        Intent query = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services.isEmpty()) return;
        FirebaseMessagingService service;
        try {
            service = (FirebaseMessagingService) Class.forName(services.get(0).serviceInfo.name, true,
                    context.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + services.get(0).serviceInfo.name, e);
        }
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        service.handleIntent(intent);
        service.onDestroy();
    }
}
