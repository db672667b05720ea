/*
 * Treats every connection type except 0 and 1 as non-basic, e.g. 2 gives true.
 */
package com.galsario.streamer;

import android.annotation.SuppressLint;

public final class ConnectionTypeUtils {

    @SuppressLint("SwitchIntDef")
    public static boolean isNotBasicType(int connectionType) {
        return connectionType != 0 && connectionType != 1;
    }
}
