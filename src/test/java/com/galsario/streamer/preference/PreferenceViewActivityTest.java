package com.galsario.streamer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.galsario.streamer.MainActivityTest;
import com.galsario.streamer.R;
import com.galsario.streamer.StreamerApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceViewActivityTest {

    /** As the main menu's settings item opens it. */
    public static AppCompatActivity open() {
        MainActivityTest.startStreamerService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceViewActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        AppCompatActivity activity = Robolectric.buildActivity(PreferenceViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static Preference find(AppCompatActivity activity, int key) {
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag(PreferenceViewActivity.FRAG_TAG_PREFERENCE);
        return ((PreferenceFragmentCompat) settings).findPreference(activity.getString(key));
    }

    /** The policies are held process-wide: back to the defaults for the tests that follow. */
    @After
    public void tearDown() {
        new StreamerPreferences(RuntimeEnvironment.getApplication()).applyDeployJson(null);
    }

    /** The settings XML holds the entries the screen works on; a locking deploy policy locks them behind unlock. */
    @Test
    public void settingsFoundAndLockPolicyLocksThem() {
        ((StreamerApp) RuntimeEnvironment.getApplication()).getDeployPreferences()
                .setDeployJson("{\"deployment_settings\":{\"admin_only\":{\"setting\":\"1\",\"mode\":\"1\"}}}");
        AppCompatActivity activity = open();
        for (int key : new int[]{R.string.key_about, R.string.key_upload_log, R.string.key_device_name,
                R.string.key_generate_uuid, R.string.key_session_idle, R.string.key_request_permission,
                R.string.key_direct_connection, R.string.key_auto_start}) {
            assertNotNull(activity.getString(key), find(activity, key));
        }
        Preference unlock = find(activity, R.string.key_unlock_settings);
        assertTrue(unlock.isVisible() && unlock.isEnabled());
        assertFalse(find(activity, R.string.key_security_code).isEnabled());
    }

    /** The settings list keeps its top and takes the navigation bar and the display cutout as padding. */
    @Test
    public void settingsListIsPaddedClearOfTheNavigationBarAndCutout() {
        View list = open().findViewById(R.id.contentFrame2);
        int top = list.getPaddingTop();
        ViewCompat.dispatchApplyWindowInsets(list, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 20, 0, 0))
                .build());

        assertEquals(30, list.getPaddingLeft());
        assertEquals(top, list.getPaddingTop());
        assertEquals(48, list.getPaddingBottom());
    }
}
