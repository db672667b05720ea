/*
 * Converts between bytes and uppercase hex text, and reads NUL-terminated UTF-8 strings from byte
 * arrays. Every hex writer goes through appendHexByte. For null input the hex writers return an
 * empty string, while the readers and hexToBytes return null.
 */
package com.galsario.streamer.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class HexUtils {
    private final static String HEX_CHARS = "0123456789ABCDEF";
    private final static Charset UTF8 = Charset.forName("UTF-8");

    private static void appendHexByte(StringBuffer sbuf, byte b) {
        // Masking after the shift removes sign extension: (byte)0xAB is -85, -85 >> 4 is -6, and
        // -6 & 0x0F is 10, which gives A.
        sbuf.append(HEX_CHARS.charAt((b >> 4)&0x0F));
        sbuf.append(HEX_CHARS.charAt(b&0x0F));
    }

    public static String toHex(byte[] in) {
        if (in == null) return "";

        return toHexRange(in, 0, in.length);
    }

    public static String toHexRange(byte[] bytes, int offset, int count) {
        if (bytes == null) return "";

        StringBuffer sbuf = new StringBuffer(count*2);
        // The end is clamped to the array length, so a count that runs past the end simply stops
        // early.
        int end = Math.min(offset + count, bytes.length);
        for (int i=offset; i<end; i++)
            appendHexByte(sbuf, bytes[i]);
        return sbuf.toString();
    }

    public static String toHexCompact(byte[] in) {
        if (in == null || in.length==0) return "";

        int len = in.length;
        StringBuffer sbuf = new StringBuffer(len * 2);
        boolean leadingZero = true;
        for (int i=0; i<len; i++) {
            byte b = in[i];
            // Leading zero bytes are skipped until the first non-zero byte, but the last byte is
            // always written. So {0,0,0x1F,0} gives 1F00, and an all-zero array gives 00.
            if (!leadingZero || b != 0 || i >= len-1) {
                appendHexByte(sbuf, b);
                leadingZero = false;
            }
        }
        return sbuf.toString();
    }

    public static String readBoundedString(byte[] in, int offset, int count) {
        if (in == null) return null;
        // A window that falls outside the array returns null. Inside it, the string ends at the
        // first NUL or at offset+count, and count 0 gives an empty string.
        if (offset<0 || offset>=in.length) return null;
        if (offset+count > in.length) return null;

        int sOffset = offset;
        int end = offset+count;
        while (sOffset<end && in[sOffset]!=0) sOffset++;
        return new String(in, offset, sOffset-offset, UTF8);
    }

    public static String readCString(byte[] in) {
        if (in == null) return null;

        int len = 0;
        while (len < in.length && in[len] != 0) len++;
        return new String(in, 0, len, StandardCharsets.UTF_8);
    }

    public static byte[] hexToBytes(String hexStr) throws Exception {
        if (hexStr == null) return null;
        // Odd-length input gets a leading 0, so "ABC" becomes {0x0A, 0xBC}. A pair that is not hex
        // makes Integer.valueOf throw NumberFormatException.
        if (hexStr.length() % 2 != 0) hexStr = "0" + hexStr;

        int len = hexStr.length()/2;
        byte[] result = new byte[len];
        for (int i=0; i<len; i++) {
            String s = hexStr.substring(i*2,i*2+2);
            result[i] = (byte)(Integer.valueOf(s, 16).intValue());
        }
        return result;
    }
}
