/*
 * Boolean checks on a mode that may be null; each one returns false for null. isActive accepts
 * every value except MODE_UNSET, including OFF and unknown values. isVisible means ON or LASER,
 * isInteractive means only LASER, isExclusive only ON and isHidden only OFF.
 */
package com.galsario.streamer.overlay;

import androidx.annotation.Nullable;

public final class OverlayModes {
    public static boolean isVisible(@Nullable Integer mode) {
        if (mode == null) {
            return false;
        }
        return OverlayMode.MODE_ON == mode || OverlayMode.MODE_LASER == mode;
    }

    public static boolean isActive(@Nullable Integer mode) {
        if (mode == null) {
            return false;
        }
        return mode != OverlayMode.MODE_UNSET;
    }

    public static boolean isInteractive(@Nullable Integer mode) {
        if (mode == null) {
            return false;
        }
        return OverlayMode.MODE_LASER == mode;
    }

    public static boolean isHidden(@Nullable Integer mode) {
        if (mode == null) {
            return false;
        }
        return mode == OverlayMode.MODE_OFF;
    }

    public static boolean isExclusive(@Nullable Integer mode) {
        if (mode == null) {
            return false;
        }
        return OverlayMode.MODE_ON == mode;
    }
}
