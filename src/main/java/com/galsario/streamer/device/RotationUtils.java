package com.galsario.streamer.device;

import android.view.Surface;

public final class RotationUtils {
    /**
     * Converts a Surface.ROTATION_ constant (0, 1, 2, 3)
     * into an equivalent rotation in degrees in the range [0, 90, 180, 270].
     */
    public static int rotationToDegree(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        // Unknown values map to 0 instead of throwing.
        return 0;
    }

    /**
     * Converts a degree in the range [0, 90, 180, 270]
     * into equivalent Surface.ROTATION_ constant (0, 1, 2, 3).
     */
    public static int degreeToRotation(int degree) {
        // Normalizing first maps e.g. -90 to ROTATION_270 and 450 to ROTATION_90. Values that are
        // not multiples of 90 throw.
        switch (normalizeDegree(degree)) {
            case 0:
                return Surface.ROTATION_0;
            case 90:
                return Surface.ROTATION_90;
            case 180:
                return Surface.ROTATION_180;
            case 270:
                return Surface.ROTATION_270;
        }
        throw new IllegalArgumentException("invalid degree: " + degree);
    }

    /**
     * Converts a Surface.ROTATION_ constant (0, 1, 2, 3) to a well defined rotation (0, 1, 2, 3)
     */
    public static int normalizeSurfaceRotation(int orientation) {
        switch (orientation) {
            case Surface.ROTATION_90:
                return 1;
            case Surface.ROTATION_180:
                return 2;
            case Surface.ROTATION_270:
                return 3;
            default:
                return 0;
        }
    }

    /**
     *  Ensure an arbitrary degree to be within the range [0, 360)
     */
    public static int normalizeDegree(int degree) {
        // Adds whole turns until non-negative, e.g. -450 becomes 270. Large negative inputs loop
        // many times.
        while (degree < 0) {
            degree += 360;
        }
        // The modulo folds values of 360 and above.
        return degree % 360;
    }
}
