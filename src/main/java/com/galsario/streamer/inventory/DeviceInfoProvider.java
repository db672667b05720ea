/*
 * Gathers device facts for an inventory report: user-installed apps, storage, memory, CPU,
 * battery, USB and connected Bluetooth devices, network interfaces, screen, locale, time and
 * OS/build fields, returned as strings, two-element long arrays or InventoryJson parts. The class
 * has no instance state; its only shared data are the two static code-to-name tables used by the
 * battery reader. Methods can be called in any order and each queries the platform afresh. Many
 * methods catch failures, log them through the "ST-SRS" logger and return null, zero, "N/A" or a
 * partial or empty list, so callers must accept such gaps.
 */
package com.galsario.streamer.inventory;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;

import com.galsario.streamer.json.InventoryJson;
import com.galsario.streamer.service.DeviceNameProvider;
import com.galsario.streamer.service.ValueProvider;
import com.galsario.streamer.service.BluetoothNameProvider;
import com.galsario.streamer.utils.CommonUtils;
import com.galsario.streamer.utils.SystemProperties;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.utils.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInfoProvider {
    /**
     * Code-to-name table for the battery health extra; a code not present here makes get return
     * null, so the health field is then null.
     */
    private static final Map<Integer, String> healthNames = new HashMap<>(7);

    static {
        healthNames.put(7, "COLD");
        healthNames.put(4, "DEAD");
        healthNames.put(2, "GOOD");
        healthNames.put(5, "OVER_VOLTAGE");
        healthNames.put(1, "UNKNOWN");
        healthNames.put(6, "UNSPECIFIED_FAILURE");
        healthNames.put(3, "OVERHEAT");
    }

    /**
     * Code-to-name table for the battery status extra, holding five entries (the map grows past
     * its initial capacity); unmapped codes yield null.
     */
    private static final Map<Integer, String> statusNames = new HashMap<>(3);

    static {
        statusNames.put(2, "CHARGING");
        statusNames.put(3, "DISCHARGING");
        statusNames.put(5, "FULL");
        statusNames.put(4, "NOT_CHARGING");
        statusNames.put(1, "UNKNOWN");
    }

    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    public DeviceInfoProvider() {

    }


    /**
     * Keeps only packages whose FLAG_SYSTEM bit is clear, so apps shipped in the system image are
     * left out; the install date is firstInstallTime formatted by InventoryStorage.formatDate.
     * Exceptions from the package manager are not caught here.
     */
    public List<InventoryJson.SoftwareInfo> getInstalledSoftware(Context context) {
        List<InventoryJson.SoftwareInfo> list = new ArrayList<>();
        PackageManager manager = context.getPackageManager();
        List<PackageInfo> packages = manager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                InventoryJson.SoftwareInfo software = new InventoryJson.SoftwareInfo();
                software.setPackageName(packageInfo.packageName);
                software.setVersion(packageInfo.versionName);
                software.setInstallDate(InventoryStorage.formatDate(new Date(packageInfo.firstInstallTime)));
                software.setName(packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
                list.add(software);
            }
        }
        return list;
    }

    /**
     * Measures the filesystem holding Environment.getDataDirectory(); index 0 is total bytes and
     * index 1 is bytes available to the app.
     */
    public long[] getStorageBytes() {
        StatFs external = new StatFs(Environment.getDataDirectory().getPath());
        return new long[]{
                external.getTotalBytes(), external.getAvailableBytes()
        };
    }

    /**
     * Produces "(UTC<offset>) <zone id> (<display name>)", with the offset text from
     * InventoryStorage.formatTimezone applied to the current instant.
     */
    public String getTimeZoneInfo() {
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        return String.format("(UTC%s) %s (%s)",
                InventoryStorage.formatTimezone(new Date()),
                timeZone.getID(),
                timeZone.getDisplayName());
    }

    /**
     * Any failure, such as a null UsbManager, is logged and the devices gathered so far are
     * returned, possibly an empty list.
     */
    public List<InventoryJson.HardwareInfo.UsbInfo> getUsbInfo(@NonNull Context context) {
        List<InventoryJson.HardwareInfo.UsbInfo> list = new ArrayList<>();
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            Collection<UsbDevice> deviceMap = usbManager.getDeviceList().values();
            UsbDevice[] usbDevices = deviceMap.toArray(new UsbDevice[0]);
            for (UsbDevice device : usbDevices) {
                InventoryJson.HardwareInfo.UsbInfo usbInfo = new InventoryJson.HardwareInfo.UsbInfo();
                usbInfo.setVendorId(String.valueOf(device.getVendorId()));
                usbInfo.setProductId(String.valueOf(device.getProductId()));
                usbInfo.setProductName(device.getProductName());
                usbInfo.setManufacturer(device.getManufacturerName());
                // Reading the serial can throw SecurityException when the app lacks access to the
                // device; it is caught per device so the entry is still added without a serial.
                try {
                    // String.valueOf turns a null serial into the text "null".
                    usbInfo.setSerialNumber(String.valueOf(device.getSerialNumber()));
                } catch (SecurityException e) {
                    // Do nothing
                }
                list.add(usbInfo);
            }
        } catch (Exception e) {
            logger.warn("Can not obtain USB info - {}", e.getMessage());
        }
        return list;
    }

    /**
     * Each ABI is followed by a space, so the result ends with a trailing space.
     */
    public String getSupportedAbis() {
        String[] abis = Build.SUPPORTED_ABIS;
        StringBuilder abiString = new StringBuilder();
        for (String abi : abis) {
            abiString.append(abi).append(" ");
        }
        return abiString.toString();
    }

    public String getPrimaryAbi() {
        // Build.SUPPORTED_ABIS is ordered by preference, so index 0 is the preferred ABI.
        return Build.SUPPORTED_ABIS[0];
    }

    /**
     * Returns null if anything fails, for example when no sticky battery intent is available and
     * the intent is null.
     */
    public InventoryJson.HardwareInfo.BatteryInfo getBatteryInfo(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        try {
            // A null receiver just returns the current sticky battery intent
            Intent intent = context.registerReceiver(null, filter);
            InventoryJson.HardwareInfo.BatteryInfo battery = new InventoryJson.HardwareInfo.BatteryInfo();
            // Extras missing from the intent default to -1.
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            battery.setVoltage(String.format(Locale.US, "%dmV", voltage));
            // The status code is translated through statusNames; a code absent from the table
            // gives null.
            battery.setStatus(statusNames.get(intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)));
            NumberFormat percentInstance = NumberFormat.getPercentInstance();
            percentInstance.setMaximumFractionDigits(1);
            // Level over scale gives a fraction formatted as a percentage in the default locale
            // with at most one decimal, e.g. level 45 and scale 100 give 0.45, shown as "45%".
            battery.setRemaining(percentInstance.format(level * 1.0f / scale));
            // The temperature extra is in tenths of a degree, so 312 becomes "31.20°C".
            battery.setTemperature(String.format(Locale.US, "%.2f°C", temperature / 10.0f));
            battery.setHealth(healthNames.get(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN)));
            return battery;
        } catch (Exception e) {
            logger.warn("cannot obtain battery info - {}", e.getMessage());
            return null;
        }
    }

    /**
     * Reports only devices that are both bonded and currently connected; the result is empty when
     * there is no adapter or the permission is missing.
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    public List<InventoryJson.HardwareInfo.BluetoothInfo> getBluetoothInfo(Context ctx) {
        List<InventoryJson.HardwareInfo.BluetoothInfo> list = new ArrayList<>();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                // From Android 12 (API S) on, BLUETOOTH_CONNECT is a runtime permission, so
                // without it the empty list is returned before any device call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) !=
                                PackageManager.PERMISSION_GRANTED) {
                    logger.warn("Streamer has not bluetooth connect permission!");
                    return list;
                }
                Set<BluetoothDevice> devices = adapter.getBondedDevices();
                for (BluetoothDevice device : devices) {
                    // only list connected devices
                    Method isConneted = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    isConneted.setAccessible(true);
                    boolean connected = (boolean) isConneted.invoke(device);
                    if (connected) {
                        InventoryJson.HardwareInfo.BluetoothInfo bt = new InventoryJson.HardwareInfo.BluetoothInfo();
                        bt.setAddress(device.getAddress());
                        // The major device class is stored as its decimal integer text.
                        bt.setMajor("" + device.getBluetoothClass().getMajorDeviceClass());
                        bt.setName(device.getName());
                        bt.setType("" + device.getType());
                        list.add(bt);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to get bluetooth info - {}", e.getMessage());
        }
        return list;
    }

    public String getBuildId() {
        return android.os.Build.ID;
    }

    /**
     * Builds a fresh provider chain on each call: a DeviceNameProvider wrapping a
     * BluetoothNameProvider, which wraps a provider that always answers "unknown"; the returned
     * value is whatever DeviceNameProvider.get yields.
     */
    public String getDeviceSerial(Context context) {

        ValueProvider defaultProvider = new ValueProvider() {
            @Override
            public String get() {
                return "unknown";
            }
        };
        BluetoothNameProvider bluetoothNameProvider = new BluetoothNameProvider(defaultProvider);
        DeviceNameProvider nameProvider = new DeviceNameProvider(bluetoothNameProvider, context);
        return nameProvider.get();
    }

    public String getCpuCount() {
        return "" + Runtime.getRuntime().availableProcessors();
    }

    /**
     * Reads cpufreq/cpuinfo_max_freq for every cpuN directory and keeps the largest value, in the
     * kernel's sysfs unit (kHz); returns 0 if the CPU directory is absent or no value was read.
     */
    public long getMaxCpuFrequency() {
        long maxFreq = 0;
        try {
            File cpuDir = new File("/sys/devices/system/cpu");
            if (!cpuDir.exists()) {
                return 0;
            }
            File[] files = cpuDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    // Matches names such as "cpu0" or "cpu12" but not "cpufreq" or "cpuidle", so
                    // only per-core directories are scanned.
                    if (name.matches("^cpu[\\d]+")) {
                        return true;
                    }
                    return false;
                }
            });
            for (File dir : files) {
                File freqFile = new File(dir, "cpufreq/cpuinfo_max_freq");
                // If a core has no frequency file, FileReader throws here, outside the inner try,
                // so the outer catch ends the whole scan and the maximum found so far is returned.
                BufferedReader reader = new BufferedReader(new FileReader(freqFile));
                try {
                    // An empty file makes readLine return null and parseLong throw; that is logged
                    // and the loop moves on to the next core.
                    long freq = Long.parseLong(reader.readLine());
                    if (maxFreq < freq) {
                        maxFreq = freq;
                    }
                } catch (Exception e) {
                    logger.warn("Failed to parse CPU frequence - {}", e.getMessage());
                } finally {
                    // The reader is closed in finally so a parse failure does not leak the file
                    // handle.
                    reader.close();
                }
            }
        } catch (Exception e) {
            logger.warn("Can not obtain CPU info - {}", e.getMessage());
        }
        return maxFreq;
    }

    /**
     * Returns null if the system property cannot be read.
     */
    public String getBoardPlatform() {
        try {
            return SystemProperties.get("ro.board.platform");
        } catch (Exception e) {
            logger.warn("can not obtain board.platform");
            return null;
        }
    }

    public String getDeviceUuid(Context context) {
        return DeviceInfo.getUniqueId(context);
    }

    public String getCpuModel() {
        return null;
    }

    public String getAgentVersion() {
        return "1.0.1";
    }

    /**
     * Joins language and country, e.g. "en-US"; a locale with no country gives a trailing dash
     * such as "en-".
     */
    public String getLocale() {
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    /**
     * Formats the boot instant from CommonUtils.bootTimeMillis as local date and time plus a
     * numeric zone offset such as +0200; returns null on failure.
     */
    public String getBootTime() {
        long time = CommonUtils.bootTimeMillis();
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date(time));
        } catch (Exception e) {
            logger.warn("Failed to get boot time - {}", e.getMessage());
            return null;
        }
    }

    public String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date());
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public long[] getMemoryInfo(Context context) {
        MemoryInfo mInfo = new MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        // The rounding below works in whole MiB: 3,900,000,000 bytes is 3719 MiB, (3719 - 1) / 512
        // + 1 = 8, so 8 × 512 MiB = 4096 MiB is reported; an exact 4096 MiB stays 4096 MiB.
        // Available memory is returned unrounded.
        activityManager.getMemoryInfo(mInfo);
        // total memory is rounded up to a multiple of 512 MB
        return new long[]{((mInfo.totalMem / 1024 / 1024 - 1) / 512L + 1L) * 512L * 1024 * 1024, mInfo
                .availMem};
    }

    public String getModel() {
        return Build.MODEL;
    }

    /**
     * Returns null, not an empty list, if enumerating interfaces fails; loopback interfaces and
     * interfaces that are down are skipped.
     */
    public List<InventoryJson.HardwareInfo.NetInterfaceInfo> getNetInterfaces() {
        try {
            List<InventoryJson.HardwareInfo.NetInterfaceInfo> list = new ArrayList<>();
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface.isLoopback()) {
                    continue;
                }
                if (!networkInterface.isUp()) {
                    continue;
                }
                InventoryJson.HardwareInfo.NetInterfaceInfo info = new InventoryJson.HardwareInfo.NetInterfaceInfo();
                info.setName(networkInterface.getDisplayName());
                info.setMacAddress(NetworkUtils.formatMacAddress(networkInterface.getHardwareAddress()));
                info.setMtu("" + networkInterface.getMTU());
                info.setVirtual("" + networkInterface.isVirtual());
                StringBuilder ipAddrs = new StringBuilder();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isLinkLocalAddress()) {
                        // ignore ugly ipv6 and unroutable ipv4 address
                        continue;
                    }
                    if (inetAddress.isLoopbackAddress()) {
                        continue;
                    }
                    String hostAddress = inetAddress.getHostAddress();
                    // Drops an IPv6 zone suffix such as "%wlan0"; pos > 0 leaves a string that
                    // starts with '%' unchanged.
                    int pos = hostAddress.indexOf("%");
                    if (pos > 0) {
                        hostAddress = hostAddress.substring(0, pos);
                    }
                    ipAddrs.append(hostAddress).append(" ");
                }
                // Addresses are space separated; an interface with no routable address gets an
                // empty string.
                info.setIpAddresses(ipAddrs.toString().trim());
                list.add(info);
            }
            return list;
        } catch (Exception e) {
            logger.warn("cannot obtain net interface info - {}", e.getMessage());
        }
        return null;
    }

    public String getOsVersion() {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }

    public String getOsName() {
        return "Android";
    }

    public String getOsRelease() {
        return android.os.Build.VERSION.RELEASE;
    }

    public String getBuildNumber() {
        return android.os.Build.ID;
    }

    public String getOsDisplayName() {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }

    /**
     * If the display cannot be read, the name is "N/A" and the metrics keep their zero defaults,
     * giving resolution "0 x 0" and density "0".
     */
    public InventoryJson.HardwareInfo.ScreenInfo getScreenInfo(Context context) {
        InventoryJson.HardwareInfo.ScreenInfo screen = new InventoryJson.HardwareInfo.ScreenInfo();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        String displayName = "N/A";

        try {
            DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display display = manager.getDisplay(Display.DEFAULT_DISPLAY);
            // getRealMetrics reports the full display size without subtracting system decoration
            // areas.
            display.getRealMetrics(displayMetrics);
            displayName = display.getName();
        } catch (Exception e) {
            logger.warn("Failed to obtain display info - {}", e.getMessage());
            displayName = "N/A";
        }
        screen.setName(displayName);
        screen.setResolution(displayMetrics.widthPixels + " x " + displayMetrics.heightPixels);
        screen.setDensityDpi(String.valueOf(displayMetrics.densityDpi));
        return screen;
    }

    public String getGpuModel() {
        return null;
    }

}
