/*
 * Keeps the inherited path registry in step with the device's storage. init registers the external
 * storage directory as "Internal Storage", then every volume from DeviceInfo.getStorageVolumes
 * except those named "self" or "emulated", and only then starts the media receiver. From then on,
 * mount and unmount broadcasts add or drop entries keyed by the last segment of the mounted path.
 * removeAll both clears the registry and stops the receiver.
 */
package com.galsario.streamer.service;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.utils.DeviceInfo;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MountPointHandler extends SessionPathRegistry {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private final MediaMountReceiver mediaWatcher;
    public MountPointHandler(StreamerGlobal itf, Context ctx, Handler handler) {
        super(itf);
        LOG.trace("");

        // Both callbacks derive the key the same way, so a volume mounted at /storage/ABCD-1234 is
        // registered and later removed under "ABCD-1234".
        mediaWatcher = new MediaMountReceiver(ctx, new MediaMountReceiver.MediaListener() {
            @Override
            public void onMounted(Uri data) {
                LOG.trace("data:{}", data);
                register(new File(data.getPath()).getName(), data.getPath());
            }

            @Override
            public void onUnmounted(Uri data) {
                LOG.trace("data:{}", data);
                remove(new File(data.getPath()).getName());
            }
        }, handler);

    }

    @Override
    public void init() {
        LOG.trace("");
        final String internalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        register("Internal Storage", internalStoragePath);

        final Map<String, String> storageVolumes = DeviceInfo.getStorageVolumes();

        LOG.debug("MountPoints {}", storageVolumes.size());

        for(final String path: storageVolumes.keySet()){
            final String mountPath = storageVolumes.get(path);

            LOG.debug("name=<{}> path=<{}>", path, mountPath);

            // The match ignores case, so a volume reported as "Emulated" or "SELF" is skipped too.
            if ("self".equalsIgnoreCase(path) || "emulated".equalsIgnoreCase(path)) {
                continue;
            }

            register(path, mountPath);
        }

        // Registered last, so mount callbacks cannot fire before the initial entries exist.
        mediaWatcher.register();
    }

    @Override
    public synchronized void removeAll() {
        super.removeAll();
        LOG.trace("");
        if (mediaWatcher != null) {
            mediaWatcher.unregister();
        }
    }

}
