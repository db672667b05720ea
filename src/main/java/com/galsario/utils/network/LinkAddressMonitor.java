/*
 * Reads reportable addresses from the active network's LinkProperties, an API 23 source that
 * covers any transport rather than only Wi-Fi. Start, stop and the connectivity receiver come from
 * WifiAddressMonitor, whose receiver calls readAddresses and passes the result to setAddresses. No
 * hardware address is read here, so every entry carries the bytes of
 * NetworkUtils.DEFAULT_MAC_ADDRESS.
 */
package com.galsario.utils.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.M)
public class LinkAddressMonitor extends WifiAddressMonitor {

    private final static Logger LOG = LoggerFactory.getLogger("ST-Utils");

    private final ConnectivityManager connectivityManager;

    public LinkAddressMonitor(Context context) {
        super(context);
        LOG.trace("");
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected List<NetworkAddress> readAddresses() {

        String name = "UNKNOWN";
        String extra = "";

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            name = info.getTypeName();
            extra = info.getExtraInfo();
        }

        // When the network info has no extra info, or there is no active network info, the
        // configured Wi-Fi SSID is used instead, and that lookup can itself give null.
        if (extra == null)
            extra = getConnectedSsid();

        String mac = NetworkUtils.DEFAULT_MAC_ADDRESS;
        // Strips the colons so parseMacAddress sees plain hex: "02:00:00:00:00:00" becomes
        // "020000000000", which parses to six bytes {0x02, 0, 0, 0, 0, 0}.
        mac = mac.toUpperCase(Locale.US).replaceAll("[:]", "");
        byte[] macValue = NetworkUtils.parseMacAddress(mac);

        List<NetworkAddress> nlist = new ArrayList<>();

        LinkProperties prop = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
        if (prop != null) {
            for (LinkAddress addr : prop.getLinkAddresses()) {
                InetAddress inet = addr.getAddress();
                // Link-local (such as fe80::), loopback and wildcard addresses are skipped, so
                // only addresses usable on the network are listed.
                if (inet.isLinkLocalAddress() || inet.isLoopbackAddress() || inet.isAnyLocalAddress()) {
                    continue;
                }
                // Each entry shares the same name, extra text and macValue array instance.
                nlist.add(new NetworkAddress(inet, macValue, name, extra));
            }
        }

        return nlist;
    }
}
