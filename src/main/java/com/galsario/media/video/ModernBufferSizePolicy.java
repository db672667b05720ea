/*
 * Encoder settings for API 21 and up. The profile is the fixed value 1, and the max bitrate is
 * picked from four tiers by total pixel count, ignoring fps.
 */
package com.galsario.media.video;

import androidx.annotation.RequiresApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresApi(21)
public class ModernBufferSizePolicy implements EncoderConfig {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    @Override
    public int getProfile() {
        return 1;
    }

    @Override
    public int getMaxBitrate(int width, int height, int fps) {
        final int size = width * height;
        // For example, 1920×1080 is 2073600 pixels, which is above 983040 but not above 2228224,
        // so 1024; 1280×720 (921600) gives 256.
        if (size > 8912896) {
            return 1024 * 1024;
        } else if (size > 2228224) {
            return 16384;
        } else if (size > 983040) {
            return 1024;
        } else {
            return 256;
        }
    }
}
