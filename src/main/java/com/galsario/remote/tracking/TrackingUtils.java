package com.galsario.remote.tracking;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Value formatting for tracking payloads: values are URL-encoded so that commas and '=' inside
 * them cannot break the key=value list.
 */
public class TrackingUtils {

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * UTF-8 URL encoding; null gives an empty string.
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The value's text, encoded; an unset (null) value gives an empty string.
     */
    public static String format(Object value) {
        return value == null ? "" : encode(String.valueOf(value));
    }
}
