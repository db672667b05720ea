package com.galsario.streamer.addon;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.streamer.addon.zebra.AddonCallback;
import com.galsario.streamer.addon.zebra.RemoteFile;
import com.galsario.streamer.addon.zebra.SystemInfo;
import com.galsario.streamer.addon.zebra.SystemManager;
import com.galsario.streamer.addon.zebra.ZebraVideoSource;
import com.galsario.streamer.device.FileVerifier;
import com.galsario.streamer.device.InputEventSink;
import com.galsario.streamer.device.PackageCallback;
import com.galsario.streamer.device.VideoRenderer;
import com.galsario.streamer.inventory.DeviceInfoProvider;
import com.galsario.streamer.schedule.PackageInstaller;
import com.galsario.streamer.update.VendorDetector;
import signature.PackageSignatures;

/**
 * Binds to the Zebra add-on service. Readiness comes from the add-on's state callback, and every
 * capability comes from the add-on's own list.
 */
public class ZebraAddon extends BoundServiceProvider {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");
    private static final String BIND_ACTION = "com.galsario.streamer.zebra.BIND";
    private static final String ZEBRA_PACKAGE = "com.galsario.streamer.addon.zebra";

    private com.galsario.streamer.addon.zebra.ZebraAddon zebraAddon;

    private final AddonProvider.ProviderInfo settings;
    private String zebraPackage;
    private boolean storageGranted;
    /**
     * Only STATE_ACTIVE counts as ready. 0 is the value after a connection is cleared.
     */
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_ERROR =  2;
    private static final int STATE_PENDING = 3;

    private int addonState = 0;
    private final AddonCallback callback = new AddonCallback.Stub() {
        @Override
        public void onStateChanged(int state, int reason) throws RemoteException {
            synchronized (ZebraAddon.this) {
                addonState = state;
            }
            notifyListener(ZebraAddon.this);
        }

        // Only messages about this app's own package cause listeners to be notified.
        @Override
        public void onMessage(String packageName, String permission, int action) throws RemoteException {
            logger.debug("packageName:{} permission:{} action:{}", packageName, permission, action);
            if (getContext().getPackageName().equals(packageName))
                notifyListener(ZebraAddon.this);
        }
    };

    public ZebraAddon(final Context context, Handler handler) {
        super(context, handler);

        settings = new AddonProvider.ProviderInfo.Builder()
                .setKind(AddonType.ZEBRA)
                .setPossible(VendorDetector.isZebraDevice())
                .setPublish(true)
                .setName(ZEBRA_PACKAGE)
                .build();
    }

    @NonNull
    @Override
    protected Intent[] getServiceIntents() {
        final Intent zebraIntent = new Intent();
        zebraIntent.setAction(BIND_ACTION);
        return resolveTrustedIntents(zebraIntent);
    }

    @Override
    protected boolean isBinderUsable(@NonNull IBinder binder) {
        // Reset on each new binding, so the storage permission grant is attempted again for every
        // connection.
        storageGranted = false;
        zebraAddon = com.galsario.streamer.addon.zebra.ZebraAddon.Stub.asInterface(binder);
        // Both the version query and the callback registration must succeed. A RemoteException
        // from either rejects the binder.
        try {
            logger.info("Zebra addon version:{}", zebraAddon.getVersion());
            zebraAddon.registerCallback(callback);
        } catch (RemoteException e) {
            logger.warn("Failed to get version - {}", e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    protected void clearConnection() {
        zebraAddon = null;
        addonState = 0;
    }

    /**
     * Lets callers push a status update to listeners without any state change from the add-on.
     */
    public void refresh() {
        notifyListener(this);
    }

    @Override
    protected VideoRenderer createVideoSource(Context ctx) {
        if (zebraAddon == null){
            logger.error("Unable to create zebra video source: addon not available");
            return null;
        }

        try {
            ZebraVideoSource videoSource = zebraAddon.getInputManager();
            if (videoSource != null)
                return new ZebraDisplayCapture(ctx, videoSource);
        } catch (RemoteException e) {
            logger.warn("Unable to create zebra video source - {}", e.getMessage());
        }

        logger.error("Unable to create zebra video source");
        return null;
    }

    @Override
    protected PackageInstaller createScheduler() {
        try {
            SystemManager systemManager = zebraAddon != null ? zebraAddon.getSystemManager() : null;
            if (systemManager != null) {
                return new ZebraPackageInstaller(getContext().getApplicationContext(),
                        zebraPackage,
                        systemManager);
            }
        } catch (RemoteException e) {
            logger.error("Unable to get system manager - {}", e.getMessage());
        }
        return null;
    }

    @Override
    public AddonProvider.ProviderInfo getInfo() {
        return settings;
    }

    @Override
    protected FileVerifier createInputSource() {
        try {
            RemoteFile fileManager = zebraAddon != null ? zebraAddon.getFileManager() : null;
            if (fileManager != null) {
                return new ZebraFileSystem(getContext(), zebraPackage, fileManager);
            }
        } catch (RemoteException e) {
            logger.error("Unable to get file manager - {}", e.getMessage());
        }
        return null;
    }

    @Override
    public AddonStatus createConfig() {
        // A one-element array lets the anonymous class pass back the intent it fetched, because it
        // cannot assign a captured local. Every isNotReady call fetches again and overwrites the
        // slot.
        final Intent[] config = new Intent[1];
        final AddonStatus status = new AddonStatus(settings) {
            @Override
            public boolean isNotReady() {
                if (zebraAddon == null)
                    return false;

                try {
                    config[0] = zebraAddon.getLaunchIntent();
                    logger.debug("Zebra config intent:{}", config[0]);
                    return config[0] != null;
                } catch (RemoteException e) {
                    logger.warn("Failed to get config intent - {}", e.getMessage());
                }
                return false;
            }
        };
        // The launch intent is set only when the add-on supplied one.
        if (status.isNotReady())
            status.launchIntent = config[0];

        if (settings.possible) {
            final Intent[] zebraIntent = getServiceIntents();
            // Takes the package of the first resolved intent, or null if none resolves.
            // zebraPackage is assigned only here, so the installer and file system built before
            // this see null.
            status.targetPackage = zebraIntent.length == 0 ? null : zebraIntent[0].getComponent().getPackageName();
            zebraPackage = status.targetPackage;
        }
        List<String> inventory = new ArrayList<>();
        if (zebraAddon != null) {
            try {
                inventory.addAll(zebraAddon.listCapabilities());
            } catch (RemoteException e) {
                logger.warn("Failed to get addon capability - {}", e.getMessage());
            }
        }
        // Any state other than STATE_ACTIVE, including error, pending or the cleared value 0,
        // reports not ready.
        status.setReady(addonState == STATE_ACTIVE);

        // Unlike Knox there is no version fallback. Every capability must appear in the add-on's
        // list, and an empty or failed list yields none.
        if (inventory.contains("com.galsario.cap.video"))
            status.capabilities.add("com.galsario.cap.video");
        if (inventory.contains("com.galsario.cap.injectevent"))
            status.capabilities.add("com.galsario.cap.injectevent");
        if (inventory.contains("com.galsario.cap.reboot"))
            status.capabilities.add("com.galsario.cap.reboot");
        if (inventory.contains("com.galsario.cap.inventory"))
            status.capabilities.add("com.galsario.cap.inventory");
        if (inventory.contains("com.galsario.cap.appinstall"))
            status.capabilities.add("com.galsario.cap.appinstall");
        if (inventory.contains("com.galsario.cap.filepush"))
            status.capabilities.add("com.galsario.cap.filepush");
        if (inventory.contains("com.galsario.cap.permission")) {
            status.capabilities.add("com.galsario.cap.permission");
            // The grant is attempted only on Android 11 and later, only when the app lacks
            // all-files access, and at most once per binding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && !Environment.isExternalStorageManager()
                    && !storageGranted) {
                try {
                    String packageName = getContext().getPackageName();
                    Signature[] signatures = new PackageSignatures(getContext()).getSigningHistory(packageName);
                    PackageCallback permission = createAudioSink();
                    if (permission != null)
                        permission.notifyPackage(packageName,
                                signatures,
                                Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                                1);
                    // Set once the call returns without a RemoteException, so later createConfig
                    // calls skip the grant. A RemoteException leaves the flag false and the next
                    // createConfig retries.
                    storageGranted = true;
                } catch (RemoteException e) {
                    logger.error("Grant external storage permission failed", e);
                }
            }
        }
        return status;
    }

    @Override
    protected InputEventSink createEventSink() {
        if (zebraAddon == null) {
            logger.error("Unable to create zebra input injector: addon not available");
            return null;
        }

        try {
            // Input injection and system control both build on the same SystemManager interface
            // from the add-on.
            SystemManager requestMaker = zebraAddon.getSystemManager();
            if (requestMaker != null)
                return new ZebraInputInjector(requestMaker);
        } catch (RemoteException e) {
            logger.error("Unable to create zebra input injector - {}", e.getMessage());
        }

        logger.error("Unable to create zebra input injector");
        return null;
    }

    @Override
    protected DeviceInfoProvider createInventory() {
        logger.trace("");
        return zebraAddon != null
                ? new ZebraSystemInfo(zebraAddon)
                : new DeviceInfoProvider();
    }

    @Override
    protected PackageCallback createAudioSink() {
        if (zebraAddon == null) {
            logger.error("Unable to create zebra system control: addon not available");
            return null;
        }
        try {
            SystemManager requestMaker = zebraAddon.getSystemManager();
            if (requestMaker != null)
                return new ZebraAddonAdapter(requestMaker);
        } catch (RemoteException e) {
            logger.error("Unable to get zebra system control - {}", e.getMessage());
        }

        logger.error("Unable to create zebra system control");
        return null;
    }

    @Override
    public String getName() {
        return "Zebra";
    }

    @Override
    public void stop() {
        if (zebraAddon != null) {
            // Unregister before super.stop while the binder is still held. A failure is logged and
            // stopping continues.
            try {
                zebraAddon.unregisterCallback(callback);
            } catch (RemoteException e) {
                logger.error("Failed to remove Zebra Addon callback\n", e);
            }
        }
        super.stop();
    }

    /**
     * Falls back to the base provider's value when there is no info object or a remote call
     * throws.
     */
    public class ZebraSystemInfo extends DeviceInfoProvider {
        private SystemInfo addonInfo = null;

        public ZebraSystemInfo(com.galsario.streamer.addon.zebra.ZebraAddon zebra) {
            try {
                addonInfo = zebra.getInstallManager();
            } catch (RemoteException e) {
                logger.error("Unable to get system info from zebra addon\n", e);
            }
        }

        @Override
        public String getCpuModel() {
            try {
                return addonInfo == null ? super.getCpuModel() : addonInfo.getDeviceName();
            } catch (RemoteException e) {
                logger.error("Unable to get IMEI from zebra addon\n", e);
            }
            return super.getCpuModel();
        }

        @Override
        public String getGpuModel() {
            try {
                return addonInfo == null ? super.getGpuModel() : addonInfo.getVersion();
            } catch (RemoteException e) {
                logger.error("Unable to get serial number from zebra addon\n", e);
            }
            return super.getGpuModel();
        }
    }
}
