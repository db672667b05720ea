package com.galsario.media.video;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SizeFitCalculatorTest {

    /**
     * Encode size as VideoSurfaceController asks for it: the screen fitted, aspect kept, into the
     * best of the codec's sizes, within the bound, and aligned down to the codec's alignment.
     */
    @Test
    public void fitsTheScreenIntoTheCodecSizes() {
        SizeFitCalculator calculator = new SizeFitCalculator().setCandidates(
                Arrays.asList(new Point(1920, 1088), new Point(1280, 720), new Point(4096, 512)),
                new Point(16, 16));

        // 1080x2400 portrait fits 1920x1088 best: 490x1088, aligned to 480x1088.
        assertEquals(new Point(480, 1088), calculator.findBestSize(new Point(1080, 2400), null));
        assertEquals(new Point(490, 1088), calculator.findBestCandidate(new Point(1080, 2400), null));
        // A bound smaller than the screen in both sizes shrinks it first: 2560x1440 into 1280x1024.
        assertEquals(new Point(1280, 720), calculator.findBestSize(new Point(2560, 1440), new Point(1280, 1024)));
        // A screen smaller than every candidate is kept as is.
        assertEquals(new Point(640, 480), calculator.findBestSize(new Point(640, 480), null));
    }
}
