/*
 * Uses the same pixel-count thresholds as DefaultBitrateStrategy but returns 16000000 and 8000000
 * for the two largest tiers; the lower two tiers and the ignored frame rate are unchanged.
 */
package com.galsario.media.video;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighBitrateStrategy implements BitrateCalculator {
    private final static Logger logger = LoggerFactory.getLogger("ST-Media");

    @Override
    public int bitrateFor(final int videoWidth, final int videoHeight, int fps) {
        final int videoPixels = videoWidth * videoHeight;
        final int bitrateBPS;
        if (videoPixels > 3686400) {
            bitrateBPS = 16000000;
        } else if (videoPixels > 2088960) {
            bitrateBPS = 8000000;
        } else if (videoPixels > 921600) {
            bitrateBPS = 4000000;
        } else {
            bitrateBPS = 2000000;
        }
        return bitrateBPS;
    }
}
