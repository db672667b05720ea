package com.galsario.streamer.addon;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;

import com.galsario.streamer.device.FileStore;
import com.galsario.streamer.device.FileVerifier;
import com.galsario.streamer.device.InputEventSink;
import com.galsario.streamer.device.PackageCallback;
import com.galsario.streamer.device.PropertyStore;
import com.galsario.streamer.device.VideoRenderer;
import com.galsario.streamer.inventory.DeviceInfoProvider;
import com.galsario.streamer.schedule.PackageInstaller;

/**
 * A source of devices (screen, input, system control, installer, files) for sessions. The
 * {@link ProviderManager} asks each provider for its status and picks, per kind, the first ready
 * provider that has the capability. Each create hook returns null when the provider has no such
 * device.
 */
public abstract class AddonProvider {

    /**
     * Static description of a provider, built once by the provider. Only state and candidate
     * change later, when the update manager reports on the add-on app.
     */
    public static class ProviderInfo {
        public final AddonType type;
        /** The provider can work on this device at all. */
        public final boolean possible;
        /** The add-on app is published for this device and may be offered for install. */
        public final boolean publish;
        /** Package of the add-on app, when the provider is one. */
        public final String packageName;
        /** Permission the user has to grant in the system settings, if any. */
        public final String permission;
        /** Last update state the update manager reported for the add-on app. */
        public volatile Object state;
        /** Package waiting to be installed as the add-on app. */
        public volatile String candidate;

        private ProviderInfo(Builder builder) {
            type = builder.type;
            possible = builder.possible;
            publish = builder.publish;
            packageName = builder.packageName;
            permission = builder.permission;
        }

        public boolean isAvailable() {
            return possible;
        }

        @NonNull
        @Override
        public String toString() {
            return "ProviderInfo{" + type + " possible=" + possible + " publish=" + publish
                    + " package=" + packageName + " candidate=" + candidate + '}';
        }

        public static class Builder {
            private AddonType type;
            private boolean possible;
            private boolean publish;
            private String packageName;
            private String permission;

            public Builder setKind(AddonType type) {
                this.type = type;
                return this;
            }

            public Builder setPossible(boolean possible) {
                this.possible = possible;
                return this;
            }

            public Builder setPublish(boolean publish) {
                this.publish = publish;
                return this;
            }

            public Builder setName(String packageName) {
                this.packageName = packageName;
                return this;
            }

            public Builder addAccessibilityPermission() {
                this.permission = Manifest.permission.BIND_ACCESSIBILITY_SERVICE;
                return this;
            }

            public ProviderInfo build() {
                return new ProviderInfo(this);
            }
        }
    }

    interface ChangeListener {
        void onProviderChanged(AddonProvider provider);
    }

    private volatile ChangeListener changeListener;
    private volatile AddonStatus status;

    public abstract ProviderInfo getInfo();

    /** Short name for logs. */
    public abstract String getName();

    /** Builds a fresh status; called by the manager on every change of the provider. */
    public abstract AddonStatus createConfig();

    /**
     * The status from the last refresh, or null before the first one.
     */
    public AddonStatus getStatus() {
        return status;
    }

    AddonStatus refreshStatus() {
        status = createConfig();
        return status;
    }

    void setChangeListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * Tells the manager that the provider changed, so its status is built again.
     */
    protected void notifyListener(AddonProvider provider) {
        final ChangeListener listener = changeListener;
        if (listener != null) {
            listener.onProviderChanged(provider);
        }
    }

    public void start() {
    }

    public void stop() {
    }

    /** Screen source. */
    protected VideoRenderer createVideoSource(Context ctx) {
        return null;
    }

    /** Input injection. */
    protected InputEventSink createEventSink() {
        return null;
    }

    /** System control: release() reboots, notifyPackage() grants a permission. */
    protected PackageCallback createAudioSink() {
        return null;
    }

    /** Package installer. */
    protected PackageInstaller createScheduler() {
        return null;
    }

    /** File push: path checks, signature checks and moves. */
    protected FileVerifier createInputSource() {
        return null;
    }

    /** Hardware and software facts for the inventory report. */
    protected DeviceInfoProvider createInventory() {
        return null;
    }

    /** File system for file transfer sessions. */
    protected PropertyStore createFileSystem() {
        return null;
    }

    /** Shell. */
    protected FileStore createShell() {
        return null;
    }
}
