package com.galsario.streamer.preference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;

import com.galsario.lookup.json.RegionInfoJson;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.streamer.AppResources;
import com.galsario.streamer.R;
import com.galsario.streamer.StreamerApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PortalPreferenceViewActivityTest {

    /** The debug settings: the debug-log switch is stored, and About opens over them. */
    @Test
    public void debugSwitchStoredAndAboutOpens() {
        AppCompatActivity activity = Robolectric.buildActivity(PortalPreferenceViewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DebugPreferences debug = (DebugPreferences) activity.getSupportFragmentManager()
                .findFragmentById(AppResources.Ids.CONTENT_FRAME);
        CheckBoxPreference detail = debug.findPreference(activity.getString(R.string.key_enable_debug));
        assertTrue(detail.isChecked());
        detail.performClick();
        assertFalse(new StreamerPreferences(activity).isDisplayDimEnabled());

        debug.findPreference(activity.getString(R.string.key_about)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(AppResources.Ids.CONTENT_FRAME) instanceof FragmentAbout);
    }

    /** The dev backend switch moves the app to the QA backend: the kept region goes, the app logs out and the page closes. */
    @Test
    public void devBackendSwitchClearsRegionAndLogsOut() {
        StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
        app.getGlobalLookup().setRegion(GsonHolder.getGson().fromJson("{\"region_code\":\"US\"}", RegionInfoJson.Fqdn.class));
        AppCompatActivity activity = Robolectric.buildActivity(PortalPreferenceViewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DebugPreferences debug = (DebugPreferences) activity.getSupportFragmentManager()
                .findFragmentById(AppResources.Ids.CONTENT_FRAME);
        debug.findPreference(activity.getString(R.string.key_enable_dev_backend)).performClick();

        assertTrue(new StreamerPreferences(app).isQaEnvironment());
        assertNull(app.getGlobalLookup().getRegion());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.galsario.streamer.action.LOGOUT".equals(sent.getAction())));
        assertTrue(activity.isFinishing());
    }
}
