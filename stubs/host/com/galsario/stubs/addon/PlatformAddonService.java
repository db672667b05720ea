/*
 * Stands in for the platform add-on APK's bound service (action
 * com.galsario.streamer.addon.platform.BIND, interface IDefaultPlatformProvider), a helper signed
 * with the platform key that mirrors the display and injects input for the streamer. In process:
 * it reports the status, version and features it is given, keeps injected input, and keeps the
 * attached surface, telling its client the bounds the display is laid out in.
 */
package com.galsario.stubs.addon;

import android.graphics.Rect;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.InputEvent;
import android.view.Surface;

import com.galsario.streamer.platform.AudioRecordInterface;
import com.galsario.streamer.platform.DefaultPlatformProvider;
import com.galsario.streamer.platform.DefaultPlatformProviderClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlatformAddonService extends DefaultPlatformProvider.DefaultPlatformProviderStub {
    public static final String ACTION = "com.galsario.streamer.addon.platform.BIND";

    public int status = STATUS_SUCCESS;
    public int version = 1;
    public final Set<String> features = new HashSet<>();
    public final List<InputEvent> injected = new ArrayList<>();
    public Surface surface;
    private IBinder client;

    @Override
    public IBinder attachBinder(String payload, IBinder binder) {
        return null;
    }

    @Override
    public int attachSurface(IBinder binder, Surface s, int width) {
        client = binder;
        surface = s;
        return STATUS_SUCCESS;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public int injectInputEvent(InputEvent inputEvent, int injectMode) {
        injected.add(inputEvent.copy());
        return STATUS_SUCCESS;
    }

    @Override
    public int queryFeature(String feature) {
        return features.contains(feature) ? STATUS_SUCCESS : STATUS_UNSUPPORTED;
    }

    @Override
    public AudioRecordInterface acquireHandle(int audioSource, int sampleRate, int channelMask, int encoding) {
        return null;
    }

    @Override
    public int releaseSurface(IBinder binder) {
        if (binder != client) {
            return STATUS_FAILURE;
        }
        client = null;
        surface = null;
        return STATUS_SUCCESS;
    }

    @Override
    public int updateBounds(IBinder binder, int orientation, Rect crop, Rect bounds) throws RemoteException {
        if (binder != client) {
            return STATUS_FAILURE;
        }
        DefaultPlatformProviderClient.DefaultPlatformProviderClientStub.asInterface(binder)
                .notifyLayout(bounds.left, bounds.top, bounds.width(), bounds.height());
        return STATUS_SUCCESS;
    }
}
