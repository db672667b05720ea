package com.galsario.streamer.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.galsario.streamer.PortalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    /** The launcher's splash stores the screen size (long side first) and hands on to onboarding. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void splashStoresScreenSizeAndOpensOnboarding() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(640, prefs.getInt("KEY_RESOLUTION_WIDTH", 0));
        assertEquals(360, prefs.getInt("KEY_RESOLUTION_HEIGHT", 0));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FirstOOBEActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Onboarding's redirect sends the user straight on to the deploy screen
        Activity oobe = Robolectric.buildActivity(FirstOOBEActivity.class, next).create().get();
        assertEquals(PortalActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(oobe.isFinishing());
    }
}
