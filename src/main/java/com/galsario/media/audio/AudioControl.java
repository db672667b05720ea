/*
 * Declares setters for a paused flag and an integer volume, a source-retention marker annotation,
 * and two integer constants.
 */
package com.galsario.media.audio;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface AudioControl {
    void setPaused(boolean paused);

    void setVolume(int volume);

    /**
     * Marker annotation
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface ControlMarker {
    }

    int SAMPLE_BITS = 39;
    int CHANNEL_COUNT = 2;
}
