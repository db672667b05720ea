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

@RunWith(RobolectricTestRunner.class)
public class FragmentAboutTest {

    private static FragmentAbout openAbout(AppCompatActivity settings) {
        PreferenceViewActivityTest.find(settings, R.string.key_about).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment about = settings.getSupportFragmentManager().findFragmentById(AppResources.Ids.CONTENT_FRAME);
        assertTrue(String.valueOf(about), about instanceof FragmentAbout);
        return (FragmentAbout) about;
    }

    /** Settings → About → Terms opens the terms page in a web view. */
    @Test
    public void termsOpenInWebView() {
        AppCompatActivity settings = PreferenceViewActivityTest.open();
        FragmentAbout about = openAbout(settings);
        about.findPreference(settings.getString(AppResources.Strings.PREF_TERMS)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = settings.findViewById(R.id.webView);
        assertEquals(settings.getString(AppResources.Strings.URL_TERMS), shadowOf(web).getLastLoadedUrl());
    }

    /** Settings → About → Acknowledgements shows the bundled HTML page. */
    @Test
    public void acknowledgementsShowBundledPage() {
        AppCompatActivity settings = PreferenceViewActivityTest.open();
        FragmentAbout about = openAbout(settings);
        about.findPreference(settings.getString(AppResources.Strings.PREF_ACKNOWLEDGEMENTS)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = settings.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains(
                String.valueOf(AppResources.RawRes.ACKNOWLEDGEMENT)));
    }
}
