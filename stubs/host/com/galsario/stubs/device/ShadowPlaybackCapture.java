/*
 * Stand-in for the system audio service's registration of the audio policy behind a playback
 * capture {@code AudioRecord} (Android 10 and later), which Robolectric lacks: the policy is
 * registered when its MediaProjection may project audio, and gets a registration id; releasing
 * the record unregisters it. Robolectric's AudioRecord then records as for any other source. For
 * test classes that capture the device's playback
 * ({@code @Config(shadows = ShadowPlaybackCapture.class)}).
 */
package com.galsario.stubs.device;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.MediaProjection;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(AudioManager.class)
public class ShadowPlaybackCapture extends ShadowAudioManager {
    private static final AtomicInteger nextId = new AtomicInteger(1);
    /** Registration ids of the policies the service holds. */
    public static final Set<String> registered = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        final MediaProjection projection = policy.getMediaProjection();
        try {
            if (projection == null || !projection.getProjection().canProjectAudio()) {
                return AudioManager.ERROR;
            }
        } catch (RemoteException e) {
            return AudioManager.ERROR;
        }
        final String id = "addr=capture-" + nextId.getAndIncrement();
        registered.add(id);
        policy.setRegistration(id);
        return AudioManager.SUCCESS;
    }

    @Implementation
    protected static void unregisterAudioPolicyAsyncStatic(AudioPolicy policy) {
        registered.remove(policy.getRegistration());
        policy.setRegistration(null);
    }
}
