package com.galsario.streamer.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.galsario.streamer.PortalActivity;
import com.galsario.streamer.R;
import com.galsario.streamer.preference.StreamerPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TermsFragmentTest {

    /**
     * The terms page shows the bundled terms, the tracking checkbox stores its choice, and accept
     * turns first run off and opens the deploy screen. FirstOOBEActivity's redirect stays as
     * written, so the page is hosted in a plain activity.
     */
    @Test
    public void termsPageStoresTrackingAndAcceptEndsFirstRun() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new FirstOOBEActivity.TermsFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = host.findViewById(R.id.webView);
        assertEquals("file:///android_asset/terms_of_use.txt", shadowOf(web).getLastLoadedUrl());
        app.getAssets().open("terms_of_use.txt").close();
        CheckBox tracking = host.findViewById(R.id.checkBox);
        assertTrue(tracking.isChecked());
        tracking.performClick();
        StreamerPreferences prefs = new StreamerPreferences(app);
        assertFalse(prefs.isTrackingEnabled());

        host.findViewById(R.id.secondButton).performClick();
        assertFalse(prefs.isFirstRun());
        assertEquals(PortalActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.isFinishing());
    }
}
