/*
 * Lists the device's IP addresses over all network interfaces, leaving out loopback, link-local
 * and wildcard ones, and pairs each with its interface's hardware address and name.
 * collectAddresses walks every interface through addAddresses, skips any interface that throws
 * SocketException, and returns whatever was gathered if the enumeration itself fails.
 * getPrimaryAddress sorts that list with IpAddresses.ADDRESS_COMPARATOR and takes the first entry.
 * Separate helpers check for an active network connection, turn hex text into bytes and strip an
 * IPv6 zone suffix.
 */
package com.galsario.streamer.utils;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresPermission;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtils {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    /**
     * Ordering delegates to IpAddresses.ADDRESS_COMPARATOR, and equality uses the address
     * alone.
     */
    public static class InterfaceAddress implements Comparable<InterfaceAddress> {
        public InetAddress address;
        public byte[]      hardwareAddress;
        public String      displayName;

        public InterfaceAddress(InetAddress address, byte[] hardwareAddress, String displayName) {
            this.address = address;
            this.hardwareAddress = hardwareAddress;
            this.displayName = displayName;
        }

        @Override
        public int compareTo(InterfaceAddress o) {
            return IpAddresses.ADDRESS_COMPARATOR.compare(this.address, o.address);
        }

        /**
         * Only the address is compared, so two entries for the same address on different
         * interfaces are equal.
         */
        @Override
        public boolean equals(Object o) {
            if ( !(o instanceof InterfaceAddress)) {
                return false;
            }

            InterfaceAddress o1 = (InterfaceAddress)o;
            return this.address.equals(o1.address);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(this.address, this.displayName);
            result = result * 31 + Arrays.hashCode(this.hardwareAddress);
            return result;
        }
    }

    /**
     * Gives the position of c among the uppercase hex digits, 0 to 15; hexToBytes upper-cases its
     * input first, because lowercase letters are not in the lookup string.
     */
    private static byte hexValue(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    private static void addAddresses(List<InterfaceAddress> result, NetworkInterface networkInterface) throws SocketException {
        String name;
        // Uses the display name, or the interface name when the display name is null or empty.
        if (!TextUtils.isEmpty(name = networkInterface.getDisplayName())) {
            // use displayName
        } else {
            name = networkInterface.getName();
        }

        // One hardware address array is read per interface and shared by every entry made from it;
        // NetworkInterface returns null when the interface has none.
        byte[] hardwareAddress = networkInterface.getHardwareAddress();
        Enumeration<InetAddress> iter = networkInterface.getInetAddresses();
        while (iter.hasMoreElements()) {
            InetAddress address = iter.nextElement();
            if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()) {
                // Skip
            } else {
                result.add(new InterfaceAddress(address, hardwareAddress, name));
            }
        }
    }

    /**
     * Sorts the freshly collected list in place and returns its lowest entry, or null when no
     * address qualified.
     */
    public static InterfaceAddress getPrimaryAddress(Context context) {
        List<InterfaceAddress> list = getAddresses();

        Collections.sort(list);

        if (list.isEmpty()) {
            return null;
        } else {
            return list.get(0);
        }
    }

    public static List<InterfaceAddress> getAddresses() {
        return collectAddresses();
    }

    private static List<InterfaceAddress> collectAddresses() {
        List<InterfaceAddress> result = new ArrayList<>();
        // Any exception while enumerating interfaces ends the scan and returns the addresses found
        // so far, which may be an empty list.
        try {
            Enumeration<NetworkInterface> iter = NetworkInterface.getNetworkInterfaces();
            while (iter.hasMoreElements()) {
                NetworkInterface networkInterface = iter.nextElement();
                try {
                    addAddresses(result, networkInterface);
                } catch (SocketException e) {
                    continue;
                }
            }
        } catch (Exception e) {
            // Ignore exception
        }
        return result;
    }

    /**
     * Null or empty input returns null. Each pair of characters becomes one byte, high nibble
     * first: "1f" upper-cases to "1F", giving 1<<4 | 15 = 0x1F. With an odd length the last
     * character is ignored.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.equals("")) {
            return null;
        }
        String stripedStr = hex.toUpperCase(Locale.US);
        byte[] bytes = new byte[stripedStr.length() / 2];
        char[] chars = stripedStr.toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (((hexValue(chars[i * 2]) & 0x0F) << 4)
                    | (hexValue(chars[i * 2 + 1]) & 0x0F));
        }
        return bytes;
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    public static boolean isNetworkConnected(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            // From API 23 on, a non-null active network counts as connected. Older releases ask
            // the active NetworkInfo, and a missing one leaves the result false through the caught
            // NullPointerException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = (cm.getActiveNetwork() != null);
            } else {
                try {
                    result = cm.getActiveNetworkInfo().isConnected();
                } catch (NullPointerException unused) {
                    // no active network
                }
            }
        }
        return result;
    }

    /** Strip zone id of given {@code ip6addr}. */
    public static String stripZoneId(String ip6addr) {
        // Keeps the text before the first '%', so "fe80::1%wlan0" becomes "fe80::1"; input without
        // '%' comes back unchanged.
        return ip6addr == null ? null : ip6addr.split("%")[0];
    }
}
