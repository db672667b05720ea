package com.galsario.streamer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentAboutTest {

    /** Settings → About. */
    private static FragmentAbout openAbout(AppCompatActivity settings) {
        PreferenceViewActivityTest.find(settings, R.string.key_about).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (FragmentAbout) settings.getSupportFragmentManager().findFragmentById(AppResources.Ids.CONTENT_FRAME);
    }

    /** Settings → About → the entry under the key; returns the URL its web page loaded. */
    private static String openPage(int key) {
        AppCompatActivity settings = PreferenceViewActivityTest.open();
        openAbout(settings).findPreference(settings.getString(key)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) settings.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void termsOpenInWebView() {
        assertEquals(RuntimeEnvironment.getApplication().getString(AppResources.Strings.URL_TERMS),
                openPage(AppResources.Strings.PREF_TERMS));
    }

    /** The acknowledgements are the bundled HTML page. */
    @Test
    public void acknowledgementsShowBundledPage() {
        String url = openPage(AppResources.Strings.PREF_ACKNOWLEDGEMENTS);
        assertTrue(url, url.contains(String.valueOf(AppResources.RawRes.ACKNOWLEDGEMENT)));
    }

    /** Quick taps on the version count down to developer mode, which the sixth tap turns on. */
    @Test
    public void sixQuickVersionTapsTurnOnDeveloperMode() {
        AppCompatActivity settings = PreferenceViewActivityTest.open();
        Preference version = openAbout(settings).findPreference(settings.getString(AppResources.Strings.PREF_VERSION));
        for (int tap = 0; tap < 3; tap++) {
            version.performClick();
        }
        assertEquals(settings.getString(AppResources.Strings.TOAST_DEV_COUNTDOWN, 3), ShadowToast.getTextOfLatestToast());
        StreamerPreferences prefs = new StreamerPreferences(settings);
        assertFalse(prefs.isDirectConnectEnabled());
        for (int tap = 0; tap < 3; tap++) {
            version.performClick();
        }
        assertEquals(settings.getString(AppResources.Strings.TOAST_DEV_ENABLED), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.isDirectConnectEnabled());
    }
}
