/*
 * Encoder settings for API 16 and up. The profile is the fixed value 1. The max bitrate is chosen
 * from the number of 16×16 macroblocks per frame, and fps is ignored.
 */
package com.galsario.media.video;

import android.os.Build;

import androidx.annotation.RequiresApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresApi(16)
public class LegacyBufferSizePolicy implements EncoderConfig {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    @Override
    public int getProfile() {
        return 1;
    }

    @Override
    public int getMaxBitrate(int width, int height, int fps) {
        int ret;
        // For example, 1280×720 gives 3600 macroblocks, which is not above 3600, so 512; 1920×1080
        // gives 8100, so 2048.
        int mbPerFrame = (width * height) / 256;
        if (mbPerFrame > 3600) {
            if (mbPerFrame > 8192) {
                if (mbPerFrame > 22080) {
                    ret = 32768;
                } else {
                    ret = 16384;
                }
            } else {
                ret = 2048;
            }
        } else {
            ret = 512;
        }

        // On Q and later, only frames above 36864 macroblocks get this value; 7680×4320 (129600)
        // qualifies, but 4096×2304 (exactly 36864) does not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mbPerFrame > 36864) {
            ret = 131072;
        }

        return ret;
    }
}
