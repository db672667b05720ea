package com.galsario.streamer.addon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.streamer.device.MediaProjectionSource;
import com.galsario.streamer.device.VideoRenderer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The built-in screen source: the system's MediaProjection, which needs the user's consent. A
 * MediaProjectionSource asks for a projection when its first client comes; the provider then
 * tries the last granted result once more (applyCachedResult) and, failing that, asks for
 * consent (onPermissionRequest). The answer comes back through onProjectionResult, which creates
 * the projection and hands it to every source that waits for one.
 */
public class MediaProjectionProvider extends AddonProvider implements MediaProjectionSource.ProjectionProvider {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    public interface ProjectionCallback {
        /** The user has to be asked for screen capture consent. */
        void onPermissionRequest();

        /**
         * Hands a result granted before back to the consent path, as if it had just come.
         *
         * @return true when it gave a projection
         */
        boolean applyCachedResult(int resultCode, Intent resultIntent);
    }

    private final Context context;
    private final ProjectionCallback callback;
    private final ProviderInfo info = new ProviderInfo.Builder()
            .setKind(AddonType.MEDIA_PROJECTION)
            .setPossible(true)
            .build();
    private final List<MediaProjectionSource.ProjectionProvider.ProjectionCallback> pending = new ArrayList<>();
    private int cachedResultCode;
    private Intent cachedResultData;

    public MediaProjectionProvider(@NonNull Context ctx, @NonNull ProjectionCallback callback) {
        this.context = ctx;
        this.callback = callback;
    }

    @Override
    public ProviderInfo getInfo() {
        return info;
    }

    @Override
    public String getName() {
        return "MediaProjection";
    }

    @Override
    public AddonStatus createConfig() {
        final AddonStatus status = new AddonStatus(info);
        status.setReady(true);
        status.capabilities.add(AddonStatus.CAP_VIDEO);
        return status;
    }

    @Override
    protected VideoRenderer createVideoSource(Context ctx) {
        final MediaProjectionSource source = new MediaProjectionSource(ctx);
        source.setProjectionProvider(this);
        return source;
    }

    @Override
    public void requestProjection(@NonNull MediaProjectionSource.ProjectionProvider.ProjectionCallback client) {
        final Intent cached;
        final int cachedCode;
        synchronized (this) {
            pending.add(client);
            // A granted result is tried once only; a stale one is dropped.
            cached = cachedResultData;
            cachedCode = cachedResultCode;
            cachedResultData = null;
        }
        if (cached != null && callback.applyCachedResult(cachedCode, cached)) {
            return;
        }
        LOG.debug("Request MediaProjection permission");
        callback.onPermissionRequest();
    }

    /**
     * The user's answer to the consent request.
     *
     * @return true when a projection was created from it
     */
    public boolean onProjectionResult(int resultCode, @Nullable Intent resultData) {
        LOG.trace("resultCode:{} resultData:{}", resultCode, resultData);
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return false;
        }
        final MediaProjectionManager manager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = null;
        try {
            projection = manager.getMediaProjection(resultCode, resultData);
        } catch (RuntimeException e) {
            LOG.warn("Failed to create MediaProjection - {}", e.getMessage());
        }
        if (projection == null) {
            return false;
        }

        final List<MediaProjectionSource.ProjectionProvider.ProjectionCallback> clients;
        synchronized (this) {
            cachedResultCode = resultCode;
            cachedResultData = resultData;
            clients = new ArrayList<>(pending);
            pending.clear();
        }
        if (clients.isEmpty()) {
            LOG.debug("No one waits for the projection");
            projection.stop();
            return false;
        }
        // One projection serves one capture; a second waiting source asks again.
        clients.get(0).onProjectionCreated(projection);
        synchronized (this) {
            pending.addAll(clients.subList(1, clients.size()));
        }
        return true;
    }
}
