package com.galsario.streamer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.R;
import com.galsario.streamer.StreamerApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsListsTest {

    /** The policies are held process-wide: back to the defaults for the tests that follow. */
    @After
    public void tearDown() {
        new StreamerPreferences(RuntimeEnvironment.getApplication()).applyDeployJson(null);
    }

    /** Opens the settings list under the key and picks the entry at the position. */
    private static Preference pick(AppCompatActivity settings, int key, int position) {
        Preference list = PreferenceViewActivityTest.find(settings, key);
        list.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView items = ((AlertDialog) dialog.getDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** The picked resolution and quality show in their summaries and are what the stream settings read. */
    @Test
    public void pickedResolutionAndQualityAreStoredForTheStream() {
        AppCompatActivity settings = PreferenceViewActivityTest.open();
        Preference resolution = pick(settings, R.string.key_video_resolution, 2);
        Preference quality = pick(settings, R.string.key_video_quality, 2);

        String[] resolutions = settings.getResources().getStringArray(AppResources.ArrayIds.video_resolution_entries);
        assertEquals(settings.getString(AppResources.Strings.summary_video_resolution, resolutions[2]),
                resolution.getSummary().toString());
        String[] qualities = settings.getResources().getStringArray(AppResources.ArrayIds.video_quality_entries);
        assertEquals(settings.getString(AppResources.Strings.summary_video_quality, qualities[2]),
                quality.getSummary().toString());
        StreamerPreferences prefs = new StreamerPreferences(settings);
        assertEquals(StreamerPreferences.RESOLUTION_AUTO, prefs.getVideoFramerateSetting());
        assertEquals(2, prefs.getVideoQuality());
    }

    /**
     * A deploy policy that lets the user choose shows the consent list; asking before each session
     * is stored where the service reads whether to ask.
     */
    @Test
    public void consentPolicyShowsTheListAndTheChoiceIsStored() {
        ((StreamerApp) RuntimeEnvironment.getApplication()).getDeployPreferences()
                .setDeployJson("{\"deployment_settings\":{\"conn_perm\":{\"setting\":\"0\",\"mode\":\"2\"}}}");
        AppCompatActivity settings = PreferenceViewActivityTest.open();
        assertTrue(PreferenceViewActivityTest.find(settings, R.string.key_request_permission).isVisible());
        Preference consent = pick(settings, R.string.key_request_permission, 1);

        assertEquals(settings.getResources().getStringArray(AppResources.ArrayIds.request_permission_entries)[1],
                consent.getSummary().toString());
        assertEquals(1, new StreamerPreferences(settings).getRequestPermission());
    }
}
