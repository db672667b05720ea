package com.galsario.streamer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.galsario.lookup.json.RegionInfoJson;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.streamer.AppResources;
import com.galsario.streamer.R;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.preference.PreferenceViewActivity;
import com.galsario.streamer.preference.PreferenceViewActivityTest;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The small dialogs as the settings screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {

    @After
    public void tearDown() {
        new StreamerPreferences(RuntimeEnvironment.getApplication()).applyDeployJson(null);
    }

    /** Clicks the settings entry and returns the dialog it opens. */
    private static AlertDialog open(AppCompatActivity settings, int key, FragmentManager fm, String tag) {
        PreferenceViewActivityTest.find(settings, key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return (AlertDialog) dialog.getDialog();
    }

    private static boolean okEnabledFor(AlertDialog dialog, EditText input, String text) {
        input.setText(text);
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    @Test
    public void deviceNameRefusesEmptyAndOverlongNames() {
        AppCompatActivity settings = PreferenceViewActivityTest.open();
        AlertDialog dialog = open(settings, R.string.key_device_name, settings.getSupportFragmentManager(),
                DeviceNameDialogFragment.TAG);
        EditText input = dialog.findViewById(AppResources.Ids.input);
        assertFalse(okEnabledFor(dialog, input, ""));
        assertEquals(settings.getString(AppResources.Strings.device_name_empty),
                ((TextView) dialog.findViewById(AppResources.Ids.label)).getText().toString());
        assertFalse(okEnabledFor(dialog, input, "x".repeat(65)));
        assertTrue(okEnabledFor(dialog, input, "x".repeat(64)));
    }

    @Test
    public void idleTimeoutTakesZeroTo9999() {
        AppCompatActivity settings = PreferenceViewActivityTest.open();
        new IdleTimeoutDialogFragment().show(settings.getSupportFragmentManager(), IdleTimeoutDialogFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(IdleTimeoutDialogFragment.TAG)).getDialog();
        EditText input = dialog.findViewById(AppResources.Ids.inputField);
        assertFalse(okEnabledFor(dialog, input, "10000"));
        assertFalse(okEnabledFor(dialog, input, "-1"));
        assertTrue(okEnabledFor(dialog, input, "0"));
        assertTrue(okEnabledFor(dialog, input, "9999"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9999, new StreamerPreferences(settings).getIdleTimeoutSeconds());
    }

    @Test
    public void securityCodeIsSavedAndShownAgainFromOneKey() {
        AppCompatActivity settings = PreferenceViewActivityTest.open();
        FragmentManager fm = settings.getSupportFragmentManager();
        AlertDialog dialog = open(settings, R.string.key_security_code, fm, SecurityCodeDialogFragment.TAG);
        assertFalse(okEnabledFor(dialog, dialog.findViewById(AppResources.Ids.input1), "short1"));
        assertTrue(okEnabledFor(dialog, dialog.findViewById(AppResources.Ids.input1), "code2026x"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("code2026x", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString(settings.getString(R.string.key_security_code), null));

        dialog = open(settings, R.string.key_security_code, fm, SecurityCodeDialogFragment.TAG);
        assertEquals("code2026x", ((EditText) dialog.findViewById(AppResources.Ids.input1)).getText().toString());
    }

    /**
     * Settings locked by policy: unlock asks for both account and password, signs in to the cloud
     * in the region the app keeps, and a team administrator's sign-in unlocks the settings.
     */
    @Test
    public void unlockNeedsAccountAndPasswordAndAnAdminSignInUnlocks() throws Exception {
        StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
        app.getDeployPreferences()
                .setDeployJson("{\"deployment_settings\":{\"admin_only\":{\"setting\":\"1\",\"mode\":\"1\"}}}");
        AppCompatActivity settings = PreferenceViewActivityTest.open();
        FragmentManager child = settings.getSupportFragmentManager()
                .findFragmentByTag(PreferenceViewActivity.FRAG_TAG_PREFERENCE).getChildFragmentManager();
        AlertDialog dialog = open(settings, R.string.key_unlock_settings, child, UnlockDialogFragment.TAG);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog.findViewById(AppResources.Ids.firstInput)).setText("admin@example.com");
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(AppResources.Ids.secondInput)).setText("secret");
        assertTrue(ok.isEnabled());

        try (CloudServer cloud = CloudServer.start()) {
            cloud.fulong().addTeam("TEAM7", "7", "Support", "boss@example.com");
            cloud.fulong().addAccount("admin@example.com", "secret");
            cloud.fulong().addTeamMember("TEAM7", "admin@example.com", "admin");
            app.getGlobalLookup().setRegion(GsonHolder.getGson().fromJson(
                    "{\"region_code\":\"US\",\"api\":\"" + cloud.url() + "\"}", RegionInfoJson.Fqdn.class));
            ok.performClick();
            Preference security = PreferenceViewActivityTest.find(settings, R.string.key_security_code);
            for (int i = 0; i < 200 && !security.isEnabled(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(security.isEnabled());
            assertFalse(PreferenceViewActivityTest.find(settings, R.string.key_unlock_settings).isEnabled());
        }
    }
}
