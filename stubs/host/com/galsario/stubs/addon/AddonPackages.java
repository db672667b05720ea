/*
 * Stands in for installing one of the vendor add-on APKs (Knox, Zebra) next to the app: the
 * package, signed with the app's own signers, with an exported service answering the add-on's
 * bind action, and that service's binder registered with Robolectric for bindService.
 */
package com.galsario.stubs.addon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.SigningInfo;
import android.os.IBinder;

import org.robolectric.shadows.ShadowPackageManager;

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
}
