package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * One network interface of the device, with the port the device listens on there.
 */
public class FulongNetworkInterfaceJson {
    public enum Type {
        LAN,
        WLAN
    }

    @SerializedName("kind")
    private String kind;
    @SerializedName("name")
    private String name;
    @SerializedName("mac_addr")
    private String macAddr;
    @SerializedName("ip_addr")
    private String ipAddr;
    @SerializedName("port")
    private int port;

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
