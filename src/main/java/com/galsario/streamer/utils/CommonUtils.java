/*
 * Offers static helpers: hex dumps of byte arrays and ByteBuffers, the device boot time, parsing a
 * number after a colon, and converting "yyyy-MM-dd HH:mm:ss" timestamps between the default zone
 * and UTC. It also offers random integers from one shared SecureRandom and locale-based percent
 * parsing. Parsing methods swallow their failures and return a fallback (-1, "" or 0) instead of
 * throwing.
 */
package com.galsario.streamer.utils;

import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common utility functions
 */
public class CommonUtils {

    /**
     * Group 1 is a run without ':' or '*'. An optional colon follows, then an optional group 2.
     * "host:8080" gives group 1 "host" and group 2 "8080".
     */
    private static final String TOKEN_PATTERN = "([^:*]+):?([^:*]+)?";

    /**
     * Both random methods share this one generator.
     */
    private static final Random RANDOM = new SecureRandom();

    /*
       Convert byte array to hex string
    */
    public static String bytesToHex(byte[] bytes) {
        // Null yields the text "null" rather than a null reference.
        if (bytes == null) {
            return "null";
        }
        return bytesToHexRange(bytes, 0, bytes.length);
    }

    /*
       Convert a range of byte array to hex string
    */
    public static String bytesToHexRange(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            return "null";
        }
        // length is clamped to the array size, so an oversized request dumps at most bytes.length
        // bytes.
        length = Math.min(length, bytes.length);
        // Dumps over 32 bytes break after every 16th byte. Shorter ones stay on one line, so
        // {0x01, 0xab} gives "01 ab".
        boolean multiline = length > 32;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; ++i) {
            sb.append(String.format(Locale.US, "%02x", bytes[offset + i]));
            if ( (i+1) % 16 == 0 && multiline )
                sb.append("\n");
            else
                sb.append(" ");
        }
        // trim drops the separator left after the last byte.
        return sb.toString().trim();
    }

    /*
       Convert a range of byte buffer to hex string
    */
    public static String byteBufferToHexRange(ByteBuffer buffer, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        // pos is the exclusive end index. Because (i+1) uses the absolute index, line breaks fall
        // on buffer offsets that are multiples of 16.
        int pos = offset + length;
        boolean multiline = length > 32;
        for (int i = offset; i < pos; ++i) {
            // Absolute get(i) does not move the position. The rewind after the loop still resets
            // it to zero, so any position the caller had set is lost.
            sb.append(String.format(Locale.US, "%02x", buffer.get(i)));
            if ( (i+1) % 16 == 0 && multiline )
                sb.append("\n");
            else
                sb.append(" ");
        }
        ((Buffer) buffer).rewind();
        return sb.toString().trim();
    }


    /*
        Get the wall-clock time in milliseconds at which the device booted.
        See {@link android.os.SystemClock#elapsedRealtime()}
     */
    public static long bootTimeMillis() {
        // Subtracting the time since boot, sleep included, from the current wall time gives the
        // boot instant. The result shifts if the wall clock is changed.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    public static int parseTrailingInt(String host) {
        // -1 is returned for null input, a missing or non-numeric part after the colon, or a zero
        // value.
        int port = -1;
        if (host != null) {
            Pattern pattern = Pattern.compile(TOKEN_PATTERN);
            Matcher matcher = pattern.matcher(host);
            if (matcher.find()) {
                try {
                    // With no colon part, group(2) is null. parseInt then throws
                    // NumberFormatException, which is caught and leaves -1.
                    port = Integer.parseInt(matcher.group(2));
                    // Zero is treated like a missing number.
                    if (port == 0) {
                        port = -1;
                    }
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }
        }
        return port;
    }

    public static String localToUtc(String value) {
        try {
            // The value is read as default-zone local time and then reformatted with the zone
            // switched to UTC. In a zone two hours ahead, 10:00:00 becomes 08:00:00.
            SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            local.setTimeZone(TimeZone.getDefault());

            Date date = null;
            // If value is blank, return a corrected UTC representation of current time
            if (value == null || value.length() <= 0) {
                // Blank input stands for now.
                date = new Date();
            } else {
                date = local.parse(value);
            }
            if (date != null) {
                local.setTimeZone(TimeZone.getTimeZone("UTC"));
                return local.format(date);
            }
        } catch (Exception e) {
            // do nothing
        }
        // Any parse error lands here as an empty string.
        return "";
    }

    public static int nextRandomInt(int max) {
        // Returns 0 to max-1. A max of zero or less throws IllegalArgumentException.
        return RANDOM.nextInt(max);
    }

    public static int nextRandomInRange(int min, int max) {
        // Both ends are inclusive: min 3 and max 5 calls nextInt(3), giving 0 to 2, then adds 3 to
        // give 3 to 5.
        return RANDOM.nextInt((max - min) + 1) + min;
    }

    public static float parsePercent(String value) {
        // Uses the default locale's percent style, so "50%" parses as 0.5 where that style
        // applies.
        NumberFormat numberFormat = NumberFormat.getPercentInstance(Locale.getDefault());
        try {
            Number retNum = numberFormat.parse(value);
            if (retNum != null)
                return retNum.floatValue();
        } catch (ParseException e) {
        }
        // A ParseException, or a null result, falls through to 0.
        return 0.f;
    }

    public static String utcToLocal(String utcTime) {
        try {
            // This mirrors localToUtc in reverse. Blank input is not replaced by the current time;
            // it fails to parse and yields "".
            SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            gmt.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date = gmt.parse(utcTime);
            if (date != null) {
                gmt.setTimeZone(TimeZone.getDefault());
                return gmt.format(date);
            }
        } catch (Exception e) {
            // do nothing
        }
        return "";
    }
}
