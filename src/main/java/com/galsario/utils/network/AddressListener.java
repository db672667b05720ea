/*
 * Callback that receives a complete list of current network addresses.
 */
package com.galsario.utils.network;

import java.util.List;

public interface AddressListener {
    public void onAddressesChanged(List<NetworkAddressMonitor.NetworkAddress> addresses);
}
