package com.galsario.streamer.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** The probes the add-on updater picks its product and download path by (Knox property, a browser). */
@RunWith(RobolectricTestRunner.class)
public class VendorDetectorTest {

    @Test
    public void knoxPropertyAndBrowserAreDetected() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(VendorDetector.isKnoxPossible(app));
        assertFalse(VendorDetector.canHandleWebLinks(app));

        ShadowSystemProperties.override("ro.config.knox", "v40");
        assertTrue(VendorDetector.isKnoxAvailable());
        assertTrue(VendorDetector.isKnoxPossible(app));

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "BrowserActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), browser);
        assertTrue(VendorDetector.canHandleWebLinks(app));
    }
}
