/*
 * Decides which SessionPathRegistry to hand out for browsing storage. getRegistry checks, in
 * order, a non-empty map of explicit paths, the addon flag, and then the category together with
 * the permission flag. When the permission is missing it falls back to a registry that holds only
 * a warning entry. Instances come from the Builder, which rejects a missing itf, context or
 * handler at build time. The instance setters let the addon, category and permission flags change
 * between getRegistry calls.
 */
package com.galsario.streamer.service;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.galsario.streamer.StreamerGlobal;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScannerProviderImpl implements SessionPathRegistry.PathRegistryProvider {

    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    @NonNull
    private final StreamerGlobal itf;
    @NonNull
    private final Context ctx;
    @NonNull
    private final Handler handler;
    private int category;
    private boolean granted;
    private boolean addon;
    @Nullable
    private final Map<String, String> specifiedPaths;

    @Override
    public SessionPathRegistry getRegistry() {
        LOG.trace("isAddon:{}, granted:{}", addon, granted);
        if (specifiedPaths != null && !specifiedPaths.isEmpty()) {
            // Registers each map key as the display name for the path stored under it; unlike the
            // nested scanners, this init does not call super.init first.
            return new SessionPathRegistry(itf) {
                @Override
                public void init() {
                    for (String key: specifiedPaths.keySet()) {
                        register(key, specifiedPaths.get(key));
                    }
                }
            };
        } else if (addon) {
            return new AddonScanner(itf);
        }

        switch (category) {
            case 0x01:
                if (granted) {
                    return new MountPointHandler(itf, ctx, handler);
                }
                break;
            case 0x02:
                if (granted) {
                    return new DefaultStorageLocations(itf);
                }
                break;
            default:
                if (granted) {
                    return new MountPointHandler(itf, ctx, handler);
                }
        }

        return new NoPermissionScanner(itf);
    }

    /**
     * These three setters change this provider in place and return it for chaining, so they only
     * affect registries created by later getRegistry calls.
     */
    public ScannerProviderImpl setAddon(final boolean isAddon) {
        this.addon = isAddon;
        return this;
    }

    public ScannerProviderImpl setCategory(final int newCategory) {
        this.category = newCategory;
        return this;
    }

    public ScannerProviderImpl setGranted(final boolean isGranted) {
        this.granted = isGranted;
        return this;
    }

    private ScannerProviderImpl(Builder b) {

        this.itf = b.itf;
        this.ctx = b.ctx;
        this.handler = b.handler;
        this.category = b.category;
        this.granted = b.granted;
        this.addon = b.addon;
        this.specifiedPaths = b.specifiedPaths;


        // Validation runs after the copy, so a Builder that never got setItf, setContext or
        // setHandler fails inside build() rather than later inside getRegistry.
        if (this.itf == null) {
            throw new RuntimeException("\"jni\" should not be null");
        }
        if (this.ctx == null) {
            throw new RuntimeException("\"ctx\" should not be null");
        }
        if (this.handler == null) {
            throw new RuntimeException("\"handler\" should not be null");
        }
    }

    @VisibleForTesting
    public static class AddonScanner extends SessionPathRegistry {

        protected AddonScanner(StreamerGlobal itf) {
            super(itf);
        }

        @Override
        public void init() {
            super.init();
            register("Internal Storage", "/");
        }
    }
    @VisibleForTesting
    public static class NoPermissionScanner extends SessionPathRegistry {
        protected NoPermissionScanner(StreamerGlobal itf) {
            super(itf);
        }

        @Override
        public void init() {
            super.init();
            final String internalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            register("No storage permissions allowed", internalStoragePath);
        }
    }

    /**
     * category starts at 0 and granted and addon start at false. A Builder given only the three
     * required objects therefore yields a provider whose getRegistry returns NoPermissionScanner
     * until granted is set.
     */
    public static class Builder {
        private StreamerGlobal itf;
        private Context ctx;
        private Handler handler;
        private int category = 0;
        private boolean granted;
        private boolean addon;
        private Map<String, String> specifiedPaths;


        public ScannerProviderImpl build() {
            return new ScannerProviderImpl(this);
        }

        public Builder setAddon(final boolean value) {
            this.addon = value;
            return this;
        }

        public Builder setCategory(final int newCategory) {
            this.category = newCategory;
            return this;
        }

        public Builder setContext(Context ctx) {
            this.ctx = ctx;
            return this;
        }

        public Builder setGranted(final boolean isGranted) {
            this.granted = isGranted;
            return this;
        }

        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder setItf(StreamerGlobal itf) {
            this.itf = itf;
            return this;
        }

        public Builder setSpecifiedPaths(Map<String, String> paths) {
            this.specifiedPaths = paths;
            return this;
        }
    }
}
