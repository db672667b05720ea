/*
 * Raises an online alert once the device has kept a connection for the configured number of
 * seconds. bind listens for network changes through a default network callback on API 24 and
 * above, or through a connectivity broadcast receiver below that. Each connect restarts a delayed
 * message, each loss cancels it, and a delivered message saves one AlertEvent. onReset undoes the
 * same registration and drops the pending message.
 */
package com.galsario.streamer.alert.checker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.galsario.fulong.json.FulongAlertProfileJson;
import com.galsario.streamer.alert.AlertEvent;
import com.galsario.streamer.alert.AlertRepository;
import com.galsario.streamer.alert.AlertRule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineChecker extends AlertRule implements Handler.Callback {

    private static final Logger LOG  = LoggerFactory.getLogger("ST-Alert");

    public static final int CHECK_MSG_WHAT = 100;

    private final Context                   context;
    /**
     * Fetched once in the constructor and used only on the API 24 and above path.
     */
    private       ConnectivityManager       connectivityManager;
    private final AlertRepository           repository;
    private final Handler                   handler;
    private ConnectivityManager.NetworkCallback networkCallback;

    private long    durationSec;
    private String  alertId;

    public OnlineChecker(Context context, AlertRepository repository, Looper looper) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.repository = repository;
        this.handler = new Handler(looper, this);
    }

    /**
     * Creates the callback lazily and then returns the same instance every time. onReset relies on
     * this, because unregisterNetworkCallback must receive the object that was registered.
     */
    private ConnectivityManager.NetworkCallback getNetworkCallback() {
        if (networkCallback != null) {
            return networkCallback;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                LOG.trace("connected");
                // A new default network restarts the countdown. With a time of 60, the event is
                // saved 60000 ms later unless the network is lost first.
                handler.removeMessages(CHECK_MSG_WHAT);
                handler.sendEmptyMessageDelayed(CHECK_MSG_WHAT, durationSec * 1000);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                LOG.trace("disconnected");
                // Both loss callbacks cancel the countdown, so a connection shorter than the
                // configured time raises nothing.
                handler.removeMessages(CHECK_MSG_WHAT);
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                LOG.trace("disconnected");
                handler.removeMessages(CHECK_MSG_WHAT);
            }
        };
        return networkCallback;
    }

    @Override
    protected String getType() {
        return "online";
    }

    @Override
    public void bind(String profileId, String alertId, FulongAlertProfileJson.Item item) {
        LOG.trace("");
        super.bind(profileId, alertId, item);
        this.alertId = alertId;

        try {
            // A missing time unboxes to a NullPointerException, which is caught below, so nothing
            // is registered.
            durationSec = item.getTime();
            LOG.trace("duration:{} s", durationSec);
            // The platform choice here must match the one in onReset, since each branch there
            // undoes only its own kind of registration.
            final int SDK_INT = android.os.Build.VERSION.SDK_INT;
            if (SDK_INT >= 24) { // N android Nougat(API 24)
                connectivityManager.registerDefaultNetworkCallback(getNetworkCallback());
            } else {
                final IntentFilter intentFilter = new IntentFilter();
                // Raw action strings for the Wi-Fi broadcasts; the receiver acts only on
                // CONNECTIVITY_ACTION.
                intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                intentFilter.addAction("android.net.wifi.STATE_CHANGE");
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(receiver, intentFilter);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onReset() {
        LOG.trace("");
        super.onReset();
        try {
            final int SDK_INT = android.os.Build.VERSION.SDK_INT;
            if (SDK_INT >= 24) { // N android Nougat(API 24)
                connectivityManager.unregisterNetworkCallback(getNetworkCallback());
            } else {
                context.unregisterReceiver(receiver);
            }
            handler.removeMessages(CHECK_MSG_WHAT);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (CHECK_MSG_WHAT == msg.what) {
            // Saves a new event each time the message is delivered; this class writes no closing
            // result for it.
            final AlertEvent event = new AlertEvent(profileId, alertId, getType());
            repository.saveEvent(event);
            return true;
        }
        return false;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                final NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    // Same rule as the callback: a connected and available network restarts the
                    // countdown, and anything else cancels it.
                    if (NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable()) {
                        LOG.trace("connected");
                        handler.removeMessages(CHECK_MSG_WHAT);
                        handler.sendEmptyMessageDelayed(CHECK_MSG_WHAT, durationSec * 1000);
                    } else {
                        LOG.trace("disconnected");
                        handler.removeMessages(CHECK_MSG_WHAT);
                    }
                }
            }
        }
    };
}
