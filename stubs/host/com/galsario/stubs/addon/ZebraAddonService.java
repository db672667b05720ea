/*
 * Stands in for the Zebra add-on APK's bound service (action com.galsario.streamer.zebra.BIND),
 * which runs Zebra MX calls for the streamer. In process: it reports the state and capabilities it
 * is given, grants a permission to a package whose signatures match (all-files access through its
 * app-op), reboots through PowerManager, takes APKs through the shared content URI, moves files,
 * keeps injected input and the capture size and surface it is given, and answers the device
 * identity it is given.
 */
package com.galsario.stubs.addon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.view.InputEvent;
import android.view.Surface;

import com.galsario.streamer.addon.zebra.AddonCallback;
import com.galsario.streamer.addon.zebra.RemoteFile;
import com.galsario.streamer.addon.zebra.SystemInfo;
import com.galsario.streamer.addon.zebra.SystemManager;
import com.galsario.streamer.addon.zebra.ZebraAddon;
import com.galsario.streamer.addon.zebra.ZebraVideoSource;
import com.galsario.streamer.addon.zebra.bean.ZebraBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZebraAddonService extends ZebraAddon.Stub {
    public static final String ACTION = "com.galsario.streamer.zebra.BIND";
    public static final String PACKAGE = "com.galsario.streamer.addon.zebra";

    private final Context context;
    private final RemoteCallbackList<AddonCallback> callbacks = new RemoteCallbackList<>();
    public final List<String> capabilities = new ArrayList<>();
    public Intent launchIntent;
    public String imei;
    public String serial;
    /** APK bytes taken, by the URI's last path segment. */
    public final Map<String, byte[]> installed = new LinkedHashMap<>();
    public final List<InputEvent> injected = new ArrayList<>();
    public Surface surface;
    /** The capture size the app last configured, "WxH". */
    public String configured;

    public ZebraAddonService(Context context) {
        this.context = context;
    }

    /** Reports a new state to the registered callbacks. */
    public void setState(int state) throws RemoteException {
        for (int i = callbacks.beginBroadcast() - 1; i >= 0; i--) {
            callbacks.getBroadcastItem(i).onStateChanged(state, 0);
        }
        callbacks.finishBroadcast();
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public void registerCallback(AddonCallback callback) {
        callbacks.register(callback);
    }

    @Override
    public void unregisterCallback(AddonCallback callback) {
        callbacks.unregister(callback);
    }

    @Override
    public Intent getLaunchIntent() {
        return launchIntent;
    }

    @Override
    public List<String> listCapabilities() {
        return capabilities;
    }

    @Override
    public ZebraVideoSource getInputManager() {
        return videoSource;
    }

    @Override
    public SystemManager getSystemManager() {
        return systemManager;
    }

    @Override
    public RemoteFile getFileManager() {
        return remoteFile;
    }

    @Override
    public SystemInfo getInstallManager() {
        return systemInfo;
    }

    private final ZebraVideoSource videoSource = new ZebraVideoSource.ZebraVideoSourceStub() {
        @Override
        public int start() {
            return 0;
        }

        @Override
        public int stop() {
            surface = null;
            return 0;
        }

        @Override
        public int configure(int width, int height) {
            configured = width + "x" + height;
            return 0;
        }

        @Override
        public int setSurface(Surface s) {
            surface = s;
            return 0;
        }
    };

    private final SystemManager systemManager = new SystemManager.Stub() {
        @Override
        public void verifySignatures(String packageName, Signature[] signatures, String permission, int action)
                throws RemoteException {
            final int uid;
            final Signature[] installedSigners;
            try {
                uid = context.getPackageManager().getPackageUid(packageName, 0);
                installedSigners = context.getPackageManager().getPackageInfo(packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }
            if (action != 1 || !Arrays.equals(installedSigners, signatures)) {
                return;
            }
            if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
                shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
                        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, packageName, AppOpsManager.MODE_ALLOWED);
            } else {
                shadowOf((Application) context.getApplicationContext()).grantPermissions(permission);
            }
            for (int i = callbacks.beginBroadcast() - 1; i >= 0; i--) {
                callbacks.getBroadcastItem(i).onMessage(packageName, permission, action);
            }
            callbacks.finishBroadcast();
        }

        @Override
        public int getPackageUid(String packageName) {
            if (packageName == null) {
                context.getSystemService(PowerManager.class).reboot(null);
                return 0;
            }
            try {
                return context.getPackageManager().getPackageUid(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        }

        @Override
        public int injectInputEvent(InputEvent event, int mode) {
            injected.add(event.copy());
            return 0;
        }

        @Override
        public int installPackage(Uri apk, boolean replace) {
            return AddonPackages.receiveApk(context, apk, installed);
        }

        @Override
        public int uninstallPackage(String packageName) {
            return AddonPackages.remove(context, packageName);
        }
    };

    private final RemoteFile remoteFile = new RemoteFile.Stub() {
        @Override
        public String readText(String path, String charset) {
            try {
                return new String(Files.readAllBytes(new File(path).toPath()), Charset.forName(charset));
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public int writeText(String path, String text, boolean onAppend) {
            try (FileOutputStream out = new FileOutputStream(path, onAppend)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                return 1;
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public int move(String oldFile, String newFile) {
            final File source = new File(oldFile);
            if (!source.exists()) {
                return -2;
            }
            final File target = new File(newFile);
            target.getParentFile().mkdirs();
            return source.renameTo(target) ? 1 : -1;
        }

        @Override
        public int openFd(Uri uri, String mode) {
            return -1; // no descriptor is handed out in process
        }
    };

    private final SystemInfo systemInfo = new SystemInfo.Stub() {
        @Override
        public String getVersion() {
            return serial;
        }

        @Override
        public String getDeviceName() {
            return imei;
        }

        @Override
        public List<ZebraBean> getItems() {
            return new ArrayList<>();
        }
    };
}
