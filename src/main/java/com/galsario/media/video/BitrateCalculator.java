package com.galsario.media.video;

/**
 * Picks the encoder bitrate, in bits per second, for a video size and frame rate.
 */
public interface BitrateCalculator {
    int bitrateFor(int width, int height, int fps);
}
