package com.galsario.streamer.addon;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;

import androidx.core.content.FileProvider;

import com.galsario.streamer.schedule.PackageInstaller;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs and removes apps through an add-on without asking the user. The APK is shared with
 * the add-on package by a read grant on its content URI from this app's file provider, for the
 * length of the call. Returns the add-on's result (0 installed or removed) or -1 when the call
 * fails.
 */
abstract class AddonPackageInstaller extends PackageInstaller {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final Context context;
    private final String addonPackage;

    AddonPackageInstaller(Context context, String addonPackage) {
        this.context = context;
        this.addonPackage = addonPackage;
    }

    protected abstract int installPackage(Uri apk, boolean replace) throws RemoteException;

    protected abstract int uninstallPackage(String packageName) throws RemoteException;

    @Override
    public int install(File file, boolean replace) {
        final Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        if (addonPackage != null) {
            context.grantUriPermission(addonPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            return installPackage(uri, replace);
        } catch (RemoteException e) {
            logger.error("Add-on install of {} failed - {}", file, e.getMessage());
            return -1;
        } finally {
            context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    @Override
    public int uninstall(String packageName) {
        try {
            return uninstallPackage(packageName);
        } catch (RemoteException e) {
            logger.error("Add-on uninstall of {} failed - {}", packageName, e.getMessage());
            return -1;
        }
    }
}
