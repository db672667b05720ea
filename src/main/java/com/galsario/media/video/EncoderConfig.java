/*
 * Supplies an encoder profile and a maximum bitrate derived from frame width, height and rate.
 */
package com.galsario.media.video;

public interface EncoderConfig {
    int getMaxBitrate(int width, int height, int fps);
    int getProfile();
}
