/*
 * Manages a folder of daily inventory JSON files in app-specific external storage, plus date, size
 * and duration helpers used around it. Files are named after the day they were written, in
 * yyyy-MM-dd form with a .json suffix. saveInventory writes today's file, getFileForDate looks one
 * up, and isExpired and isToday judge names against the same pattern. buildInventory assembles an
 * InventoryJson from a DeviceInfoProvider, filling each field on its own so one failing probe
 * leaves only that field unset. The static scheduling helpers compute the 3 a.m. runs used by
 * InventoryManager. When external storage is unavailable the folder is null, and file operations
 * return null or do nothing.
 */
package com.galsario.streamer.inventory;

import android.content.Context;

import com.galsario.streamer.json.InventoryJson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryStorage {
    private final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    /**
     * Shared by file names, isToday and isExpired, and also passed to the cleanup worker so both
     * sides read names the same way.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String JSON_SUFFIX = ".json";
    private static final int COUNT_LIMIT = 3;

    /**
     * Absolute folder path, or null when external storage was unavailable at construction.
     */
    private final String folder;
    private final Context appContext;
    private static final String FOLDER_NAME = "inventory";
    public static final int MAX_AGE_DAYS = 90;

    public InventoryStorage(final Context appContext) {
        String path = null;
        try {
            // <Application specific external storage>/inventory
            path = appContext.getExternalFilesDir(null).getAbsolutePath() + File.separator + FOLDER_NAME;
            File file = new File(path);
            if (!file.exists()) {
                // mkdir creates only this last level; a failure is logged and the path is kept, so
                // later lookups simply find no files.
                boolean created = file.mkdir();
                if (!created) {
                    LOG.warn("Failed to create folder <{}>", file);
                }
            }
        } catch (NullPointerException e) { //if external files dir not available
            LOG.warn("External files directory not currently available - {}", e.getMessage());
        }
        this.folder = path;
        this.appContext = appContext;
    }

    public static String formatDate(Date date) {
        // SimpleDateFormat is not thread-safe, so each call builds its own. The default time zone
        // decides which day a moment falls on.
        final SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        return format.format(date);
    }

    /**
     * DecimalFormat rounds half-even, e.g. 1.5f gives "1.50" and 0.125f gives "0.12"; the decimal
     * separator follows the default locale.
     */
    public static String formatTwoDecimals(float value) {
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(value);
    }

    /**
     * Pattern Z yields the default time zone's RFC 822 offset, such as +0100.
     */
    public static String formatTimezone(Date date){
        final SimpleDateFormat format = new SimpleDateFormat("Z", Locale.US);
        return format.format(date);
    }

    /**
     * Splits the absolute gap into whole days, hours, minutes and seconds, each below its unit, so
     * argument order does not matter. A gap of 90061000 ms gives days 1, hours 25-24=1, minutes
     * 1501-1440-60=1, seconds 90061-86400-3600-60=1.
     */
    public static long[] diffParts(Date startDate, Date endDate) {
        long diff = startDate.getTime() - endDate.getTime();
        diff = Math.abs(diff);
        long days = diff / (24 * 60 * 60 * 1000);
        long hours = diff / (60 * 60 * 1000) - days * 24;
        long minutes = diff / (60 * 1000) - days * 24 * 60 - hours * 60;
        long seconds = diff / 1000 - days * 24 * 60 * 60 - hours * 60 * 60 - minutes * 60;
        return new long[]{days, hours, minutes, seconds};
    }

    public static long nextRunTime() {
        final Calendar now = Calendar.getInstance();
        // Adding 27 minus the current hour always lands on 3 a.m. the next day, for any hour 0 to
        // 23. For example, 14:25 plus 13 hours is 03:25, which the next lines trim to
        // 03:00:00.000.
        now.add(Calendar.HOUR_OF_DAY, 27 - now.get(Calendar.HOUR_OF_DAY));
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now.getTimeInMillis();
    }

    /**
     * Uses the same hour shift but keeps the minutes and seconds, so the delay is a whole number
     * of hours: at 14:25 it is 13 hours, reaching 03:25.
     */
    public static long delayToNextRun() {
        final Calendar now = Calendar.getInstance();
        final long nowInMillis = now.getTimeInMillis();
        now.add(Calendar.HOUR_OF_DAY, 27 - now.get(Calendar.HOUR_OF_DAY));
        return now.getTimeInMillis() - nowInMillis;
    }

    /**
     * Divides by one million, so 2400000 becomes "2.40GHz". Non-positive input returns null and
     * leaves the field unset.
     */
    public static String formatGhz(long maxFreq) {
        if(maxFreq<=0){
            return null;
        }
        return formatTwoDecimals(maxFreq / 1000000.0f) + "GHz";
    }

    /**
     * Uses binary units, e.g. 1536 with "KB" gives "1.50KB". An unknown unit yields explanatory
     * text instead of an exception, and a null unit throws from the string switch.
     */
    public static String formatSize(long size, String unit) {
        String result;
        switch (unit) {
            case "GB": {
                result = formatTwoDecimals(size / (1024 * 1024 * 1024.0f)) + "GB";
                break;
            }
            case "MB": {
                result = formatTwoDecimals(size / (1024 * 1024.0f)) + "MB";
                break;
            }
            case "KB": {
                result = formatTwoDecimals(size / 1024.0f) + "KB";
                break;
            }
            default: {
                result = "Unsupported unit:" + unit;
                break;
            }
        }
        return result;
    }

    /**
     * True once the current time has reached the given moment; a null argument throws on unboxing.
     */
    public static boolean isDue(Long timeInMillis) {
        final Calendar now = Calendar.getInstance();
        return now.getTimeInMillis() >= timeInMillis;
    }

    /**
     * Each provider call has its own try, so an exception is logged and leaves only that field
     * unset. The system, processor and network objects are attached even when some of their fields
     * failed.
     */
    public InventoryJson buildInventory(DeviceInfoProvider provider) {
        InventoryJson json = new InventoryJson();
        try {
            json.setDevUuid(provider.getDeviceUuid(appContext));
        } catch (Exception e) {
            LOG.error("setDevUuid error:{}", e.getMessage(), e);
        }
        try {
            json.setOs(provider.getOsName());
        } catch (Exception e) {
            LOG.error("setOs error:{}", e.getMessage(), e);
        }
        try {
            json.setInventoryVersion(provider.getAgentVersion());
        } catch (Exception e) {
            LOG.error("setInventoryVersion error:{}", e.getMessage(), e);
        }
        try {
            json.setLocalTime(provider.getCurrentTime());
        } catch (Exception e) {
            LOG.error("setLocalTime error:{}", e.getMessage(), e);
        }

        try {
            json.setOsProduct(provider.getOsDisplayName());
        } catch (Exception e) {
            LOG.error("setOsProduct error:{}", e.getMessage(), e);
        }

        try {
            json.setOsBuild(provider.getOsRelease());
        } catch (Exception e) {
            LOG.error("setOsBuild error:{}", e.getMessage(), e);
        }

        try {
            json.setOsBuildRev(provider.getBuildNumber());
        } catch (Exception e) {
            LOG.error("setOsBuildRev error:{}", e.getMessage(), e);
        }

        try {
            json.setArchitecture(provider.getPrimaryAbi());
        } catch (Exception e) {
            LOG.error("setArchitecture error:{}", e.getMessage(), e);
        }


        InventoryJson.SystemInfo systemInfo = new InventoryJson.SystemInfo();
        try {
            systemInfo.setComputerName(provider.getDeviceSerial(appContext));
        } catch (Exception e) {
            LOG.error("setComputerName error:{}", e.getMessage(), e);
        }

        try {
            systemInfo.setOperateSystem(provider.getOsVersion());
        } catch (Exception e) {
            LOG.error("setOperateSystem error:{}", e.getMessage(), e);
        }

        try {
            systemInfo.setTimeZone(provider.getTimeZoneInfo());
        } catch (Exception e) {
            LOG.error("setTimeZone error:{}", e.getMessage(), e);
        }

        try {
            systemInfo.setLastBootTime(provider.getBootTime());
        } catch (Exception e) {
            LOG.error("setLastBootTime error:{}", e.getMessage(), e);
        }
        try {
            systemInfo.setBuildNumber(provider.getBuildId());
        } catch (Exception e) {
            LOG.error("setBuildNumber error:{}", e.getMessage(), e);
        }
        try {
            systemInfo.setLanguage(provider.getLocale());
        } catch (Exception e) {
            LOG.error("setLanguage error:{}", e.getMessage(), e);
        }

        json.setSystem(systemInfo);

        InventoryJson.HardwareInfo hardwareInfo = new InventoryJson.HardwareInfo();
        try {
            hardwareInfo.setManufacturer(provider.getManufacturer());
        } catch (Exception e) {
            LOG.error("setManufacturer error:{}", e.getMessage(), e);
        }

        try {
            hardwareInfo.setModel(provider.getModel());
        } catch (Exception e) {
            LOG.error("setModel error:{}", e.getMessage(), e);
        }

        try {
            hardwareInfo.setScreen(provider.getScreenInfo(appContext));
        } catch (Exception e) {
            LOG.error("setScreen error:{}", e.getMessage(), e);
        }

        try {
            hardwareInfo.setSerialNum(provider.getGpuModel());
        } catch (Exception e) {
            LOG.error("setSerialNum error:{}", e.getMessage(), e);
        }

        try {
            hardwareInfo.setImei(provider.getCpuModel());
        } catch (Exception e) {
            LOG.error("setImei error:{}", e.getMessage(), e);
        }

        InventoryJson.HardwareInfo.Processor processor = new InventoryJson.HardwareInfo.Processor();
        try {
            processor.setName(provider.getBoardPlatform());
        } catch (Exception e) {
            LOG.error("setCpuName error:{}", e.getMessage(), e);
        }
        try {
            processor.setAbi(provider.getSupportedAbis());
        } catch (Exception e) {
            LOG.error("setAbi error:{}", e.getMessage(), e);
        }
        try {
            processor.setCoreNum(provider.getCpuCount());
        } catch (Exception e) {
            LOG.error("setCoreNum error:{}", e.getMessage(), e);
        }
        try {
            processor.setCpuFreq(formatGhz(provider.getMaxCpuFrequency()));
        } catch (Exception e) {
            LOG.error("setCpuFreq error:{}", e.getMessage(), e);
        }
        // The processor list always holds exactly this one entry.
        List<InventoryJson.HardwareInfo.Processor> processorList = new ArrayList<>(1);
        processorList.add(processor);
        hardwareInfo.setProcessor(processorList);

        try {
            InventoryJson.HardwareInfo.StorageInfo memory = new InventoryJson.HardwareInfo.StorageInfo();
            // Indexes 0 and 1 are read as total and free bytes, and used is their difference. Any
            // failure, including a short array, drops the whole memory entry.
            long[] memoryInfo = provider.getMemoryInfo(appContext);
            memory.setTotal(formatSize(memoryInfo[0], "MB"));
            memory.setFreed(formatSize(memoryInfo[1], "MB"));
            memory.setUsed(formatSize((memoryInfo[0] - memoryInfo[1]), "MB"));
            hardwareInfo.setMemory(memory);
        } catch (Exception e) {
            LOG.error("setMemory error:{}", e.getMessage(), e);
        }

        try {
            InventoryJson.HardwareInfo.StorageInfo storage = new InventoryJson.HardwareInfo.StorageInfo();
            // Same layout as memory but in GB: 64 GiB total and 16 GiB free give "48.00GB" used.
            long[] storageInfo = provider.getStorageBytes();
            storage.setTotal(formatSize(storageInfo[0], "GB"));
            storage.setFreed(formatSize(storageInfo[1], "GB"));
            storage.setUsed(formatSize((storageInfo[0] - storageInfo[1]), "GB"));
            hardwareInfo.setStorage(storage);
        } catch (Exception e) {
            LOG.error("setStorage error:{}", e.getMessage(), e);
        }

        InventoryJson.HardwareInfo.NetworkInfo network = new InventoryJson.HardwareInfo.NetworkInfo();
        try {
            network.setNetface(provider.getNetInterfaces());
        } catch (Exception e) {
            LOG.error("setNetface error:{}", e.getMessage(), e);
        }
        hardwareInfo.setNetwork(network);

        try {
            hardwareInfo.setBluetooth(provider.getBluetoothInfo(appContext));
        } catch (Exception e) {
            LOG.error("setBluetooth error:{}", e.getMessage(), e);
        }
        try {
            hardwareInfo.setUsb(provider.getUsbInfo(appContext));
        } catch (Exception e) {
            LOG.error("setUsb error:{}", e.getMessage(), e);
        }
        try {
            hardwareInfo.setBattery(provider.getBatteryInfo(appContext));
        } catch (Exception e) {
            LOG.error("setBattery error:{}", e.getMessage(), e);
        }
        json.setHardware(hardwareInfo);
        try {
            json.setSoftInfos(provider.getInstalledSoftware(appContext));
        } catch (Exception e) {
            LOG.error("setSoftInfos error:{}", e.getMessage(), e);
        }
        return json;
    }

    /**
     * Returns a specific inventory file for a given date.
     *
     * @param strDate - file date
     * @return File
     */
    public File getFileForDate(String strDate) {
        // Returns null when storage is unavailable, when the name resolves outside the folder, or
        // when no file exists for that date.
        if (folder != null) {
            File file = new File(folder, fileNameOf(strDate));
            if (isInFolder(file) && file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Compares canonical paths, so names with separators or .. fail. For example, ../x.json and
     * sub/x.json both resolve to a parent other than the folder. A resolution error counts as
     * outside.
     */
    private boolean isInFolder(File file) {
        try {
            File base = new File(folder).getCanonicalFile();
            File parent = file.getCanonicalFile().getParentFile();
            return base.equals(parent);
        } catch (IOException e) {
            LOG.warn("Failed to resolve path <{}> - {}", file, e.getMessage());
            return false;
        }
    }

    public File getFolder() {
        // Builds a new File on each call, or returns null when storage was unavailable.
        return folder != null ? new File(folder) : null;
    }

    /**
     * The date string is used verbatim, which is why getFileForDate checks where the result
     * resolves.
     */
    public String fileNameOf(String date) {
        return date + InventoryStorage.JSON_SUFFIX;
    }

    public String fileNameOfDate(Date date) {
        final SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        return format.format(date) + InventoryStorage.JSON_SUFFIX;
    }

    /**
     * Takes the text before the first dot as the date. Names without a dot, or with an unparseable
     * date, count as not expired. Age is the absolute whole-day gap, so a file is expired only at
     * 91 days or more, in the past or the future.
     */
    public boolean isExpired(final String fileName) {
        if (!fileName.contains("."))
            return false;// maybe not a valid file
        final String dateStr = fileName.split("\\.")[0];
        try {
            final SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
            final Date date = format.parse(dateStr);
            if (date != null && diffParts(date, new Date())[0] > MAX_AGE_DAYS) {
                return true;
            }
        } catch (ParseException e) {
            LOG.error("parse date error:{}", dateStr, e);
        }
        return false;
    }

    public boolean isToday(final String date) {
        // Compares against today in the default time zone, so the answer changes at local
        // midnight.
        return formatDate(new Date()).equals(date);
    }

    public void saveInventory(String data) {
        if (folder == null) {
            return;
        }
        // Only today's file is ever written, named from the current date.
        final String fileName = fileNameOfDate(new Date());
        File file = new File(folder + File.separator + fileName);
        try {
            // An existing file for today is deleted and recreated, so the last save of the day
            // wins.
            if (file.exists()) {
                boolean deleted = file.delete();
                if (!deleted) {
                    LOG.warn("Failed to delete file - <{}>", file);
                }
            }
            // When creation fails nothing is written. This also happens after a failed delete,
            // because createNewFile returns false for an existing file.
            boolean created = file.createNewFile();
            if (!created) {
                LOG.error("create inventory file error!");
                return;
            }
            try (FileOutputStream fos = new FileOutputStream(file);) {
                // getBytes encodes with the platform default charset.
                fos.write(data.getBytes());
                fos.flush();
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers get no signal that the save failed.
            LOG.error("write inventory file error:{}", e.getMessage(), e);
        }
    }
}
