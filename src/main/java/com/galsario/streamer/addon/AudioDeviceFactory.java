package com.galsario.streamer.addon;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.device.AndroidAudioCapture;
import com.galsario.streamer.device.AudioCapture;
import com.galsario.streamer.service.StreamerSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the capture for a session's audio channel: the AUDIO channel captures the source the
 * settings name (setting 15: microphone, voice or the device's playback), the VOICE channel the
 * microphone tuned for a call. None is built while the audio provider is not ready (no
 * RECORD_AUDIO).
 */
public class AudioDeviceFactory implements AudioCapture.AudioCaptureFactory {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private final ProviderManager providerManager;
    private final AudioRecordProvider recordProvider;
    private final StreamerSettings settings;

    public AudioDeviceFactory(@NonNull ProviderManager providerManager, @NonNull AudioRecordProvider recordProvider,
                              @NonNull StreamerSettings settings) {
        this.providerManager = providerManager;
        this.recordProvider = recordProvider;
        this.settings = settings;
    }

    @SuppressLint("MissingPermission")
    @Nullable
    @Override
    public AudioCapture create(StreamerGlobal.ChannelType type) {
        final AddonProvider provider = providerManager.getProvider(AddonType.AUDIO_RECORD);
        // Built afresh: the microphone may have been granted since the providers were set up.
        final AddonStatus status = provider != null ? provider.refreshStatus() : null;
        if (status == null || !status.isReady()) {
            LOG.warn("No audio capture for {}: audio provider not ready", type);
            return null;
        }

        final AudioCapture.AudioSourceType source;
        switch (type) {
            case AUDIO:
                source = (AudioCapture.AudioSourceType) settings.get(15);
                break;
            case VOICE:
                source = AudioCapture.AudioSourceType.VOICE;
                break;
            default:
                return null;
        }
        if (source == null || source == AudioCapture.AudioSourceType.NONE) {
            return null;
        }
        LOG.debug("Audio capture {} for {}", source, type);
        return new AndroidAudioCapture(source).setProjectionProvider(recordProvider);
    }
}
