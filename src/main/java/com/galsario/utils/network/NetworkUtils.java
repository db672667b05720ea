/*
 * Static helpers for reading the active network's type and connection state, converting MAC
 * addresses between hex strings and bytes, and turning an int-packed IPv4 address into an
 * InetAddress. The monitors use parseMacAddress and intToInetAddress when they build
 * NetworkAddress entries.
 */
package com.galsario.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.annotation.RequiresPermission;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtils {
	private final static Logger LOG = LoggerFactory.getLogger("ST-Utils");

    public static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00"; //Default reference address to use when MAC unavailable
	
	/**
	 * Expects an upper-case hex digit. Any other character gives indexOf's -1, cast to byte -1.
	 */
	private static byte hexDigitValue(char ch) {
		return (byte) "0123456789ABCDEF".indexOf(ch);
	}

	/**
	 * Returns -1 on any failure, including no active network, where getActiveNetworkInfo returns
	 * null and the resulting exception is caught.
	 */
	public static int getActiveNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo().getType();
		} catch (Exception e) {
			LOG.warn("failed to get active network info - {}", e.getMessage());
		}
		return -1;
	}

	/**
	 * Returns null on any failure, in the same way as getActiveNetworkType.
	 */
	public static String getActiveNetworkTypeName(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo().getTypeName();
		} catch (Exception e) {
			LOG.warn("failed to get active network info - {}", e.getMessage());
		}
		return null;
	}

	/**
	 * Input must be hex digits without separators. An odd length drops the last digit through
	 * integer division, and an empty string gives an empty array.
	 */
	public static byte[] parseMacAddress(String macAddress) {
		macAddress = macAddress.toUpperCase(Locale.US);
		int hexCount = macAddress.length();
		int byteCount = hexCount / 2;
		char[] hex = macAddress.toCharArray();
		byte[] mac = new byte[byteCount];
		for (int i = 0; i < byteCount; i++) {
			int msb = hexDigitValue(hex[i * 2]) << 4;
			int lsb = hexDigitValue(hex[i * 2 + 1]) & 0xff;
			// Example for "A5": msb = 10 << 4 = 160, lsb = 5, so 160 | 5 = 165, stored as byte
			// 0xA5 (-91).
			mac[i] = (byte) (msb | lsb);
		}
		return mac;
	}
	
	public static String formatMacAddress(byte[] mac) {
		StringBuffer sb = new StringBuffer();
		try {
			for (byte i : mac) {
				sb.append(String.format(Locale.US, "%02X:", i));
			}
			// The trailing colon is replaced by a space and then trimmed off, so {0x02,0,0,0,0,0}
			// becomes "02:00:00:00:00:00". An empty array makes setCharAt(-1) throw, and a null
			// array throws on iteration; both cases return the default address.
			sb.setCharAt(sb.length() - 1, ' ');
		} catch (Exception e) {
			return DEFAULT_MAC_ADDRESS;
		}
		return sb.toString().trim();
	}
	
	/**
	 * The first octet sits in the lowest byte. For example, 0x0100A8C0 gives bytes C0 A8 00 01,
	 * which is 192.168.0.1.
	 */
	public static InetAddress intToInetAddress(int hostAddress) throws UnknownHostException {
		byte[] addressBytes = {
		    (byte)(0xff & hostAddress),
		    (byte)(0xff & (hostAddress >> 8)),
		    (byte)(0xff & (hostAddress >> 16)),
		    (byte)(0xff & (hostAddress >> 24))
		};
		return InetAddress.getByAddress(addressBytes);
	}

	@RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
	public static boolean isNetworkConnected(Context context) {

		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connMgr != null) {
			// On API 23 and later, having any active network counts as connected. Older releases
			// ask NetworkInfo.isConnected and treat a null network info as not connected.
			if (Build.VERSION.SDK_INT >= 23) {
				return (connMgr.getActiveNetwork() != null);
			} else {
				try {
					return connMgr.getActiveNetworkInfo().isConnected();
				} catch (NullPointerException e) {
					LOG.trace("Failed to get active network info - {}", e.getMessage());
					return false;
				}
			}

		} else
			return false;

	}

}
