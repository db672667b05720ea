package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * Extra device facts sent with the server init: flags, hardware and the signed-in OS user.
 */
public class FulongServerExtraInfoJson {
    @SerializedName("capability")
    private long capability;
    @SerializedName("force_auth")
    private int forceAuth;
    @SerializedName("force_auth_rmm")
    private int forceAuthRmm;
    @SerializedName("os")
    private int os;
    @SerializedName("hw_info")
    private FulongServerHardwareInfoJson hwInfo;
    @SerializedName("os_logon")
    private FulongOSLogon osLogon;

    public void setCapability(long capability) {
        this.capability = capability;
    }

    public void setForceAuth(int forceAuth) {
        this.forceAuth = forceAuth;
    }

    public void setForceAuthRmm(int forceAuthRmm) {
        this.forceAuthRmm = forceAuthRmm;
    }

    public void setOs(int os) {
        this.os = os;
    }

    public void setHwInfo(FulongServerHardwareInfoJson hwInfo) {
        this.hwInfo = hwInfo;
    }

    public void setOsLogon(FulongOSLogon osLogon) {
        this.osLogon = osLogon;
    }

    public static class FulongServerHardwareInfoJson {
        @SerializedName("manufacturer")
        private String manufacturer;
        @SerializedName("brand")
        private String brand;
        @SerializedName("model")
        private String model;
        @SerializedName("device")
        private String device;
        @SerializedName("product")
        private String product;
        @SerializedName("board")
        private String board;
        @SerializedName("hardware")
        private String hardware;
        @SerializedName("res_w")
        private int resW;
        @SerializedName("res_h")
        private int resH;

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setDevice(String device) {
            this.device = device;
        }

        public void setProduct(String product) {
            this.product = product;
        }

        public void setBoard(String board) {
            this.board = board;
        }

        public void setHardware(String hardware) {
            this.hardware = hardware;
        }

        public void setResW(int resW) {
            this.resW = resW;
        }

        public void setResH(int resH) {
            this.resH = resH;
        }
    }
}
