/*
 * Obtains the FCM token and hands it to a pluggable uploader, and remembers whether an upload is
 * still owed. Tokens arrive from the getToken request started in initFirebase and, when this
 * object is FcmReceiver's token listener, through onTokenReceived. Both routes go through
 * updateToken, which drops empty and repeated values and uploads only while enabled. pendingToken
 * holds a token whose upload failed or found no uploader, and setUploader retries it. Firebase is
 * initialized only from setEnabled(true).
 */
package com.galsario.streamer.firebase;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.MainThread;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.task.FcmTokenTask;
import com.galsario.fulong.task.FulongTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FcmRegistrar implements FcmReceiver.TokenListener {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    public interface TokenUploader {
        interface UploadCallback {
            void onResult(boolean result);
        }

        void upload(String token, UploadCallback listener);
    }

    /**
     * Runs one FcmTokenTask per upload. Callbacks with finish false are ignored, so the result is
     * reported only from a finished callback.
     */
    public static class FulongTokenUploader implements TokenUploader {
        private final FulongContext context;

        public FulongTokenUploader(FulongContext context) {
            this.context = context;
        }

        @Override
        public void upload(String token, UploadCallback listener) {
            FcmTokenTask task = new FcmTokenTask(context);
            task.setToken(token);
            task.startWithListener(new FulongTask.TaskCallback() {
                @Override
                public void onTaskFinished(FulongTask task, int result, boolean finish) {
                    if (!finish) return;
                    if (listener != null) {
                        // result code 2 marks a successful upload
                        listener.onResult(result == 2);
                    }
                }
            });
        }
    }

    private final Context context;

    /**
     * token is the latest accepted value. pendingToken is the one whose upload is still owed and
     * is null when none is owed. initialized stops Firebase setup from repeating.
     */
    private String token;
    private String pendingToken;
    private boolean initialized;
    private boolean enabled;

    public FcmRegistrar(Context context) {
        this.context = context;
    }

    private TokenUploader uploader;

    private void updateToken(String t) {
        LOG.trace("token:<{}>", t);

        // Empty or repeated tokens are dropped, unless the repeated one still waits for upload.
        if (TextUtils.isEmpty(t)) return;   // ignore invalid token
        // Example: token A is stored and uploaded successfully, so pendingToken is null, and a
        // second A returns here. If A's upload had failed, pendingToken is A and the repeat goes
        // through as a retry.
        if (t.equals(this.token) && !t.equals(pendingToken)) return;   // ignore unchanged token
        this.token = t;

        // While disabled, the token is stored but neither uploaded nor marked pending.
        // setEnabled(true) uploads it later.
        if (!enabled) return;

        uploadToken(token);
    }

    private void uploadToken(final String token) {
        LOG.trace("token:<{}>", token);

        if (uploader != null) {
            uploader.upload(token, new TokenUploader.UploadCallback() {
                @Override
                public void onResult(boolean result) {
                    // Success clears the owed upload. Failure records this token, so a repeat of
                    // it or setUploader tries again.
                    if (result) {
                        pendingToken = null;
                    } else {
                        pendingToken = token;
                    }
                }
            });
        } else {
            // With no uploader, the token is parked until setUploader supplies one.
            pendingToken = token;
        }
    }


    /**
     * synchronized together with the initialized flag keeps setup to one successful run. When Play
     * services are unavailable or initialization throws, initialized stays false and a later
     * enable tries again.
     */
    private synchronized void initFirebase(Context context) {
        LOG.trace("");

        if (!isPlayServicesAvailable(context)) {
            LOG.warn("GooglePlayServices not available!");
            return;
        }

        if (initialized) {
            LOG.info("FCM already initialized");
            return;
        }

        try {
            FirebaseApp.initializeApp(context);
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            LOG.info("FCM isAutoInit:{}", messaging.isAutoInitEnabled());
            // The token request completes asynchronously. Its result goes through updateToken like
            // a refreshed token, and a failure is only logged.
            messaging.getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                LOG.warn("Failed to obtain FCM token - {}", task.getException().getMessage());
                                return;
                            }

                            String token = task.getResult();
                            LOG.debug("Obtain FCM token:<{}>", token);

                            updateToken(token);
                        }
                    });
            // Set when the request is issued, not when the token arrives, so this method does not
            // reissue a token request that later fails.
            initialized = true;
        } catch (Exception e) {
            LOG.warn("Firebase initialize failed:{}", e.getMessage());
        }
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    @MainThread
    public static void resolvePlayServices(Activity activity) {
        // Starts the Play services resolution flow for the activity; its outcome is not observed
        // here.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(activity);
    }

    @Override
    public void onTokenReceived(String token) {
        updateToken(token);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Clears the token state and the init flag but keeps enabled and the uploader, so setup can
     * run again.
     */
    @VisibleForTesting
    FcmRegistrar reset() {
        token = null;
        pendingToken = null;
        initialized = false;
        return this;
    }

    /**
     * Acts only on a change of state; passing the current value does nothing. Disabling only
     * blocks uploads from later updateToken calls.
     */
    public FcmRegistrar setEnabled(boolean enabled) {
        // update enable flag
        if (this.enabled == enabled) {
            LOG.trace("no changed");
            return this;
        } else {
            this.enabled = enabled;
            LOG.info("FCM enable:{}", enabled);
        }

        // early quit on disabled
        if (!enabled) return this;

        // if enabled, register/upload available token
        initFirebase(context);
        // Uploads even an unchanged token, because updates received while disabled were stored but
        // not sent.
        if (!TextUtils.isEmpty(token)) uploadToken(token);

        return this;
    }

    public FcmRegistrar setUploader(TokenUploader uploader) {
        this.uploader = uploader;

        // Retries an owed upload as soon as an uploader exists. This runs whether or not the
        // registrar is enabled.
        if (pendingToken != null && uploader != null) {
            uploadToken(pendingToken);
        }

        return this;
    }
}
