/*
 * Stands in for installing one of the vendor add-on APKs (Knox, Zebra) next to the app: the
 * package, signed with the app's own signers, with an exported service answering the add-on's
 * bind action, and that service's binder registered with Robolectric for bindService. Also the
 * add-ons' package work: reading an APK shared by content URI, removing a package.
 */
package com.galsario.stubs.addon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

    /** Reads the APK the app shares by URI into the map, under the URI's last segment; 0 or -1. */
    static int receiveApk(Context context, Uri apk, Map<String, byte[]> received) {
        try (InputStream in = context.getContentResolver().openInputStream(apk)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            received.put(apk.getLastPathSegment(), out.toByteArray());
            return 0;
        } catch (IOException | SecurityException e) {
            return -1;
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
