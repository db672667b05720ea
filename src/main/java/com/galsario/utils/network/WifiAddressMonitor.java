/*
 * Reports the device's Wi-Fi IPv4 address taken from WifiManager, with no polling. startMonitoring
 * registers a receiver for connectivity-change broadcasts, and each broadcast re-reads the address
 * through readAddresses and publishes it with setAddresses. The started flag keeps start and stop
 * from running twice. The nested factory returns LinkAddressMonitor on API 23 and later, which
 * overrides readAddresses but reuses this class's receiver and lifecycle.
 */
package com.galsario.utils.network;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WifiAddressMonitor extends NetworkAddressMonitor {
    private final static Logger LOG = LoggerFactory.getLogger("ST-Utils");

    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    private boolean started = false;

    private WifiChangeReceiver receiver;

    /**
     * Callers get a LinkAddressMonitor on API 23+ and this class below it. Both are typed as
     * WifiAddressMonitor.
     */
    public static class WifiAddressMonitorFactory {

        public WifiAddressMonitor create(Context ctx) {
            if (Build.VERSION.SDK_INT >= 23) {
                return new LinkAddressMonitor(ctx);
            } else {
                return new WifiAddressMonitor(ctx);
            }
        }

    }


    public WifiAddressMonitor(Context context) {
        LOG.trace("");
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public synchronized void startMonitoring() {
        LOG.trace("");

        if (started) {
            LOG.warn("Already started");
            return;
        }
        // This literal is the value of ConnectivityManager.CONNECTIVITY_ACTION, the same action
        // NetworkChangeMonitor listens for.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

        receiver = new WifiChangeReceiver();

        context.registerReceiver(receiver, intentFilter);
        started = true;
    }

    @Override
    public synchronized void stopMonitoring() {
        LOG.trace("");

        if (!started) {
            LOG.warn("Already stopped");
            return;
        }

        // The flag is cleared before unregistering. A receiver left null by an earlier failure is
        // skipped rather than unregistered.
        started = false;

        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Finds the SSID by matching the current connection's network id against the configured
     * networks. It returns null when that list is unavailable or no entry matches.
     */
    @SuppressLint("MissingPermission")
    protected String getConnectedSsid() {
        WifiInfo winfo = wifiManager.getConnectionInfo();
        List<WifiConfiguration> configuredList = wifiManager.getConfiguredNetworks();
        if (configuredList == null) {
            return null;
        }
        for (WifiConfiguration c : configuredList) {
            if (c.networkId == winfo.getNetworkId()) {
                return c.SSID;
            }
        }
        return null;
    }

    /**
     * LinkAddressMonitor overrides this. The version here yields at most one entry.
     */
    protected List<NetworkAddress> readAddresses() {

        String name = "UNKNOWN";
        String extra = "";

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            name = info.getTypeName();
            extra = info.getExtraInfo();
        }

        // With no extra info from the network, the configured SSID is used, which may itself be
        // null.
        if (extra == null)
            extra = getConnectedSsid();

        List<NetworkAddress> nlist = new ArrayList<>();

        // Only a connected active Wi-Fi network yields an address. Switching to mobile data or
        // losing the network produces an empty list, which is still published.
        if (info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI)) {
            WifiInfo winfo = wifiManager.getConnectionInfo();
            // An IP value of 0 means no address has been assigned yet, so nothing is added.
            if (winfo != null && winfo.getIpAddress() != 0) {
                try {
                    // The int holds the first octet in its low byte, which intToInetAddress
                    // unpacks in that order.
                    InetAddress inet = NetworkUtils.intToInetAddress(winfo.getIpAddress());
                    String mac = winfo.getMacAddress();
                    // Colons are removed before parsing, so "02:00:00:00:00:00" becomes
                    // "020000000000" and then six bytes.
                    mac = mac.toUpperCase(Locale.US).replaceAll("[:]", "");
                    byte[] macValue = NetworkUtils.parseMacAddress(mac);
                    nlist.add(new NetworkAddress(inet, macValue, name, extra));
                } catch (UnknownHostException e) {
                    LOG.warn("Failed to get IP address - {}", e.getMessage());
                }
            }
        }

        return nlist;
    }

    public class WifiChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered without a Handler runs on the main thread, so this read and
            // publish happen there.
            setAddresses(readAddresses());
        }
    }

    /**
     * Lets subclasses reach the Context passed to the constructor.
     */
    protected Context getContext() {
        return this.context;
    }

}
