/*
 * Passes package notifications to a SystemManager: notifyPackage hands the package name,
 * signatures, permission and action unchanged to verifySignatures, and release calls getPackageUid
 * with null. A RemoteException from either call reaches the caller.
 */
package com.galsario.streamer.addon;

import android.content.pm.Signature;
import android.os.RemoteException;

import com.galsario.streamer.addon.zebra.SystemManager;
import com.galsario.streamer.device.PackageCallback;

public class ZebraAddonAdapter extends PackageCallback {
    private final SystemManager zebraManager;

    public ZebraAddonAdapter(SystemManager systemManager) {
        zebraManager = systemManager;
    }

    @Override
    public void notifyPackage(String packageName, Signature[] signatures, String permission, int action) throws RemoteException {
        zebraManager.verifySignatures(packageName, signatures, permission, action);
    }

    @Override
    public void release() throws Exception {
        zebraManager.getPackageUid(null);
    }
}
