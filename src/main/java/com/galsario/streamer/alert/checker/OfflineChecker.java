/*
 * Raises an offline alert when the device stays without a usable connection for the configured
 * number of seconds. bind registers a connectivity receiver. Each loss report reschedules a
 * delayed message and each connected-and-available report cancels it. If the message is delivered,
 * handleMessage saves one AlertEvent. onReset unregisters the receiver and drops any pending
 * message.
 */
package com.galsario.streamer.alert.checker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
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

public class OfflineChecker extends AlertRule implements Handler.Callback {

    private static final Logger LOG  = LoggerFactory.getLogger("ST-Alert");

    public static final int CHECK_MSG_WHAT = 100;

    private final Context                   context;
    private final AlertRepository           repository;
    private final Handler                   handler;

    /**
     * Configured delay in seconds, read from the item in bind.
     */
    private long    durationSec;
    private String  alertId;

    public OfflineChecker(Context context, AlertRepository repository, Looper looper) {
        this.context = context;
        this.repository = repository;
        this.handler = new Handler(looper, this);
    }

    @Override
    protected String getType() {
        return "offline";
    }

    @Override
    public void bind(String profileId, String alertId, FulongAlertProfileJson.Item item) {
        LOG.trace("");
        super.bind(profileId, alertId, item);
        this.alertId = alertId;

        try {
            // A missing time unboxes to a NullPointerException, which is caught below, so the
            // receiver is not registered.
            durationSec = item.getTime();
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, intentFilter);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onReset() {
        LOG.trace("");
        super.onReset();
        try {
            context.unregisterReceiver(connectivityReceiver);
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

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The Wi-Fi actions are in the filter, but only connectivity broadcasts that carry
            // network info act on the timer.
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                final NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    if (NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable()) {
                        handler.removeMessages(CHECK_MSG_WHAT);
                    } else {
                        handler.removeMessages(CHECK_MSG_WHAT);
                        // Removing first restarts the countdown on every disconnect report. With a
                        // time of 60, the alert fires 60000 ms after the last such report unless a
                        // connection returns first.
                        handler.sendEmptyMessageDelayed(CHECK_MSG_WHAT, durationSec * 1000);
                    }
                }
            }
        }
    };
}
