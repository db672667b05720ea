package com.galsario.streamer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentAboutTest {

    /** Settings → About → the entry under the key; returns the URL its web page loaded. */
    private static String openPage(int key) {
        AppCompatActivity settings = PreferenceViewActivityTest.open();
        PreferenceViewActivityTest.find(settings, R.string.key_about).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment about = settings.getSupportFragmentManager().findFragmentById(AppResources.Ids.CONTENT_FRAME);
        ((FragmentAbout) about).findPreference(settings.getString(key)).performClick();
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
}
