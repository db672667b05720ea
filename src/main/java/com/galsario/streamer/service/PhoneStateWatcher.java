/*
 * Passes ringing-call events from the platform TelephonyManager to a single CallStateCallback. The
 * constructor fetches the telephony service, and setCallback installs the receiver. startWatching
 * and stopWatching register and unregister one shared PhoneStateListener, using listenFlags to
 * record whether it is registered. Only CALL_STATE_RINGING reaches the callback, and every other
 * state is dropped.
 */
package com.galsario.streamer.service;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneStateWatcher {
    private final Logger                 logger               = LoggerFactory.getLogger("ST-SRS");
    private final TelephonyManager       telephonyManager;
    /**
     * Read on each state change, so it can be swapped or set to null at any time; null just drops
     * the event.
     */
    private       CallStateCallback      listener;
    /**
     * Zero means not registered. startWatching and stopWatching only act when this shows the
     * opposite state, so repeated calls are harmless.
     */
    private       int                    listenFlags          = 0;
    private final PhoneStateListener     phoneStateListener   = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Only ringing is forwarded; idle and off-hook changes are ignored.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (listener != null) {
                    listener.onRinging();
                }
            }
        }
    };

    public interface CallStateCallback {
        void onRinging();
    }

    public PhoneStateWatcher(Context context) {
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public PhoneStateWatcher setCallback(CallStateCallback callback) {
        this.listener = callback;
        return this;
    }

    public synchronized PhoneStateWatcher startWatching() {
        // The flag is set before calling listen, so a SecurityException still leaves the watcher
        // counted as started and later calls do nothing until stopWatching.
        if (listenFlags == 0) {
            listenFlags = PhoneStateListener.LISTEN_CALL_STATE;
            logger.debug("Start watching phone state");
            try {
                telephonyManager.listen(phoneStateListener, listenFlags);
            } catch (SecurityException se) {
                logger.warn("Failed to listen phone state - {}", se.getMessage());
            }
        }
        return this;
    }

    public synchronized PhoneStateWatcher stopWatching() {
        if (listenFlags != 0) {
            // LISTEN_NONE is zero, so this both unregisters the listener and marks the watcher
            // stopped.
            listenFlags = PhoneStateListener.LISTEN_NONE;
            logger.debug("Stop watching phone state");
            try {
                telephonyManager.listen(phoneStateListener, listenFlags);
            } catch (SecurityException se) {
                logger.warn("Failed to listen phone state - {}", se.getMessage());
            }
        }
        return this;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Unregisters the listener if the object is collected while still watching.
        stopWatching();
    }
}
