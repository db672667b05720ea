/*
 * Orders IP addresses. ADDRESS_COMPARATOR puts every IPv4 address before any IPv6 one, then
 * compares the raw address bytes within one family through BYTES_COMPARATOR.
 */
package com.galsario.streamer.utils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Comparator;

/**
 * IP Address Helper
 */
public class IpAddresses {
    public static final int IPV4_VERSION = 4;
    public static final int IPV6_VERSION = 6;

    public static int ipVersion(InetAddress addr) {
        // Anything that is not an Inet6Address counts as IPv4.
        return addr instanceof Inet6Address ? IPV6_VERSION : IPV4_VERSION;
    }

    /**
     * Shorter arrays sort first; for equal lengths the first differing byte decides, and identical
     * content compares as 0.
     */
    public static final Comparator<byte[]> BYTES_COMPARATOR = (a, b) -> {
        int lenDiff = a.length - b.length;
        if (lenDiff!=0) return lenDiff;
        for (int i=0; i<a.length; i++) {
            int diff = a[i] - b[i];
            if (diff!=0) return diff;
        }
        return 0;
    };

    public static final Comparator<Inet6Address> IPV6_COMPARATOR = (a, b) -> {
        return BYTES_COMPARATOR.compare(a.getAddress(), b.getAddress());
    };

    public static final Comparator<Inet4Address> IPV4_COMPARATOR = (a, b) -> {
        return BYTES_COMPARATOR.compare(a.getAddress(), b.getAddress());
    };

    public static final Comparator<InetAddress> ADDRESS_COMPARATOR = (a, b) -> {
        int av = ipVersion(a);
        int bv = ipVersion(b);
        // 4 - 6 is negative, so IPv4 sorts ahead of IPv6.
        if (av!=bv) return av-bv;
        if (av!=IPV6_VERSION)
            return IPV4_COMPARATOR.compare((Inet4Address)a, (Inet4Address)b);
        else
            return IPV6_COMPARATOR.compare((Inet6Address)a, (Inet6Address)b);
    };
}
