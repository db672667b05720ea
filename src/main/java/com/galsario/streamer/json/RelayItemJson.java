package com.galsario.streamer.json;

import com.google.gson.annotations.SerializedName;

/**
 * One relay zone the relay answers with: its zone name and the address of its echo host.
 */
public class RelayItemJson {
    @SerializedName("zone")
    private String zone;
    @SerializedName("ip")
    private String ip;
    @SerializedName("port")
    private int port;

    public String getZone() {
        return zone;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
