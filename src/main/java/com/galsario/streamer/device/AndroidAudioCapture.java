/*
 * Captures audio from the microphone, a voice-communication source or, through a MediaProjection
 * on Android Q and later, system playback, and fans it out to the registered sinks through one
 * AudioSinkHub. Capture starts lazily: addSink starts it when it is not already running, and
 * removeSink stops the recorder and any projection once the last sink is gone. startCapture passes
 * the stored format fields, so setFormat should come before the first addSink; otherwise 48000 Hz,
 * 16 bits, frame size 480 and 2 channels are used. For SYSTEM, the projection comes from a
 * ProjectionProvider set beforehand, or is handed in directly through startProjection.
 */
package com.galsario.streamer.device;

import android.media.audiofx.AutomaticGainControl;
import android.media.projection.MediaProjection;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import com.galsario.media.audio.AudioCapturer;
import com.galsario.media.audio.AudioRecordSource;
import com.galsario.media.audio.AudioSink;
import com.galsario.media.audio.AutoGainProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidAudioCapture implements AudioCapture {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    /**
     * Global switch read in startCapture: with a VOICE source and no platform
     * AutomaticGainControl, true routes the recorder through the software gain processor instead
     * of straight to the hub.
     */
    public static boolean forceMicFallback = false;

    private int sampleRate = 48000;
    private int sampleBits = 16;
    private int frameSize = 480;
    private int channelCount = 2;
    /**
     * True only after a recorder has been started and not yet stopped; addSink checks it so a
     * second sink does not start capture twice.
     */
    private boolean capturing = false;

    @RequiresPermission("android.permission.RECORD_AUDIO")
    public AndroidAudioCapture(AudioSourceType audioSourceType) {
        LOG.trace("type:{}", audioSourceType);
        this.sourceType = audioSourceType;

        // SYSTEM gets no recorder here; one is built in startProjection once a projection exists.
        if (audioSourceType != AudioSourceType.SYSTEM) {
            audioSource = new AudioCapturer(selectRecordSource());
        }
        sinkHolder = new AudioSinkHub();

        // Wraps the hub so that audio passing through software gain still reaches the same sinks;
        // it becomes the recorder's sink only on the VOICE fallback path.
        gainControlSink = new AutoGainProcessor(sinkHolder);
    }

    private AudioSourceType sourceType;
    private AudioRecordSource audioSource;
    private final AudioSinkHub sinkHolder;
    private final AutoGainProcessor gainControlSink;

    private MediaProjection projection;
    private ProjectionProvider projectionProvider;

    /**
     * VOICE maps to the voice-communication recorder source; MIC and every other non-SYSTEM type
     * map to the plain microphone.
     */
    private com.galsario.media.audio.AudioSourceType selectRecordSource() {
        if (sourceType == AudioSourceType.VOICE) {
            return com.galsario.media.audio.AudioSourceType.VOICE_COMMUNICATION;
        } else {
            return com.galsario.media.audio.AudioSourceType.MIC;
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void removeSink(AudioSink sink) {
        LOG.trace("sink:{}", sink);
        sinkHolder.removeSink(sink);
        // Teardown happens only when the hub reports no sinks left; while other sinks remain,
        // capture keeps running.
        if (!sinkHolder.hasNoSinks()) {
            return;
        }

        if (capturing) {
            if (audioSource != null) {
                audioSource.stop();
            }
            capturing = false;
        }

        // The projection is stopped and dropped, so the next SYSTEM start has to fetch a fresh one
        // from the provider.
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }

    @Override
    public void setFormat(int sampleRate, int sampleBits, int frameSize, int numChannels) {
        LOG.trace("sampleRate:{} sampleBits:{} frameSize:{} numChannels:{}", sampleRate, sampleBits, frameSize, numChannels);

        this.sampleRate = sampleRate;
        this.sampleBits = sampleBits;
        this.frameSize = frameSize;
        this.channelCount = numChannels;

        // The hub and the gain processor are opened with the same format, so either one can serve
        // as the recorder's sink.
        sinkHolder.open(sampleRate, sampleBits, frameSize, numChannels);
        gainControlSink.open(sampleRate, sampleBits, frameSize, numChannels);
    }

    @RequiresPermission("android.permission.RECORD_AUDIO")
    @Override
    public void addSink(AudioSink sink) {
        LOG.trace("sink:{}", sink);
        // The sink joins the hub at once, so when capture is already running it simply starts
        // receiving the live stream.
        sinkHolder.addSink(sink);
        if (capturing) {
            return;
        }
        startCapture();
    }

    @RequiresPermission("android.permission.RECORD_AUDIO")
    private void startCapture() {
        if (sourceType == AudioSourceType.SYSTEM) {
            // Below API 29 nothing starts and capturing stays false, so every later addSink logs
            // this warning and returns again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                LOG.warn("Audio capture via MediaProjection should not be enabled under Android Q");
                return;
            }

            // An existing projection is reused; if there is none and no provider is set, nothing
            // starts and capturing stays false.
            if (projection == null && projectionProvider != null) {
                projection = projectionProvider.getProjection();
            }
            if (projection != null) {
                startProjection(projection);
            }
        } else {
            // The software gain path needs all three conditions; in every other case the recorder
            // feeds the hub directly.
            if (sourceType == AudioSourceType.VOICE && !AutomaticGainControl.isAvailable() && forceMicFallback) {
                audioSource.setSink(gainControlSink);
            } else {
                audioSource.setSink(sinkHolder);
            }
            try {
                audioSource.startCapture(sampleRate, sampleBits, frameSize, channelCount);
            } catch (UnsupportedOperationException e) {
                final String permissionInfo = (projectionProvider != null)
                        ? ("\nRECORD_AUDIO permission granted:" +
                        projectionProvider.hasRecordPermission())
                        : "";
                throw new UnsupportedOperationException(e.getMessage() + permissionInfo);
            }
            capturing = true;
        }
    }

    @Override
    public void setMute(AudioSink sink, boolean mute) {
        LOG.trace("sink:{} mute:{}", sink, mute);
        sinkHolder.setSinkMuted(sink, mute);
    }

    @RequiresPermission("android.permission.RECORD_AUDIO")
    public void setSourceType(AudioSourceType type) {
        // NONE is ignored and the current source type is kept.
        if (type == AudioSourceType.NONE) {
            return;
        }

        // Selecting the current type again leaves the running capture untouched.
        if (type == sourceType) {
            return;
        }
        // The new type is kept even while idle; a running capture is restarted on the new source,
        // through a projection for SYSTEM.
        final boolean wasCapturing = capturing;
        if (capturing) {
            audioSource.stop();
            capturing = false;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        sourceType = type;
        // SYSTEM leaves the recorder null until startCapture obtains a projection and calls
        // startProjection.
        audioSource = type != AudioSourceType.SYSTEM ? new AudioCapturer(selectRecordSource()) : null;
        if (wasCapturing) {
            startCapture();
        }
    }

    public AndroidAudioCapture setProjectionProvider(ProjectionProvider provider) {
        projectionProvider = provider;
        return this;
    }

    @RequiresPermission("android.permission.RECORD_AUDIO")
    @RequiresApi(api = 29)
    public void startProjection(@NonNull MediaProjection projection) {
        this.projection = projection;
        // Replaces any current recorder with a playback-capture recorder; this path always feeds
        // the hub directly, never the gain processor.
        audioSource = new AudioCapturer(new com.galsario.media.audio.AudioSourceType.PlaybackCaptureSource(projection));
        audioSource.setSink(sinkHolder);
        audioSource.startCapture(sampleRate, sampleBits, frameSize, channelCount);
        capturing = true;
    }


    /**
     * Supplies the MediaProjection for SYSTEM capture on demand, and reports the RECORD_AUDIO
     * grant for the error text in startCapture.
     */
    public interface ProjectionProvider {
        MediaProjection getProjection();

        boolean hasRecordPermission();
    }
}
