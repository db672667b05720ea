/*
 * Maps numeric status codes to localized status strings, with a fallback default text.
 */
package com.galsario.streamer.service;

import android.content.Context;

import com.galsario.streamer.R;

/**
 * Utility class for categorizing the session status and text.
 */
public class SessionStatusText {
    
    /**
     * Codes 1 and 3 give the primary text, 2 the text with detail, and 100 the secondary text; any
     * other code gives the default text.
     */
    public static String getStatusText(Context context, int httpStatus) {
        String text;

        if (httpStatus == 1 || httpStatus == 3) {
            text = context.getString(R.string.status_primary);
        } else if (httpStatus == 2) {
            text = context.getString(R.string.status_with_detail, context.getString(R.string.status_detail));
        } else {
            if (httpStatus == 100) {
                text = context.getString(R.string.status_secondary);
            } else {
                text = context.getString(R.string.status_default);
            }
        }
        return text;
    }

    /**
     * Only mode chooses the text: 2 or 4 gives primary, 3 gives detail, 5 or 6 gives secondary,
     * and anything else gives default. For example, mode 4 gives the primary text whatever status
     * is.
     */
    public static String getStatusTextForMode(Context context, int status, int mode) {
        String text;

        if (mode == 2 || mode == 4) {
            text = context.getString(R.string.status_primary);
        } else if (mode == 3) {
            text = context.getString(R.string.status_with_detail, context.getString(R.string.status_detail));
        } else if (mode == 5 ||
                mode == 6) {
            text = context.getString(R.string.status_secondary);
        } else {
            text = context.getString(R.string.status_default);
        }
        return text;
    }

}
