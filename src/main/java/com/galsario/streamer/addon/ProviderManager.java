package com.galsario.streamer.addon;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.streamer.device.FileStore;
import com.galsario.streamer.device.FileVerifier;
import com.galsario.streamer.device.InputEventSink;
import com.galsario.streamer.device.PackageCallback;
import com.galsario.streamer.device.PropertyStore;
import com.galsario.streamer.device.VideoRenderer;
import com.galsario.streamer.inventory.DeviceInfoProvider;
import com.galsario.streamer.schedule.PackageInstaller;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the add-on providers in order of preference and hands out, for each kind of device, the
 * device of the first provider whose last status is ready and lists the kind's capability.
 * Provider changes are refreshed on the handler and then reported to the listener.
 */
public class ProviderManager {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    public static final int KIND_VIDEO = 1;
    public static final int KIND_INPUT = 2;
    public static final int KIND_SYSTEM = 3;
    public static final int KIND_INVENTORY = 4;
    public static final int KIND_INSTALL = 5;
    public static final int KIND_FILE_PUSH = 6;
    public static final int KIND_FILE_SYSTEM = 7;
    public static final int KIND_SHELL = 8;

    /** Capability each kind needs, indexed by kind. */
    private static final String[] KIND_CAPABILITIES = {
            null,
            AddonStatus.CAP_VIDEO,
            AddonStatus.CAP_INJECT_EVENT,
            "com.galsario.cap.reboot",
            "com.galsario.cap.inventory",
            "com.galsario.cap.appinstall",
            "com.galsario.cap.filepush",
            "com.galsario.cap.filesystem",
            "com.galsario.cap.shell",
    };

    public interface ManagerListener {
        void onChanged(@NonNull ProviderManager manager);
    }

    private final Context context;
    private final Handler handler;
    private volatile AddonProvider[] providers = new AddonProvider[0];
    private volatile ManagerListener listener;

    private final AddonProvider.ChangeListener changeListener = this::refresh;

    public ProviderManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Replaces the providers; their statuses are built at once.
     */
    public void setProviders(@NonNull AddonProvider[] providers) {
        for (AddonProvider provider : this.providers) {
            provider.setChangeListener(null);
        }
        this.providers = providers.clone();
        for (AddonProvider provider : this.providers) {
            provider.setChangeListener(changeListener);
            provider.refreshStatus();
        }
    }

    public void setListener(@Nullable ManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the status of the provider again (of every provider for null) on the handler, then
     * tells the listener.
     */
    public void refresh(@Nullable final AddonProvider provider) {
        handler.post(() -> {
            for (AddonProvider p : providers) {
                if (provider == null || p == provider) {
                    logger.debug("{} status:{}", p.getName(), p.refreshStatus());
                }
            }
            final ManagerListener l = listener;
            if (l != null) {
                l.onChanged(this);
            }
        });
    }

    public void startProviders() {
        for (AddonProvider provider : providers) {
            provider.start();
        }
    }

    public void stopProviders() {
        for (AddonProvider provider : providers) {
            provider.stop();
        }
    }

    /**
     * The last status of each provider that has one.
     */
    @NonNull
    public AddonStatus[] getInfos() {
        final List<AddonStatus> infos = new ArrayList<>();
        for (AddonProvider provider : providers) {
            final AddonStatus status = provider.getStatus();
            if (status != null) {
                infos.add(status);
            }
        }
        return infos.toArray(new AddonStatus[0]);
    }

    /**
     * The first provider of the type, ready or not.
     */
    @Nullable
    public AddonProvider getProvider(AddonType type) {
        for (AddonProvider provider : providers) {
            if (provider.getInfo().type == type) {
                return provider;
            }
        }
        return null;
    }

    /**
     * The provider that serves the kind: the first that is ready and has the kind's capability.
     */
    @Nullable
    public AddonProvider getProviderByKind(int kind) {
        if (kind <= 0 || kind >= KIND_CAPABILITIES.length) {
            return null;
        }
        for (AddonProvider provider : providers) {
            final AddonStatus status = provider.getStatus();
            if (status != null && status.isReady() && status.hasCapability(KIND_CAPABILITIES[kind])) {
                return provider;
            }
        }
        return null;
    }

    public boolean hasProvider(int kind) {
        return getProviderByKind(kind) != null;
    }

    @Nullable
    public VideoRenderer getVideoSource() {
        final AddonProvider provider = getProviderByKind(KIND_VIDEO);
        return provider != null ? provider.createVideoSource(context) : null;
    }

    @Nullable
    public InputEventSink getInputDevice() {
        final AddonProvider provider = getProviderByKind(KIND_INPUT);
        return provider != null ? provider.createEventSink() : null;
    }

    @Nullable
    public PackageCallback getSystemDevice() {
        final AddonProvider provider = getProviderByKind(KIND_SYSTEM);
        return provider != null ? provider.createAudioSink() : null;
    }

    /**
     * The inventory of the add-on that serves it, else what this app can read by itself.
     */
    @NonNull
    public DeviceInfoProvider getInventoryDevice() {
        final AddonProvider provider = getProviderByKind(KIND_INVENTORY);
        final DeviceInfoProvider inventory = provider != null ? provider.createInventory() : null;
        return inventory != null ? inventory : new DeviceInfoProvider();
    }

    @Nullable
    public PackageInstaller getScheduleDevice() {
        final AddonProvider provider = getProviderByKind(KIND_INSTALL);
        return provider != null ? provider.createScheduler() : null;
    }

    @Nullable
    public FileVerifier getFileDevice() {
        final AddonProvider provider = getProviderByKind(KIND_FILE_PUSH);
        return provider != null ? provider.createInputSource() : null;
    }

    @Nullable
    public PropertyStore createFileSystem() {
        final AddonProvider provider = getProviderByKind(KIND_FILE_SYSTEM);
        return provider != null ? provider.createFileSystem() : null;
    }

    @Nullable
    public FileStore getShellDevice() {
        final AddonProvider provider = getProviderByKind(KIND_SHELL);
        return provider != null ? provider.createShell() : null;
    }
}
