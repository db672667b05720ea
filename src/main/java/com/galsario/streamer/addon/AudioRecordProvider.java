package com.galsario.streamer.addon;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galsario.streamer.device.AndroidAudioCapture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The built-in audio capture: the microphone while RECORD_AUDIO is granted, and the device's
 * playback (Android 10 and later) through a MediaProjection made from the screen capture consent
 * the service hands on with onProjectionGranted.
 */
public class AudioRecordProvider extends AddonProvider implements AndroidAudioCapture.ProjectionProvider {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    public static final String CAP_AUDIO = "com.galsario.cap.audio";

    private final Context context;
    private final ProviderInfo info = new ProviderInfo.Builder()
            .setKind(AddonType.AUDIO_RECORD)
            .setPossible(true)
            .build();
    private int resultCode;
    private Intent resultData;

    public AudioRecordProvider(@NonNull Context ctx) {
        this.context = ctx;
    }

    /**
     * Keeps the screen capture consent, from which playback capture makes its projection.
     */
    public synchronized void onProjectionGranted(int resultCode, @Nullable Intent resultData) {
        LOG.trace("resultCode:{} resultData:{}", resultCode, resultData);
        this.resultCode = resultCode;
        this.resultData = resultCode == Activity.RESULT_OK ? resultData : null;
    }

    @Nullable
    @Override
    public synchronized MediaProjection getProjection() {
        if (resultData == null) {
            return null;
        }
        final MediaProjectionManager manager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            return manager.getMediaProjection(resultCode, resultData);
        } catch (RuntimeException e) {
            LOG.warn("Failed to create MediaProjection for audio - {}", e.getMessage());
            return null;
        }
    }

    @Override
    public boolean hasRecordPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public ProviderInfo getInfo() {
        return info;
    }

    @Override
    public String getName() {
        return "AudioRecord";
    }

    @Override
    public AddonStatus createConfig() {
        final AddonStatus status = new AddonStatus(info);
        status.setReady(hasRecordPermission());
        status.capabilities.add(CAP_AUDIO);
        return status;
    }
}
