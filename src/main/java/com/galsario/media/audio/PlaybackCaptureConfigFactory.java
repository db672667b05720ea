/*
 * Creates a playback-capture configuration builder for a MediaProjection; AudioCapturer adds the
 * media-usage filter and builds it.
 */
package com.galsario.media.audio;

import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;

public final class PlaybackCaptureConfigFactory {
    public static AudioPlaybackCaptureConfiguration.Builder createPlaybackCaptureConfigBuilder(MediaProjection projection) {
        return new AudioPlaybackCaptureConfiguration.Builder(projection);
    }
}
