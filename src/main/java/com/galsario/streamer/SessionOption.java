package com.galsario.streamer;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * What the native engine knows of a remote session when it creates it: the session and
 * connection kinds, how the peer authenticated, and who the peer is. The engine fills the fields
 * and hands the object to StreamerGlobal.onSessionCreate.
 */
@Keep
public class SessionOption {
    /** SessionInfo.SessionType ordinal. */
    public int sessionType;
    public int connType;
    public int authType;
    public boolean dynamicResolution;
    public String cName;
    public String cSpid;
    public String cDispName;
    /** The peer's permission bits as a hex string. */
    public String cPermission;
    public String cUUID;
    public int cDeviceType;
    public String cVersion;
    public String cRecordId;
    public boolean recorded;
    public String cMasterKey;
    public String cSRSRelayKey;

    @NonNull
    @Override
    public String toString() {
        return "<" + Integer.toHexString(hashCode())
                + " sessionType:" + sessionType
                + " connType:" + connType
                + " authType:" + authType
                + " dynamicResolution:" + dynamicResolution
                + " name:" + cName
                + " spid:" + cSpid
                + " displayName:" + cDispName
                + " permission:" + cPermission
                + " uuid:" + cUUID
                + " deviceType:" + cDeviceType
                + " version:" + cVersion
                + " recordId:" + cRecordId
                + " recorded:" + recorded
                + ">";
    }
}
