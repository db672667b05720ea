package com.galsario.streamer.addon;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import com.galsario.streamer.addon.knox.IKnoxAddon;
import com.galsario.streamer.addon.knox.IKnoxAddonCallback;
import com.galsario.streamer.addon.knox.KnoxProvider;
import com.galsario.streamer.addon.knox.RemoteFile;
import com.galsario.streamer.addon.knox.SystemInfo;
import com.galsario.streamer.addon.knox.SystemManager;
import com.galsario.streamer.device.FileVerifier;
import com.galsario.streamer.device.InputEventSink;
import com.galsario.streamer.device.PackageCallback;
import com.galsario.streamer.device.VideoRenderer;
import com.galsario.streamer.inventory.DeviceInfoProvider;
import com.galsario.streamer.schedule.PackageInstaller;
import com.galsario.streamer.update.VendorDetector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds to the Knox add-on service and derives video, input, install, file and inventory sources
 * from its binder; addonState mirrors the last state the add-on reported.
 */
public class KnoxAddon extends BoundServiceProvider {
    private static final String BIND_ACTION = "com.galsario.streamer.addon.knox.BIND";

    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private int addonState = 0;

    private IKnoxAddon knoxAddon;
    private final Context context;
    private final Handler handler;
    private final AddonProvider.ProviderInfo settings;
    private VideoRenderer videoSource;
    private KnoxProvider knoxProvider = null;
    private String knoxPackage;
    /**
     * The add-on reports state changes here. The state is written under the instance lock and
     * listeners are notified after the lock is released, so listeners never run while holding this
     * monitor.
     */
    private final IKnoxAddonCallback callback = new IKnoxAddonCallback.IKnoxAddonCallbackStub() {
        @Override
        public void onStateChanged(final int state, final int reason) throws RemoteException {
            synchronized (KnoxAddon.this) {
                addonState = state;
            }
            notifyListener(KnoxAddon.this);
        }

        @Override
        public void onError(final String message) throws RemoteException {
        }
    };

    public KnoxAddon(final Context context, Handler handler, final String packageName) {
        super(context, handler);
        this.context = context;
        this.handler = handler;

        settings = new AddonProvider.ProviderInfo.Builder()
                .setKind(AddonType.KNOX)
                .setPossible(VendorDetector.isKnoxPossible(context))
                .setPublish(true)
                .setName(packageName)
                .build();
    }

    @NonNull
    @Override
    protected Intent[] getServiceIntents() {
        final Intent knoxAddonIntent = new Intent();
        knoxAddonIntent.setAction(BIND_ACTION);
        return resolveTrustedIntents(knoxAddonIntent);
    }

    /**
     * Returns true only when the add-on reports enabled and registering the callback, fetching the
     * provider and reading its version all succeed. The video source is built here, so
     * createVideoSource hands out the one from the last usable binder.
     */
    @Override
    protected boolean isBinderUsable(@NonNull IBinder binder) {
        logger.trace("");

        knoxAddon = IKnoxAddon.IKnoxAddonStub.asInterface(binder);
        try {
            if (knoxAddon.isEnabled()) {
                knoxAddon.registerCallback(callback);
                knoxProvider = knoxAddon.getAppInstaller();
                videoSource = new MirrorCapture(context, handler, knoxProvider);
                logger.info("Knox addon version:{}", knoxProvider.getVersion());
                return true;
            }
        } catch (Exception e) {
            logger.warn("Failed to get knox provider\n", e);
            return false;
        }

        logger.warn("Failed to init knox addon");
        return false;
    }

    @Override
    protected void clearConnection() {
        logger.trace("");
        knoxAddon = null;
        knoxProvider = null;
        addonState = 0;
    }

    @Override
    synchronized protected VideoRenderer createVideoSource(Context ctx) {
        return videoSource;
    }

    @Override
    protected PackageInstaller createScheduler() {
        try {
            SystemManager systemManager = knoxAddon != null ? knoxAddon.getScreenCapturer() : null;
            if (systemManager != null) {
                return new KnoxPackageInstaller(getContext().getApplicationContext(),
                        knoxPackage,
                        systemManager);
            }
        } catch (Exception e) {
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
            RemoteFile fileManager = knoxAddon != null ? knoxAddon.getInputInjector() : null;
            if (fileManager != null) {
                return new KnoxFileSystem(getContext(), fileManager);
            }
        } catch (Exception e) {
            logger.error("Unable to get file manager - {}", e.getMessage());
        }
        return null;
    }

    @Override
    public AddonStatus createConfig() {
        // Enabled only above Android 14, and then only while the add-on is not ready or lacks
        // input injection.
        final AddonStatus status = new AddonStatus(settings) {
            @Override
            public boolean isEnabled() {
                return Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        && (!isReady() || !hasInjectEvent());
            }
        };
        if (settings.possible) {
            final Intent[] knoxAddonIntents = getServiceIntents();
            // Takes the package of the first resolved intent. With no resolved intent the target
            // package is null.
            status.targetPackage = knoxAddonIntents.length == 0 ? null : knoxAddonIntents[0].getComponent().getPackageName();
            knoxPackage = status.targetPackage;
        }
        List<String> inventory = new ArrayList<>();
        if (knoxAddon != null) {
            try {
                inventory.addAll(knoxAddon.getInventory());
            } catch (Exception e) {
                logger.warn("Failed to get addon capability - {}", e.getMessage());
            }
        }
        // The version stays empty when there is no provider or when its lookup throws. An empty
        // version grants every legacy capability below.
        String version = "";
        if (knoxProvider != null) {
            try {
                status.launchIntent = knoxProvider.getLaunchIntent();
                version = knoxProvider.getVersion();

            } catch (Exception e) {
                logger.error("Unable to get knox addon config intent\n", e);
            }

            // ready only when all of the masked state bits are set
            status.setReady((addonState & 0x2a) == 0x2a);
        } else {
            status.setUnavailable();
        }

        // Video comes from a legacy version or from the add-on's screencapture entry. For example,
        // "3.4.5" gets video without an inventory entry, but "3.4.8" needs the screencapture
        // entry.
        if (TextUtils.isEmpty(version) || version.matches("3.4.[1-6]") || inventory.contains("com.galsario.cap.screencapture")) {
            status.capabilities.add("com.galsario.cap.video");
        }
        // Versions 3.4.1–3.4.9 and 3.5.0–3.5.4 get input, reboot and inventory unconditionally.
        // Any other non-empty version, such as "3.6.0", gets only what the add-on lists.
        if (TextUtils.isEmpty(version) || version.matches("3.4.[1-9]") || version.matches("3.5.[0-4]")) {
            status.capabilities.add("com.galsario.cap.injectevent");
            status.capabilities.add("com.galsario.cap.reboot");
            status.capabilities.add("com.galsario.cap.inventory");
        } else {
            if (inventory.contains("com.galsario.cap.injectevent"))
                status.capabilities.add("com.galsario.cap.injectevent");
            if (inventory.contains("com.galsario.cap.reboot"))
                status.capabilities.add("com.galsario.cap.reboot");
            if (inventory.contains("com.galsario.cap.inventory"))
                status.capabilities.add("com.galsario.cap.inventory");
        }
        // App install and file push always depend on the add-on's inventory, whatever the version.
        if (inventory.contains("com.galsario.cap.appinstall"))
            status.capabilities.add("com.galsario.cap.appinstall");
        if (inventory.contains("com.galsario.cap.filepush"))
            status.capabilities.add("com.galsario.cap.filepush");

        return status;
    }

    @Override
    synchronized protected InputEventSink createEventSink() {
        if (knoxProvider == null)
            return null;
        // The quirk flag is the provider's isReady result. It stays false if that call throws.
        boolean coordinateQuirk = false;
        try {
            coordinateQuirk = knoxProvider.isReady();
        } catch (Exception e1) {
            logger.error("Unable to get knox addon coordinate quirk\n", e1);
        }

        return new KnoxInputInjector(knoxProvider, coordinateQuirk);
    }

    @Override
    protected DeviceInfoProvider createInventory() {
        logger.trace("");
        return knoxAddon != null
                ? new KnoxSystemInfo(knoxAddon)
                : new DeviceInfoProvider();
    }

    @Override
    protected PackageCallback createAudioSink() {
        try {
            return new KnoxSystemControl(knoxProvider);
        } catch (Exception e) {
            logger.error("Unable to create knox addon system control\n", e);
            return null;
        }
    }

    @Override
    public String getName() {
        return "Knox";
    }

    @Override
    public void stop() {
        if (knoxAddon != null) {
            // Unregister before super.stop while the binder is still held. A failure is logged and
            // does not prevent stopping.
            try {
                knoxAddon.unregisterCallback(callback);
            } catch (Exception e) {
                logger.error("Failed to remove KnoxAddon callback\n", e);
            }
        }

        super.stop();
    }

    /**
     * Any value the add-on cannot supply, because there is no info object or the call throws,
     * falls back to the base provider's value.
     */
    public class KnoxSystemInfo extends DeviceInfoProvider {
        private SystemInfo addonInfo = null;

        public KnoxSystemInfo(IKnoxAddon knoxAddon) {
            try {
                addonInfo = knoxAddon.getFilePusher();
            } catch (Exception e) {
                logger.error("Unable to get system info from knox addon\n", e);
            }
        }

        @Override
        public String getCpuModel() {
            String cpuModel = super.getCpuModel();
            try {
                if (addonInfo != null)
                    cpuModel = addonInfo.getOsVersion();
            } catch (Exception e) {
                logger.error("Unable to get IMEI from knox addon\n", e);
            }
            return cpuModel;
        }

        @Override
        public String getGpuModel() {
            String gpuModel = super.getGpuModel();
            try {
                if (addonInfo != null)
                    gpuModel = addonInfo.getDeviceModel();
            } catch (Exception e) {
                logger.error("Unable to get serial number from knox addon\n", e);
            }
            return gpuModel;
        }
    }
}
