package com.galsario.streamer.utils;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.galsario.streamer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sizes as the log-upload event shows them: the next unit above 900, two digits below 10 unless asked for one. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void sizesMoveUpAUnitAbove900() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertSize("512", res.getString(R.string.unit_bytes), FileUtils.toFormattedSize(res, 512, 0));
        assertSize("0.95", res.getString(R.string.unit_mb), FileUtils.toFormattedSize(res, 1_000_000, 0));
        assertSize("1.5", res.getString(R.string.unit_kb), FileUtils.toFormattedSize(res, 1536, 1));
        assertSize("5.00", res.getString(R.string.unit_gb), FileUtils.toFormattedSize(res, 5L << 30, 0));
    }

    private static void assertSize(String value, String units, FileUtils.FormattedSize size) {
        assertEquals(value, size.value);
        assertEquals(units, size.units);
    }
}
