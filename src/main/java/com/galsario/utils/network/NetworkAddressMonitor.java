/*
 * Keeps the current list of network addresses for a subclass that watches the system, and tells
 * registered AddressListeners when the list changes. Subclasses implement startMonitoring and
 * stopMonitoring and feed results through addAddress, addAddresses or setAddresses. Each of these
 * notifies only when the list actually changed. Listeners receive the live internal list, the same
 * object getAddresses returns.
 */
package com.galsario.utils.network;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class NetworkAddressMonitor {
    public static final String TYPE_UNKNOWN = "UNKNOWN";
    public static final String TYPE_NONE    = "";
    public static final String TYPE_WIFI    = "WIFI";

    public static class NetworkAddress {
        public InetAddress address;
        public byte[]      hardwareAddress;
        public String      name;
        @Nullable
        public String      type;

        public NetworkAddress(InetAddress address, byte[] hardwareAddress, String name, String type) {
            this.address         = address;
            this.hardwareAddress = hardwareAddress;
            this.name            = name;
            this.type            = type;
        }

        /**
         * Matches by InetAddress equality only, ignoring name, hardware address and type.
         */
        private boolean isSameAddress(NetworkAddress address) {
            return address != null && this.address.equals(address.address);
        }

        public boolean isContainedIn(List<NetworkAddress> addresses) {
            if (addresses.isEmpty()) return false;
            for (NetworkAddress address : addresses) {
                if (address.isSameAddress(this)) return true;
            }
            return false;
        }
    }

    private final List<NetworkAddress>        addresses = new ArrayList<>();
    private final Vector<AddressListener> listeners = new Vector<>();

    /**
     * Order-insensitive comparison by InetAddress: [A,B] and [B,A] are the same. [A,A] and [A,B]
     * pass the size check and the first loop but fail the second, since B is not in the old list.
     */
    public static boolean isSameAddressList(List<NetworkAddress> oldAddrList, List<NetworkAddress> newAddrList) {
        if (oldAddrList.size() != newAddrList.size()) return false;

        for (NetworkAddress oldAddr : oldAddrList) {
            if (!oldAddr.isContainedIn(newAddrList)) return false;
        }

        for (NetworkAddress newAddr : newAddrList) {
            if (!newAddr.isContainedIn(oldAddrList)) return false;
        }

        return true;
    }

    /**
     * Calls listeners newest first, from a snapshot taken under the lock, so a listener may add or
     * remove listeners during the callback without changing this round.
     */
    private void notifyListeners() {
        Object[] snapshot;
        synchronized (listeners) {
            snapshot = listeners.toArray();
        }
        for (int i = snapshot.length - 1; i >= 0; i--) {
            ((AddressListener) snapshot[i]).onAddressesChanged(addresses);
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected void addAddress(NetworkAddress address) {
        // contains uses NetworkAddress.equals, which is not overridden, so only the very same
        // object counts as already present.
        if (!addresses.contains(address)) {
            addresses.add(address);
            notifyListeners();
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected void addAddresses(List<NetworkAddress> addresses) {
        boolean added = false;
        for (NetworkAddress address : addresses) {
            if (!this.addresses.contains(address)) {
                this.addresses.add(address);
                added = true;
            }
        }
        // A batch triggers one notification, and only if at least one entry was new.
        if (added) notifyListeners();
    }

    public void addListener(AddressListener listener) {
        if (listener == null) return;
        synchronized (listeners) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }
        // The listener is called at once with the current list, even if it was already registered.
        listener.onAddressesChanged(addresses);
    }

    public List<NetworkAddress> getAddresses() {
        return addresses;
    }

    public void removeListener(AddressListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected void setAddresses(List<NetworkAddress> addresses) {
        // Replaces the list only when the InetAddress sets differ; a change limited to name, type
        // or hardware address is neither stored nor reported.
        if (!isSameAddressList(this.addresses, addresses)) {
            this.addresses.clear();
            this.addresses.addAll(addresses);
            notifyListeners();
        }
    }

    public abstract void startMonitoring();

    public abstract void stopMonitoring();
}
