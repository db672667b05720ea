/*
 * Gathers device identity and diagnostic details for the app and writes them to the "ST-SRS" log.
 * resolveSerial picks a serial from a fixed chain of override, API and system-property sources.
 * generateUniqueId derives an MD5 hex id from either the Android id or that serial, plus any
 * registered id parts. Other methods log build, signing-certificate, device-admin and permission
 * state, parse /proc and /sys text files, and format or encode dotted version strings. All state
 * is static and shared across the process, so the setters must run before the lookups whose
 * results they change.
 */
package com.galsario.streamer.utils;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.galsario.streamer.firebase.FcmRegistrar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import signature.PackageSignatures;
import signature.Digests;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util to lookup device information such as serial, {@link #resolveSerial()}
 */
public class DeviceInfo {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    /**
     * Extra identity strings mixed into the unique id, keyed by an int type such as TYPE_DEFAULT.
     * The map is also the lock for every access to it, and empty values are never stored because
     * setIdPart removes the key instead.
     */
    private static final Map<Integer, String> idParts = new HashMap<>();
    /**
     * Chooses the base value that generateUniqueId hashes first; it defaults to the Android id.
     */
    private static IdSource idSource = IdSource.ANDROID_ID;

    /**
     * Values injected from outside. overrideSerial and privilegeSerial take precedence in
     * resolveSerial, in that order. externalImei short-circuits getImei, and uniqueIdOverride is
     * returned by generateUniqueId before any hashing. Null means not set.
     */
    private static String overrideSerial;
    private static String externalImei;
    private static String privilegeSerial;
    private static String uniqueIdOverride;

    /**
     * Code of the source resolveSerial used last: 1 override, 2 external, 3 Build.SERIAL, 4
     * Build.getSerial, 5 to 7 the system properties, 0 Build.UNKNOWN. Each branch logs only when
     * this code changes, so repeated calls log once per switch. Starting at -1 makes the first
     * call always log.
     */
    private static int serialSource = -1;

    /**
     * Keys for setIdPart; any other int works as a key as well.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_SECOND  = 1;
    public static final int TYPE_THIRD   = 2;

    /**
     * Selects whether generateUniqueId hashes the Android id or the resolved serial.
     */
    public enum IdSource{
        ANDROID_ID,
        SERIAL_NO
    }

    /**
     * Builds a text report of the certificates of the package named "android": a count line, then
     * one block per certificate with its subject and MD5, SHA1 and SHA256 digests, each block
     * followed by a blank line.
     */
    public static String getSignatureInfo(Context context) {
        StringBuilder SBuilder = new StringBuilder();
        PackageSignatures packageSignatures = new PackageSignatures(context);

        Certificate[] certs = packageSignatures.getCertificates("android");

        // A null certs array throws NullPointerException at certs.length, and the catch turns that
        // into a warning with an empty result. An encoding failure partway through returns the
        // blocks built so far.
        try {
            SBuilder.append(String.format(Locale.US,"[Platform Signatures]: %d\n", certs.length));
            for (Certificate cert: certs) {
                X500Principal principal = ((X509Certificate)cert).getSubjectX500Principal();

                // getName returns the subject in RFC 2253 string form.
                SBuilder.append(String.format(Locale.US,"Subject [%s]\n", principal.getName()));

                String md5        = Digests.md5(cert.getEncoded());
                SBuilder.append(String.format(Locale.US,"MD5 [%s]\n", md5));

                String sha1       = Digests.sha1(cert.getEncoded());
                SBuilder.append(String.format(Locale.US,"SHA1 [%s]\n", sha1));

                String sha256        = Digests.sha256(cert.getEncoded());
                SBuilder.append(String.format(Locale.US,"SHA256 [%s]\n", sha256));
                SBuilder.append("\n");
            }
        } catch (CertificateEncodingException | NullPointerException ex) {
            logger.warn("Failed to get signature - {}", ex.getMessage());
        }

        return SBuilder.toString();
    }

    /**
     * Test hook that resets the id parts between cases; it takes the same lock as setIdPart and
     * generateUniqueId.
     */
    @VisibleForTesting
    static void clearIdParts() {
        synchronized (idParts) {
            idParts.clear();
        }
    }

    /**
     * Writes build, ABI, SoC, time zone and locale details at info level. The SOC fields exist
     * only from Android 12 (S), hence the version check.
     */
    public static void logDeviceInfo() {
        logger.info("Android {} API-{}", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
        logger.info("MANUFACTURER=<{}>", Build.MANUFACTURER);
        logger.info("BRAND=<{}>", Build.BRAND);
        logger.info("MODEL=<{}>", Build.MODEL);
        logger.info("PRODUCT=<{}>", Build.PRODUCT);
        logger.info("DEVICE=<{}>", Build.DEVICE);
        logger.info("BOARD=<{}>", Build.BOARD);
        logger.info("FINGERPRINT=<{}>", Build.FINGERPRINT);
        // The ABIs are joined with commas, e.g. arm64-v8a,armeabi-v7a, and logged as empty when
        // the array is null.
        logger.info("SUPPORTED_ABIS=<{}>", Build.SUPPORTED_ABIS != null ? TextUtils.join(",", Build.SUPPORTED_ABIS) : "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            logger.info("SOC=<{}/{}>", Build.SOC_MANUFACTURER, Build.SOC_MODEL);
        }
        // Uses the short standard-time zone name with US formatting, so the text does not depend
        // on the device language.
        logger.info("TIMEZONE=<{}>", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.US));
        logger.info("LOCALE=<{}-{}>",
                Locale.getDefault().getLanguage(),
                Locale.getDefault().getCountry());
    }

    /**
     * Logs the subject and the MD5, SHA1 and SHA256 digests of each signing certificate of
     * targetPackage. A null certificate array is reported once, and nothing else is logged.
     */
    public static void logPackageCertificates(Context context, String targetPackage) {
        PackageSignatures packageSignatures = new PackageSignatures(context);

        Certificate[] certs = packageSignatures.getCertificates(targetPackage);

        if (certs == null) {
            logger.warn("Failed to get certificates for package <{}>", targetPackage);
            return;
        }

        // One catch covers the whole loop, so the first failure stops it. This includes a
        // certificate that is not X509 and fails the cast; certificates already logged stay in the
        // log.
        try {
            logger.info("Package <{}> certificates {}", targetPackage, certs.length);
            for (Certificate cert: certs) {
                X500Principal principal = ((X509Certificate)cert).getSubjectX500Principal();
                logger.info("Subject [{}]", principal.getName());

                String md5 = Digests.md5(cert.getEncoded());
                logger.info(" - MD5 [{}]", md5);

                String sha1 = Digests.sha1(cert.getEncoded());
                logger.info(" - SHA1 [{}]", sha1);

                String sha256 = Digests.sha256(cert.getEncoded());
                logger.info(" - SHA256 [{}]", sha256);
            }
        } catch (Exception ex) {
            logger.warn("Failed to get platform signature - {}", ex.getMessage());
        }
    }

    /**
     * Logs device-policy state at debug level. From Android 7 it logs whether managed-device and
     * managed-profile provisioning are allowed. It then logs each active admin with its owner
     * roles and screen-capture flag, and the overall screen-capture flag. From Android 8 it also
     * logs the scopes delegated to this app.
     */
    public static void logDeviceAdminState(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            logger.debug("ProvisioningAllowed(MANAGED_DEVICE): {}",
                    devicePolicyManager.isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE));
            logger.debug("ProvisioningAllowed(MANAGED_PROFILE): {}",
                    devicePolicyManager.isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE));
        }
        List<ComponentName> admins = devicePolicyManager.getActiveAdmins();
        logger.debug("DeviceAdmin: {}", admins != null ? admins.size() : 0);
        if (admins != null) {
            for (ComponentName admin: admins) {
                logger.debug("Component: {}", admin);
                // Each query has its own try, so one refused call does not stop the other checks
                // for this admin or for later admins.
                try {
                    logger.debug(" - DeviceOwnerApp: {}", devicePolicyManager.isDeviceOwnerApp(admin.getPackageName()));
                } catch (Exception ex) {
                    logger.warn("Failed to check deviceOwnerApp - {}", ex.getMessage());
                }
                try {
                    logger.debug(" - ProfileOwnerApp: {}", devicePolicyManager.isProfileOwnerApp(admin.getPackageName()));
                } catch (Exception ex) {
                    logger.warn("Failed to check profileOwnerApp - {}", ex.getMessage());
                }
                try {
                    logger.debug(" - DisableScreenCapture: {}", devicePolicyManager.getScreenCaptureDisabled(admin));
                } catch (Exception ex) {
                    logger.warn("Failed to check screenCaptureDisabled - {}", ex.getMessage());
                }
            }
        }
        try {
            // A null admin asks whether any active admin has disabled screen capture, instead of
            // asking about one specific admin.
            logger.debug("ScreenCaptureDisabled: {}", devicePolicyManager.getScreenCaptureDisabled(null));
        } catch (Exception ex) {
            logger.warn("Failed to check screenCaptureDisabled - {}", ex.getMessage());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Asks for scopes delegated to this app's own package; a null list would throw
                // inside the try and be logged as a warning.
                List<String> scopes = devicePolicyManager.getDelegatedScopes(null, context.getPackageName());
                logger.debug("Delegated scopes {}", scopes.size());
                for (String scope: scopes) {
                    logger.debug(" - {}", scope);
                }
            } catch (Exception ex) {
                logger.warn("Failed to query delegated scopes - {}", ex.getMessage());
            }
        }
    }

    /**
     * Logs Play Services availability and permission-related flags. Each check is gated by the SDK
     * level its API needs and wrapped in its own try, so older devices just omit lines and one
     * failure does not hide the rest.
     */
    public static void logSystemState(Context ctx) {
        logger.info("SystemState:");
        try {
            logger.info(" - GooglePlayServices: {}", FcmRegistrar.isPlayServicesAvailable(ctx));
        } catch (Exception ex) {
            logger.warn("Failed to query FCM - {}", ex.toString());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PowerManager powerManager = ctx.getSystemService(PowerManager.class);
                String packageName = ctx.getPackageName();
                logger.info(" - IgnoringBatteryOptimizations: {}", powerManager.isIgnoringBatteryOptimizations(packageName));
            } catch (Exception ex) {
                logger.warn("Failed to query IgnoringBatteryOptimizations - {}", ex.toString());
            }
            try {
                logger.info(" - CanDrawOverlays: {}", android.provider.Settings.canDrawOverlays(ctx));
            } catch (Exception ex) {
                logger.warn("Failed to query DrawOverlays - {}", ex.toString());
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // Raw setting string listing the enabled accessibility services; it can be null
                // when the setting was never written.
                String services = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                logger.info(" - Accessibility: {}", services);
            } catch (Exception ex) {
                logger.warn("Failed to query AccessibilityServices - {}", ex.toString());
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                logger.info(" - ExternalStorageLegacy: {}", Environment.isExternalStorageLegacy());
            } catch (Exception ex) {
                logger.warn("Failed to query ExternalStorageLegacy - {}", ex.toString());
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                logger.info(" - ExternalStorageManager: {}", Environment.isExternalStorageManager());
            } catch (Exception ex) {
                logger.warn("Failed to query ExternalStorageManager - {}", ex.toString());
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                logger.info(" - CanManageMedia: {}", MediaStore.canManageMedia(ctx));
            } catch (Exception ex) {
                logger.warn("Failed to query ManageMedia - {}", ex.toString());
            }
        }
    }

    /**
     * @return The device serial.
     */
    public static String getSerialNumber() {
        // Gives the same result as resolveSerial, including its source logging.
        return resolveSerial();
    }

    /**
     * On Android 8 and later this value is scoped per app signing key and user. It can be null, in
     * which case generateUniqueId ends in its catch and returns null.
     */
    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Deprecated
    public static String getShortAndroidId(Context context) {
        // Needs an Android id of at least 12 characters; otherwise substring throws.
        return getAndroidId(context).substring(0, 12);
    }

    /**
     * Return IMEI number for Android Phones
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getImei(Context ctx) {
        // An IMEI set through setExternalImei wins over the device value, so no telephony call is
        // made.
        if (externalImei != null) {
            return externalImei;
        }
        TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Below Android 8, getDeviceId returns the IMEI or MEID directly. From 8 on, the IMEI
            // is tried first and the MEID is used when it is null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return telManager.getDeviceId();
            } else {
                String imei = telManager.getImei();
                return imei != null ? imei : telManager.getMeid();
            }
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Maps each mount point directly under /storage to its path, taking the second space-separated
     * field of /proc/mounts as the mount point. For example, /storage/1A2B-3C4D gives key
     * 1A2B-3C4D with the full path as value. An unreadable file gives an empty map.
     */
    public static Map<String, String> getStorageVolumes() {
        Map<String, String> volumes = new HashMap<>();
        List<String> lines = readLines("/proc/mounts");
        for (String line : lines) {
            String[] parts = line.split(" ");
            // Lines with four or fewer fields are skipped; a normal mounts line has six.
            if (parts.length > 4) {
                // Note: this only include /storage/[UUID] normal case. Not for emulated one (/storage/emulated/[UserId]).
                File file = new File(parts[1]);
                String id = file.getName();
                if ("/storage".equals(file.getParent())) {
                    volumes.put(file.getName(), file.getAbsolutePath());
                    continue;
                }
            }
        }
        return volumes;
    }

    /**
     * return the cpu core count of current board, or 0 if it cannot be read.
     */
    public static int getCpuCoreCount() {
        // Counts cores from the first line of the kernel's possible-CPU range only: "0" gives 1,
        // and "0-7" gives 7 + 1 = 8. Any other form logs a format error and returns 0, and so does
        // a missing file, which yields no lines. A non-numeric upper bound such as "3,5" throws,
        // is caught and also returns 0.
        int cpuCore = 0;
        String path = "/sys/devices/system/cpu/possible";

        try {
            List<String> lines = readLines(path);
            for (String line : lines) {
                if (line.equals("0")) {
                    cpuCore = 1;
                } else if (line.startsWith("0-")) {
                    int cpus = Integer.parseInt(line.substring(2));
                    cpuCore = cpus + 1;
                } else
                    logger.error("getProcessorNum: format error");
                // This break makes only the first line count.
                break;
            }
            logger.info("Board CPU Core:" + cpuCore);
        } catch (Exception e) {
            logger.error("Failed to get processor core number", e);
        }
        return cpuCore;
    }

    /**
     * Returns the first available serial in priority order: override, external serial, then the
     * platform serial. The platform serial is Build.SERIAL below Android 8 and Build.getSerial
     * from 8 on. After that come the properties ril.serialnumber, sys.serialnumber and
     * ro.serialno, and finally Build.UNKNOWN. Below Android 8, Build.SERIAL is returned as is,
     * with no property fallback.
     */
    @SuppressLint("MissingPermission")
    public static String resolveSerial() {
        if (overrideSerial != null) {
            if (serialSource != 1) {
                serialSource = 1;
                logger.debug("Use OverrideSerial:<{}>", overrideSerial);
            }
            return overrideSerial;
        }
        if (privilegeSerial != null) {
            if (serialSource != 2) {
                serialSource = 2;
                logger.debug("Use PrivilegeSerial:<{}>", privilegeSerial);
            }
            return privilegeSerial;
        }
        String serial;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serial = Build.SERIAL;
            if (serialSource != 3) {
                serialSource = 3;
                logger.debug("Use Build.SERIAL:<{}>", serial);
            }
            return serial;
        } else {
            try {
                serial = Build.getSerial();
                if (serialSource != 4) {
                    serialSource = 4;
                    logger.debug("Use Build.getSerial:<{}>", serial);
                }
                return serial;
            } catch (SecurityException e) {
                // Fall through to the serial system properties
            }
        }
        // Reached only from Android 8 on, when Build.getSerial was refused. Each property counts
        // only if it is non-empty and not "unknown" in any letter case.
        serial = SystemProperties.get("ril.serialnumber");
        if (!TextUtils.isEmpty(serial) && !"unknown".equalsIgnoreCase(serial)) {
            if (serialSource != 5) {
                serialSource = 5;
                logger.debug("Use ril.serialnumber:<{}>", serial);
            }
            return serial;
        }
        serial = SystemProperties.get("sys.serialnumber");
        if (!TextUtils.isEmpty(serial) && !"unknown".equalsIgnoreCase(serial)) {
            if (serialSource != 6) {
                serialSource = 6;
                logger.debug("Use sys.serialnumber:<{}>", serial);
            }
            return serial;
        }
        serial = SystemProperties.get("ro.serialno");
        if (!TextUtils.isEmpty(serial) && !"unknown".equalsIgnoreCase(serial)) {
            if (serialSource != 7) {
                serialSource = 7;
                logger.debug("Use ro.serialno:<{}>", serial);
            }
            return serial;
        }
        if (serialSource != 0) {
            serialSource = 0;
            logger.debug("Use Build.UNKNOWN:<{}>", Build.UNKNOWN);
        }
        return Build.UNKNOWN;
    }

    /**
     * Collects every line of a file. Any IOException, including a missing file, is swallowed and
     * returns the lines read so far, often none, so callers get an empty list rather than an
     * error.
     */
    private static List<String> readLines(String filename) {
        List<String> lines = new ArrayList<>();
        try {
            try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            // ignore
        }
        return lines;
    }

    /**
     * Get unique id for this device. The override id is returned instead if one was set.
     *
     * @return the unique id
     */
    public static String getUniqueId(Context ctx) {
        // The id stays the same across calls as long as the id source, the id parts and the base
        // value do not change.
        return generateUniqueId(ctx, null);
    }

    /**
     * Hashes with MD5: first the base value chosen by idSource, then every non-empty id part, then
     * extra when it is non-empty. The result is 32 lowercase hex characters. A set override is
     * returned unchanged instead. Any failure is logged and gives null.
     */
    public static String generateUniqueId(Context ctx, String extra) {
        if (uniqueIdOverride != null)
            return uniqueIdOverride;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            // Apply idSource part
            switch (idSource) {
                case ANDROID_ID:
                    // String.getBytes uses the platform default charset. A null Android id throws
                    // here and ends in the catch below.
                    digest.update(getAndroidId(ctx).getBytes());
                    break;
                case SERIAL_NO:
                    digest.update(resolveSerial().getBytes());
                    break;
            }

            // Apply all idParts
            synchronized (idParts) {
                // Runs under the map's lock, so setIdPart cannot change the map mid-loop. Parts
                // are hashed in HashMap iteration order, not insertion order.
                for (Integer type : idParts.keySet()) {
                    String part = idParts.get(type);
                    if (!TextUtils.isEmpty(part))
                        digest.update(part.getBytes());
                }
            }
            // Apply extra if provided
            if (!TextUtils.isEmpty(extra)) {
                digest.update(extra.getBytes());
            }
            byte[] mdBytes = digest.digest();

            StringBuilder sb = new StringBuilder();
            // Each byte becomes two digits; a negative byte prints as its unsigned value, e.g.
            // (byte)0xAB gives ab.
            for (byte b : mdBytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception ex) {
            logger.warn("Failed to generate uniqueId - {}", ex.getMessage());
        }
        return null;
    }

    /**
     * Set the IMEI to report instead of the one queried from the device
     */
    public static void setExternalImei(String serial) {
        // Every later getImei call returns this value until it is replaced; null restores the
        // device lookup.
        logger.debug("External IMEI:{}", serial);
        externalImei = serial;
    }

    /**
     * Second priority in resolveSerial, used only while no override serial is set; null clears it.
     */
    public static void setExternalSerial(String serial) {
        logger.debug("External serial:{}", serial);
        privilegeSerial = serial;
    }

    /**
     * Highest priority in resolveSerial; null lets the other sources apply again.
     */
    public static void setOverrideSerial(String serial) {
        logger.debug("Override serial:{}", serial);
        overrideSerial = serial;
    }

    /**
     * Set the UUID will be used if provided
     */
    public static void setUniqueIdOverride(String uniqueId) {
        // A non-null value is returned by getUniqueId and generateUniqueId whatever extra is
        // passed; null turns hashing back on.
        DeviceInfo.uniqueIdOverride = uniqueId;
    }

    /**
     * Set custom identity to generate UUID; an empty identity removes the type
     *
     * @param type       The identity type
     * @param idIdentity The identity value
     */
    public static void setIdPart(int type, String idIdentity) {
        // Replaces any existing part of the same type. An empty or null value removes the type, so
        // it no longer affects the id.
        synchronized (idParts) {
            if (!TextUtils.isEmpty(idIdentity))
                idParts.put(type, idIdentity);
            else
                idParts.remove(type);
        }
    }

    /**
     * Set the identity of the default type
     */
    public static void setDefaultIdPart(String idIdentity) {
        setIdPart(TYPE_DEFAULT, idIdentity);
    }

    /**
     * Set custom source to generate UUID
     */
    public static void setIdSource(IdSource source) {
        // Changes every id generated afterwards, because the base hashed value switches.
        DeviceInfo.idSource = source;
    }

    /**
     * Format input version to specific level.
     * <p>
     * The input and output is major-minor-patch orders; e.g. 1.2.11
     * </p>
     * <p>
     * format version with 3 part into 4 part string
     * <pre>
     * "3.2.110" to "3.2.110.0"
     * </pre> <p/> <p> format version with 3 part into 2 part string, which drop least significant
     * part <pre> "9.4.240" to "9.4" </pre> <p/> <p> format version with 2 part into 3 part string
     * <pre> "1.3" to "1.3.0" </pre> </p>
     *
     * @return formatted string, or the `0(s)` followed by `.` if input was null
     */
    public static String formatVersion(final String input, int digiPart) {
        // Passing maxPart 0 disables the part cap in formatVersionLimited.
        return formatVersionLimited(input, digiPart, 0);
    }

    /**
     * Prints exactly digiPart numbers and parses at most that many dot-separated parts. When
     * maxPart is positive, parts from index maxPart on stay 0, so ("9.4.240", 3, 2) gives "9.4.0".
     * Missing or non-numeric parts become 0, so ("1.x", 3, 0) gives "1.0.0". Null input gives all
     * zeros, e.g. "0.0.0" for 3.
     */
    public static String formatVersionLimited(final String input, int digiPart, int maxPart) {
        // Java zero-fills this array, which supplies the 0 for every part that is not parsed.
        int[] acc = new int[digiPart];

        try {
            // The dot is escaped because split takes a regular expression, where a bare dot
            // matches any character.
            String[] parts = input.split("\\.");
            for (int i = 0; i < Math.min(digiPart, parts.length); i++) {
                if (maxPart > 0 && i >= maxPart)
                    break;
                try {
                    acc[i] = Integer.parseInt(parts[i]);
                } catch (NumberFormatException ignored) {
                    /*
                     * ignore the number format exception, new skipped part is assumed to set as
                     * `value 0`
                     */
                }
            }
        } catch (NullPointerException ex) {
            logger.warn("Failed to parse version {} - {}", input, ex.getMessage());
        }

        StringBuilder format = new StringBuilder();
        for (int i = 0; i < digiPart; i++) {
            format.append(acc[i]);
            if (i != digiPart - 1) {
                format.append('.');
            }
        }

        return format.toString();
    }

    /**
     * Encoding version string to a value, so that we can compare a version to another through a
     * number comparison. We assume version string follow format above, that is 'major.minor.patch'
     * <p>
     * The encoding following hex format; '0x MMMM mmmm PPPP 0000'
     * <p>
     * e.g. 3.2.110 [major, minor, patch] will be encode to 0x0003 0002 006E 0000 which is 844433527275520
     *
     * @param input version strings
     */
    public static long encodeVersion(final String input) {
        // Packs the parts into 16-bit fields from the top: part 0 is shifted by 48, part 1 by 32,
        // part 2 by 16 and part 3 by 0. Earlier parts therefore outweigh later ones when the
        // results are compared as longs. For "1.0" the result is 1 << 48 = 281474976710656.
        // Non-numeric parts count as 0, and null input returns 0.
        long encoded = 0;

        try {
            String[] parts = input.split("\\.");
            for (int i = 0; i < parts.length; i++) {
                long r = 0;
                try {
                    r = Long.parseLong(parts[i]);
                } catch (NumberFormatException ignored) {
                    /*
                     * ignore number format exception
                     */
                }
                // Masking keeps only the low 16 bits of each part, e.g. 70000 becomes 4464.
                encoded += (r & 0xFFFFL) << (3 - i) * 16;
            }
        } catch (NullPointerException ex) {
            logger.warn("Failed to parse version {} - {}", input, ex.getMessage());
        }

        logger.trace("version:{} result:{}(0x{})", input, encoded, Long.toHexString(encoded));

        return encoded;
    }
}
