package com.galsario.streamer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

/**
 * Follows the connectivity broadcast and tells the subclass when the active network comes up or
 * goes away. register delivers on the given handler's thread.
 */
public abstract class NetworkChangeReceiver extends BroadcastReceiver {

    protected abstract void onConnected(Context context, NetworkInfo networkInfo);

    protected abstract void onDisconnected(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info != null && info.isConnected()) {
            onConnected(context, info);
        } else {
            onDisconnected(context);
        }
    }

    public void register(Context context, Handler handler) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, handler);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }
}
