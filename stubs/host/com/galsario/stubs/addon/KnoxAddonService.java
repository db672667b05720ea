/*
 * Stands in for the Knox add-on APK's bound service (action com.galsario.streamer.addon.knox.BIND),
 * which runs Samsung Knox calls for the streamer. In process: it reports the state and the
 * capabilities it is given, reboots through PowerManager, takes APKs through the shared content
 * URI, removes packages, writes pushed files, keeps injected input, and opens capture sessions at the display size.
 */
package com.galsario.stubs.addon;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.InputEvent;
import android.view.Surface;

import com.galsario.streamer.addon.knox.IKnoxAddon;
import com.galsario.streamer.addon.knox.IKnoxAddonCallback;
import com.galsario.streamer.addon.knox.KnoxProvider;
import com.galsario.streamer.addon.knox.RemoteFile;
import com.galsario.streamer.addon.knox.SystemInfo;
import com.galsario.streamer.addon.knox.SystemManager;
import com.galsario.streamer.addon.knox.bean.CaptureSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KnoxAddonService extends IKnoxAddon.IKnoxAddonStub {
    public static final String ACTION = "com.galsario.streamer.addon.knox.BIND";
    public static final String SETTINGS_ACTION = "com.galsario.streamer.addon.knox.SETTINGS";

    private final Context context;
    private final RemoteCallbackList<IKnoxAddonCallback> callbacks = new RemoteCallbackList<>();
    public String version = "3.6.0";
    public final List<String> capabilities = new ArrayList<>();
    public boolean touchOnly;
    public String imei;
    public String serial;
    /** APK bytes taken, by the URI's last path segment. */
    public final Map<String, byte[]> installed = new LinkedHashMap<>();
    public final List<InputEvent> injected = new ArrayList<>();
    public Surface surface;
    public CaptureSession session;

    public KnoxAddonService(Context context) {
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
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void runAction(int action) {
    }

    @Override
    public void registerCallback(IKnoxAddonCallback callback) {
        callbacks.register(callback);
    }

    @Override
    public void unregisterCallback(IKnoxAddonCallback callback) {
        callbacks.unregister(callback);
    }

    @Override
    public List<String> getInventory() {
        return capabilities;
    }

    @Override
    public KnoxProvider getAppInstaller() {
        return provider;
    }

    @Override
    public SystemManager getScreenCapturer() {
        return systemManager;
    }

    @Override
    public SystemInfo getFilePusher() {
        return systemInfo;
    }

    @Override
    public RemoteFile getInputInjector() {
        return remoteFile;
    }

    private final KnoxProvider provider = new KnoxProvider.KnoxProviderStub() {
        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public Intent getLaunchIntent() {
            return new Intent(SETTINGS_ACTION);
        }

        @Override
        public boolean isReady() {
            return touchOnly;
        }

        @Override
        public void stopCapture(String reason) {
            context.getSystemService(PowerManager.class).reboot(reason);
        }

        @Override
        public void attachSurface(Surface s) {
            surface = s;
        }

        @Override
        public void detachSurface(Surface s) {
            if (surface == s) {
                surface = null;
            }
        }

        @Override
        public CaptureSession createCaptureSession(int width, int height) {
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            session = new CaptureSession(metrics.widthPixels, metrics.heightPixels, 0);
            return session;
        }

        @Override
        public void start() {
            session = null;
        }

        @Override
        public int injectInputEvent(InputEvent event, int mode) {
            injected.add(event.copy());
            return 0;
        }
    };

    private final SystemManager systemManager = new SystemManager.SystemManagerStub() {
        @Override
        public int installPackage(Uri apk, boolean replace) {
            return AddonPackages.receiveApk(context, apk, installed);
        }

        @Override
        public int uninstallPackage(String packageName) {
            return AddonPackages.remove(context, packageName);
        }
    };

    private final SystemInfo systemInfo = new SystemInfo.SystemInfoStub() {
        @Override
        public String getOsVersion() {
            return imei;
        }

        @Override
        public String getDeviceModel() {
            return serial;
        }
    };

    private final RemoteFile remoteFile = new RemoteFile.RemoteFileStub() {
        @Override
        public int writeFile(ParcelFileDescriptor source, String path) {
            final File target = new File(path);
            target.getParentFile().mkdirs();
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(source);
                 OutputStream out = new FileOutputStream(target)) {
                AddonPackages.copy(in, out);
                return 1;
            } catch (IOException e) {
                return -1;
            }
        }
    };
}
