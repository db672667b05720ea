package com.galsario.streamer.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The daily inventory report of the device, stored as one JSON file per day and uploaded on
 * request. JSON names are snake_case.
 */
public class InventoryJson {
    @SerializedName("dev_uuid")
    private String devUuid;
    @SerializedName("os")
    private String os;
    @SerializedName("inventory_version")
    private String inventoryVersion;
    @SerializedName("local_time")
    private String localTime;
    @SerializedName("os_product")
    private String osProduct;
    @SerializedName("os_build")
    private String osBuild;
    @SerializedName("os_build_rev")
    private String osBuildRev;
    @SerializedName("architecture")
    private String architecture;
    @SerializedName("system")
    private SystemInfo system;
    @SerializedName("hardware")
    private HardwareInfo hardware;
    @SerializedName("soft_infos")
    private List<SoftwareInfo> softInfos;

    public void setDevUuid(String devUuid) {
        this.devUuid = devUuid;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setInventoryVersion(String inventoryVersion) {
        this.inventoryVersion = inventoryVersion;
    }

    public void setLocalTime(String localTime) {
        this.localTime = localTime;
    }

    public void setOsProduct(String osProduct) {
        this.osProduct = osProduct;
    }

    public void setOsBuild(String osBuild) {
        this.osBuild = osBuild;
    }

    public void setOsBuildRev(String osBuildRev) {
        this.osBuildRev = osBuildRev;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public void setSystem(SystemInfo system) {
        this.system = system;
    }

    public void setHardware(HardwareInfo hardware) {
        this.hardware = hardware;
    }

    public void setSoftInfos(List<SoftwareInfo> softInfos) {
        this.softInfos = softInfos;
    }

    /** Operating system and locale of the device. */
    public static class SystemInfo {
        @SerializedName("computer_name")
        private String computerName;
        @SerializedName("operate_system")
        private String operateSystem;
        @SerializedName("time_zone")
        private String timeZone;
        @SerializedName("last_boot_time")
        private String lastBootTime;
        @SerializedName("build_number")
        private String buildNumber;
        @SerializedName("language")
        private String language;

        public void setComputerName(String computerName) {
            this.computerName = computerName;
        }

        public void setOperateSystem(String operateSystem) {
            this.operateSystem = operateSystem;
        }

        public void setTimeZone(String timeZone) {
            this.timeZone = timeZone;
        }

        public void setLastBootTime(String lastBootTime) {
            this.lastBootTime = lastBootTime;
        }

        public void setBuildNumber(String buildNumber) {
            this.buildNumber = buildNumber;
        }

        public void setLanguage(String language) {
            this.language = language;
        }
    }

    /** One user-installed app. */
    public static class SoftwareInfo {
        @SerializedName("name")
        private String name;
        @SerializedName("package_name")
        private String packageName;
        @SerializedName("version")
        private String version;
        @SerializedName("install_date")
        private String installDate;

        public void setName(String name) {
            this.name = name;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setInstallDate(String installDate) {
            this.installDate = installDate;
        }
    }

    /** Hardware of the device; sizes are formatted text such as "3.00GB". */
    public static class HardwareInfo {
        @SerializedName("manufacturer")
        private String manufacturer;
        @SerializedName("model")
        private String model;
        @SerializedName("serial_num")
        private String serialNum;
        @SerializedName("imei")
        private String imei;
        @SerializedName("screen")
        private ScreenInfo screen;
        @SerializedName("processor")
        private List<Processor> processor;
        @SerializedName("memory")
        private StorageInfo memory;
        @SerializedName("storage")
        private StorageInfo storage;
        @SerializedName("network")
        private NetworkInfo network;
        @SerializedName("bluetooth")
        private List<BluetoothInfo> bluetooth;
        @SerializedName("usb")
        private List<UsbInfo> usb;
        @SerializedName("battery")
        private BatteryInfo battery;

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setSerialNum(String serialNum) {
            this.serialNum = serialNum;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setScreen(ScreenInfo screen) {
            this.screen = screen;
        }

        public void setProcessor(List<Processor> processor) {
            this.processor = processor;
        }

        public void setMemory(StorageInfo memory) {
            this.memory = memory;
        }

        public void setStorage(StorageInfo storage) {
            this.storage = storage;
        }

        public void setNetwork(NetworkInfo network) {
            this.network = network;
        }

        public void setBluetooth(List<BluetoothInfo> bluetooth) {
            this.bluetooth = bluetooth;
        }

        public void setUsb(List<UsbInfo> usb) {
            this.usb = usb;
        }

        public void setBattery(BatteryInfo battery) {
            this.battery = battery;
        }

        /** A processor: board platform name, ABIs, core count and top frequency. */
        public static class Processor {
            @SerializedName("name")
            private String name;
            @SerializedName("abi")
            private String abi;
            @SerializedName("core_num")
            private String coreNum;
            @SerializedName("cpu_freq")
            private String cpuFreq;

            public void setName(String name) {
                this.name = name;
            }

            public void setAbi(String abi) {
                this.abi = abi;
            }

            public void setCoreNum(String coreNum) {
                this.coreNum = coreNum;
            }

            public void setCpuFreq(String cpuFreq) {
                this.cpuFreq = cpuFreq;
            }
        }

        /** Memory or storage: total, used and free, as formatted text. */
        public static class StorageInfo {
            @SerializedName("total")
            private String total;
            @SerializedName("used")
            private String used;
            @SerializedName("freed")
            private String freed;

            public void setTotal(String total) {
                this.total = total;
            }

            public void setUsed(String used) {
                this.used = used;
            }

            public void setFreed(String freed) {
                this.freed = freed;
            }
        }

        /** The network interfaces that are up. */
        public static class NetworkInfo {
            @SerializedName("netface")
            private List<NetInterfaceInfo> netface;

            public void setNetface(List<NetInterfaceInfo> netface) {
                this.netface = netface;
            }
        }

        /** One network interface; the addresses are space-separated. */
        public static class NetInterfaceInfo {
            @SerializedName("name")
            private String name;
            @SerializedName("mac_address")
            private String macAddress;
            @SerializedName("ip_addresses")
            private String ipAddresses;
            @SerializedName("mtu")
            private String mtu;
            @SerializedName("virtual")
            private String virtual;

            public void setName(String name) {
                this.name = name;
            }

            public void setMacAddress(String macAddress) {
                this.macAddress = macAddress;
            }

            public void setIpAddresses(String ipAddresses) {
                this.ipAddresses = ipAddresses;
            }

            public void setMtu(String mtu) {
                this.mtu = mtu;
            }

            public void setVirtual(String virtual) {
                this.virtual = virtual;
            }
        }

        /** One attached USB device. */
        public static class UsbInfo {
            @SerializedName("vendor_id")
            private String vendorId;
            @SerializedName("product_id")
            private String productId;
            @SerializedName("product_name")
            private String productName;
            @SerializedName("manufacturer")
            private String manufacturer;
            @SerializedName("serial_number")
            private String serialNumber;

            public void setVendorId(String vendorId) {
                this.vendorId = vendorId;
            }

            public void setProductId(String productId) {
                this.productId = productId;
            }

            public void setProductName(String productName) {
                this.productName = productName;
            }

            public void setManufacturer(String manufacturer) {
                this.manufacturer = manufacturer;
            }

            public void setSerialNumber(String serialNumber) {
                this.serialNumber = serialNumber;
            }
        }

        /** Battery state as formatted text, e.g. "45%" and "25.30°C". */
        public static class BatteryInfo {
            @SerializedName("status")
            private String status;
            @SerializedName("health")
            private String health;
            @SerializedName("remaining")
            private String remaining;
            @SerializedName("voltage")
            private String voltage;
            @SerializedName("temperature")
            private String temperature;

            public void setStatus(String status) {
                this.status = status;
            }

            public void setHealth(String health) {
                this.health = health;
            }

            public void setRemaining(String remaining) {
                this.remaining = remaining;
            }

            public void setVoltage(String voltage) {
                this.voltage = voltage;
            }

            public void setTemperature(String temperature) {
                this.temperature = temperature;
            }
        }

        /** One connected Bluetooth device. */
        public static class BluetoothInfo {
            @SerializedName("name")
            private String name;
            @SerializedName("address")
            private String address;
            @SerializedName("major")
            private String major;
            @SerializedName("type")
            private String type;

            public void setName(String name) {
                this.name = name;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            public void setMajor(String major) {
                this.major = major;
            }

            public void setType(String type) {
                this.type = type;
            }
        }

        /** The default display; resolution like "1080 x 2400". */
        public static class ScreenInfo {
            @SerializedName("name")
            private String name;
            @SerializedName("resolution")
            private String resolution;
            @SerializedName("density_dpi")
            private String densityDpi;

            public void setName(String name) {
                this.name = name;
            }

            public void setResolution(String resolution) {
                this.resolution = resolution;
            }

            public void setDensityDpi(String densityDpi) {
                this.densityDpi = densityDpi;
            }
        }
    }
}
