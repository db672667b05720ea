package com.galsario.streamer.addon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.InputEvent;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.galsario.media.video.SurfaceListener;
import com.galsario.streamer.device.InputEventSink;
import com.galsario.streamer.device.VideoRenderer;
import com.galsario.streamer.platform.DefaultPlatformProvider;
import com.galsario.streamer.platform.DefaultPlatformProviderClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds to the platform add-on, a helper app signed with the platform key, through the bind
 * action "com.galsario.streamer.addon.platform.BIND" and its IDefaultPlatformProvider binder.
 * The provider is possible only where such an add-on is installed. It is ready while the add-on
 * reports STATUS_SUCCESS, and serves what the add-on says it supports: display mirroring through
 * attachSurface and input through injectInputEvent.
 */
public class PlatformAddon extends BoundServiceProvider {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");
    private static final String BIND_ACTION = "com.galsario.streamer.addon.platform.BIND";
    private static final String DESCRIPTOR = "com.galsario.streamer.platform.IDefaultPlatformProvider";

    private final AddonProvider.ProviderInfo settings;
    private volatile DefaultPlatformProvider platformProvider;

    public PlatformAddon(Context context, Handler handler) {
        super(context, handler);
        final Intent[] intents = getServiceIntents();
        settings = new AddonProvider.ProviderInfo.Builder()
                .setKind(AddonType.PLATFORM)
                .setPossible(intents.length > 0)
                .setName(intents.length > 0 ? intents[0].getComponent().getPackageName() : null)
                .build();
    }

    @NonNull
    @Override
    protected Intent[] getServiceIntents() {
        return resolveTrustedIntents(new Intent(BIND_ACTION));
    }

    @Override
    protected boolean isBinderUsable(@NonNull IBinder binder) {
        try {
            if (!DESCRIPTOR.equals(binder.getInterfaceDescriptor())) {
                return false;
            }
            platformProvider = DefaultPlatformProvider.DefaultPlatformProviderStub.asInterface(binder);
            logger.info("Platform addon version:{}", platformProvider.getVersion());
            return true;
        } catch (RemoteException e) {
            logger.warn("Failed to get platform addon version - {}", e.getMessage());
            platformProvider = null;
            return false;
        }
    }

    @Override
    protected void clearConnection() {
        platformProvider = null;
    }

    @Override
    public AddonProvider.ProviderInfo getInfo() {
        return settings;
    }

    @Override
    public String getName() {
        return "Platform";
    }

    @Override
    public AddonStatus createConfig() {
        final AddonStatus status = new AddonStatus(settings);
        status.targetPackage = settings.packageName;
        final DefaultPlatformProvider provider = platformProvider;
        if (provider == null) {
            status.setUnavailable();
            return status;
        }
        try {
            status.setReady(provider.getStatus() == DefaultPlatformProvider.STATUS_SUCCESS);
            for (String capability : new String[]{AddonStatus.CAP_VIDEO, AddonStatus.CAP_INJECT_EVENT}) {
                if (provider.queryFeature(capability) == DefaultPlatformProvider.STATUS_SUCCESS) {
                    status.capabilities.add(capability);
                }
            }
        } catch (RemoteException e) {
            logger.warn("Failed to get platform addon status - {}", e.getMessage());
            status.setReady(false);
        }
        return status;
    }

    @Override
    protected VideoRenderer createVideoSource(Context ctx) {
        final DefaultPlatformProvider provider = platformProvider;
        return provider != null ? new DisplayMirror(provider) : null;
    }

    @Override
    protected InputEventSink createEventSink() {
        final DefaultPlatformProvider provider = platformProvider;
        if (provider == null) {
            return null;
        }
        return new AddonInputInjector() {
            @Override
            protected int injectInputEvent(InputEvent event, int mode) throws RemoteException {
                return provider.injectInputEvent(event, mode);
            }
        };
    }

    /**
     * Mirrors the display into the encoder's surface: the surface is attached to the add-on under
     * a client token, through which the add-on reports where the display lies in it (the crop).
     */
    static class DisplayMirror extends VideoRenderer {
        private final DefaultPlatformProvider provider;
        private int width;
        private int height;
        private int rotation;
        private boolean attached;

        private final DefaultPlatformProviderClient.DefaultPlatformProviderClientStub token =
                new DefaultPlatformProviderClient.DefaultPlatformProviderClientStub() {
                    @Override
                    public void notifyLayout(int x, int y, int w, int h) {
                        logger.debug("Platform layout x:{} y:{} width:{} height:{}", x, y, w, h);
                        final RendererListener current = listener;
                        if (current != null) {
                            current.onFrame(surfaceListener, width, height, 0, new Rect(x, y, x + w, y + h));
                        }
                    }
                };

        private final SurfaceListener surfaceListener = new SurfaceListener() {
            @Override
            public void surfaceAdded(@NonNull Surface surface) {
                try {
                    attached = provider.attachSurface(token, surface, width) == DefaultPlatformProvider.STATUS_SUCCESS;
                    if (attached) {
                        provider.updateBounds(token, rotation, null, new Rect(0, 0, width, height));
                    }
                } catch (RemoteException e) {
                    logger.warn("Failed to attach surface - {}", e.getMessage());
                }
            }

            @Override
            public void surfaceRemoved(@NonNull Surface surface) {
                release();
            }

            @Override
            public void start() {
            }

            @Override
            public void stop() {
            }
        };

        DisplayMirror(DefaultPlatformProvider provider) {
            this.provider = provider;
        }

        private synchronized void release() {
            if (!attached) {
                return;
            }
            attached = false;
            try {
                provider.releaseSurface(token);
            } catch (RemoteException e) {
                logger.warn("Failed to release surface - {}", e.getMessage());
            }
        }

        @Override
        public synchronized void start(@NonNull RendererListener client, int w, int h, int r) {
            super.start(client, w, h, r);
            if (w == width && h == height && r == rotation) {
                return;
            }
            width = w;
            height = h;
            rotation = r;
            if (listener != null) {
                listener.onReady();
                listener.onFrame(surfaceListener, width, height, 0, null);
            }
        }

        @Override
        public synchronized void setListener(@NonNull RendererListener client) {
            super.setListener(client);
            if (width > 0 && height > 0) {
                client.onFrame(surfaceListener, width, height, 0, null);
            }
        }

        @Override
        public synchronized void clearListener(@NonNull RendererListener client) {
            super.clearListener(client);
            release();
        }
    }
}
