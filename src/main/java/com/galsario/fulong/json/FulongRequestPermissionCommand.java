package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * A server command asking the device to grant a support session the permission flags given.
 */
public class FulongRequestPermissionCommand {
    @SerializedName("request_permission_id")
    private int requestPermissionId;
    @SerializedName("request_permission")
    private int requestPermission;

    public int getRequestPermissionId() {
        return requestPermissionId;
    }

    public int getRequestPermission() {
        return requestPermission;
    }

    @Override
    public String toString() {
        return "FulongRequestPermissionCommand{id=" + requestPermissionId + ", permission=" + requestPermission + '}';
    }
}
