/*
 * Stands in for installing one of the vendor add-on APKs (Knox, Zebra) next to the app: the
 * package, signed with the app's own signers, with an exported service answering the add-on's
 * bind action, and that service's binder registered with Robolectric for bindService. Also the
 * add-ons' package work: installing an APK shared by content URI as the system does (the package
 * it holds registered at its version, then the package broadcasts), removing a package.
 */
package com.galsario.stubs.addon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.SigningInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

public final class AddonPackages {
    private AddonPackages() {
    }

    /**
     * Installs the add-on package signed like the app (sign the app first), declaring the given
     * permissions, with service ".AddonService" for the action bound to the binder.
     */
    public static void install(Application app, String packageName, String action, IBinder service,
            String... declaredPermissions) {
        final ShadowPackageManager pm = shadowOf(app.getPackageManager());
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(
                pm.getInternalMutablePackageInfo(app.getPackageName()).signingInfo.getApkContentsSigners());
        info.permissions = new PermissionInfo[declaredPermissions.length];
        for (int i = 0; i < declaredPermissions.length; i++) {
            info.permissions[i] = new PermissionInfo();
            info.permissions[i].name = declaredPermissions[i];
        }
        pm.installPackage(info);
        final ComponentName component = new ComponentName(packageName, packageName + ".AddonService");
        pm.addServiceIfNotPresent(component);
        pm.addIntentFilterForService(component, new IntentFilter(action));
        shadowOf(app).setComponentNameAndServiceForBindService(component, service);
    }

    /**
     * Reads the APK the app shares by URI into the map, under the URI's last segment, and installs
     * the package it holds; 0 or -1.
     */
    static int receiveApk(Context context, Uri apk, Map<String, byte[]> received) {
        try (InputStream in = context.getContentResolver().openInputStream(apk)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            received.put(apk.getLastPathSegment(), out.toByteArray());
            final File file = File.createTempFile("install", ".apk", context.getCacheDir());
            Files.write(file.toPath(), out.toByteArray());
            final PackageInfo parsed = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
            file.delete();
            if (parsed != null) {
                installParsed(context, parsed);
            }
            return 0;
        } catch (IOException | SecurityException e) {
            return -1;
        }
    }

    /**
     * Registers the parsed package at its version (a package already there keeps its signers and
     * components) and sends PACKAGE_ADDED, then for a replaced one PACKAGE_REPLACED, as the system does.
     */
    private static void installParsed(Context context, PackageInfo parsed) {
        final ShadowPackageManager pm = shadowOf(context.getPackageManager());
        final PackageInfo installed = pm.getInternalMutablePackageInfo(parsed.packageName);
        if (installed == null) {
            pm.installPackage(parsed);
        } else {
            installed.setLongVersionCode(parsed.getLongVersionCode());
            installed.versionName = parsed.versionName;
        }
        final Uri data = Uri.fromParts("package", parsed.packageName, null);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, data).putExtra(Intent.EXTRA_REPLACING, installed != null));
        if (installed != null) {
            context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, data).putExtra(Intent.EXTRA_REPLACING, true));
        }
    }

    /** Removes an installed package; 0, or -1 when there is none. */
    static int remove(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        shadowOf(context.getPackageManager()).removePackage(packageName);
        return 0;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
