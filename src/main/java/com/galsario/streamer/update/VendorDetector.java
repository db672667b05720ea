/*
 * Static checks that tell which vendor path a device fits and whether it has an app for web links.
 * Knox counts as present from a system property, or, in isKnoxPossible, also from any installed
 * package that declares the Knox remote control permission; Zebra counts from the build brand. No
 * answer is cached, so each call reads the system again.
 */
package com.galsario.streamer.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.galsario.streamer.utils.SystemProperties;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VendorDetector {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private static final String KNOX_REMOTE_CONTROL = "com.samsung.android.knox.permission.KNOX_REMOTE_CONTROL";

    // Looks for any installed package that declares the Knox remote control permission
    private static boolean hasKnoxRemoteControlPermission(@NonNull Context context) {
        List<PackageInfo> packageInfotList = context.getPackageManager()
                .getInstalledPackages(PackageManager.GET_PERMISSIONS);
        for (PackageInfo info : packageInfotList) {
            PermissionInfo[] permissions = info.permissions;
            if (permissions == null) continue;

            for (PermissionInfo permission : permissions) {
                if (KNOX_REMOTE_CONTROL.equals(permission.name)) {
                    LOG.debug("Package <{}> declared remote control permission", info.packageName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when at least one default-category activity resolves a plain http VIEW intent; an empty
     * list gives false.
     */
    public static boolean canHandleWebLinks(@NonNull Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .isEmpty();
    }

    /**
     * Reads the property only and never scans packages, so a device with the permission but no
     * property gives false here.
     */
    public static boolean isKnoxAvailable() {
        String knoxVer = SystemProperties.get("ro.config.knox");
        boolean isKnox = !TextUtils.isEmpty(knoxVer);
        LOG.debug("KnoxAddon available:{} knoxVer:{} ", isKnox, knoxVer);
        return isKnox;
    }

    public static boolean isKnoxPossible(@NonNull Context context) {
        String knoxVer = SystemProperties.get("ro.config.knox");
        // Short-circuit evaluation runs the costly package scan only when the property is empty.
        boolean isKnox = !TextUtils.isEmpty(knoxVer) || hasKnoxRemoteControlPermission(context);

        LOG.debug("KnoxAddon possible:{} knoxVer:{} ", isKnox, knoxVer);
        return isKnox;
    }

    public static boolean isZebraDevice() {
        // Only the brand decides, matched ignoring case; the manufacturer is logged but not
        // compared.
        boolean isZebra = "Zebra".equalsIgnoreCase(android.os.Build.BRAND);
        LOG.debug("ZebraAddon possible:{} brand:<{}> manufacturer:<{}>",
                isZebra, android.os.Build.BRAND, android.os.Build.MANUFACTURER);
        return isZebra;
    }
}
