package com.galsario.streamer.addon;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;

import com.galsario.streamer.addon.zebra.SystemManager;

/**
 * Installs and removes apps through the Zebra add-on's system service.
 */
public class ZebraPackageInstaller extends AddonPackageInstaller {
    private final SystemManager systemManager;

    public ZebraPackageInstaller(Context context, String addonPackage, SystemManager systemManager) {
        super(context, addonPackage);
        this.systemManager = systemManager;
    }

    @Override
    protected int installPackage(Uri apk, boolean replace) throws RemoteException {
        return systemManager.installPackage(apk, replace);
    }

    @Override
    protected int uninstallPackage(String packageName) throws RemoteException {
        return systemManager.uninstallPackage(packageName);
    }
}
