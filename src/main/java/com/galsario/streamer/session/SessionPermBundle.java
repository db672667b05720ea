package com.galsario.streamer.session;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Who asks for a session, as the engine hands it to StreamerGlobal.onRequestPermission: the
 * peer's account, display and device names, its id, and the permission set it was sent with.
 */
@Keep
public class SessionPermBundle {
    public String cSPID;
    public String cDispName;
    public String cDevName;
    public String cUUID;
    /** Permission bits in hex, or null when the request carries none. */
    public String cAsp;

    @NonNull
    @Override
    public String toString() {
        return "<spid:" + cSPID + " displayName:" + cDispName + " device:" + cDevName
                + " uuid:" + cUUID + " asp:" + cAsp + ">";
    }
}
