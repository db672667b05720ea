/*
 * Adds change detection on top of the interface poller. startMonitoring starts the parent's
 * 15-second poll, registers this object as a listener on its own parent, and registers a
 * connectivity broadcast receiver that calls refresh for an immediate rescan. Each list reaching
 * onAddressesChanged is compared with knownAddresses. It builds string lists of all current, newly
 * seen and vanished host addresses, hands them to the optional ChangeListener, and then keeps the
 * new list as the baseline for the next comparison.
 */
package com.galsario.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkChangeMonitor extends PollingAddressMonitor implements AddressListener {

    private final static Logger LOG = LoggerFactory.getLogger("ST-Utils");

    private final Context context;
    /**
     * Baseline from the previous report. It starts empty, so in the first non-empty report every
     * address counts as new.
     */
    private final List<NetworkAddress> knownAddresses = new ArrayList<>();
    private NetworkChangeReceiver receiver;
    /**
     * Single optional receiver of diffs; while it is null, diffs are computed and the baseline is
     * still updated.
     */
    private ChangeListener listener;

    public NetworkChangeMonitor(Context context) {
        this.context = context;
    }

    public interface ChangeListener {
        public void onAddressDiff(List<String> coherenceList, List<String> newList, List<String> disconnectList);
    }

    //coherenceList: "all"  => coherence + new
    //newList: "adding" => new
    //disconnectList: "removing" => disconnect

    @Override
    public void onAddressesChanged(List<NetworkAddress> addresses) {
        LOG.info("Network updated size:{}", addresses.size());
        // When isSameAddressList judges the lists equal, the listener is not called and the
        // baseline stays as it was.
        if (isSameAddressList(addresses, this.knownAddresses))
            return;

        List<String> coherenceList = new ArrayList<>();
        List<String> newList = new ArrayList<>();
        List<String> disconnectList = new ArrayList<>();

        // Example: known {A, B} and incoming {B, C} give coherence [B, C], new [C], disconnect
        // [A]. An empty incoming list leaves coherence and new empty and reports every known
        // address as disconnected.
        if (!addresses.isEmpty()) {
            for (NetworkAddress a : addresses) {
                LOG.trace("Network address {}", a.address.getHostAddress());
                coherenceList.add(a.address.getHostAddress());
                if (!a.isContainedIn(this.knownAddresses)) {
                    newList.add(a.address.getHostAddress());
                }
            }
            for (NetworkAddress a : this.knownAddresses) {
                if (!a.isContainedIn(addresses))
                    disconnectList.add(a.address.getHostAddress());
            }
        } else {
            for (NetworkAddress a : this.knownAddresses) {
                disconnectList.add(a.address.getHostAddress());
            }
        }

        if (this.listener != null) {
            this.listener.onAddressDiff(coherenceList, newList, disconnectList);
        }

        // The baseline is replaced only after the listener returns, so if the listener throws, the
        // old list stays and the same change is diffed again next time.
        this.knownAddresses.clear();
        this.knownAddresses.addAll(addresses);
    }

    @Override
    public synchronized void startMonitoring() {
        super.startMonitoring();

        // Registering on its own parent routes every published list through the diff in
        // onAddressesChanged.
        super.addListener(this);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkChangeReceiver();
        // Each connectivity broadcast triggers refresh, so a network switch is seen at once rather
        // than at the next 15-second poll.
        context.registerReceiver(receiver, filter);
    }

    @Override
    public synchronized void stopMonitoring() {
        // The null check lets stop run when no receiver is registered; Android throws
        // IllegalArgumentException when asked to unregister a receiver it does not hold.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        super.removeListener(this);
        super.stopMonitoring();
    }

    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }
}
