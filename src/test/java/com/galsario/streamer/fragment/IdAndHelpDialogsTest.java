package com.galsario.streamer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.galsario.streamer.MainActivity;
import com.galsario.streamer.MainActivityTest;
import com.galsario.streamer.R;
import com.galsario.streamer.preference.PreferenceViewActivityTest;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.utils.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The generate-ID dialog as the settings screen opens it, the help dialog as the main menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class IdAndHelpDialogsTest {

    private static AlertDialog shown(AppCompatActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Generate tells the running service to pin a new random device id and keeps random-id mode on. */
    @Test
    public void generateGivesTheDeviceANewId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppCompatActivity settings = PreferenceViewActivityTest.open();
        String before = DeviceInfo.getUniqueId(app);
        PreferenceViewActivityTest.find(settings, R.string.key_generate_uuid).performClick();
        AlertDialog dialog = shown(settings, GenerateUniqueIdDialogFragment.TAG);
        Button generate = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.generate_unique_id_positive), generate.getText().toString());

        generate.performClick();
        for (int i = 0; i < 200 && before.equals(DeviceInfo.getUniqueId(app)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotEquals(before, DeviceInfo.getUniqueId(app));
        assertTrue(new StreamerPreferences(app).isRandomUuidMode());
    }

    /** Help shows its titled dialog; close dismisses it. */
    @Test
    public void helpShowsAndCloses() {
        MainActivity main = MainActivityTest.open();
        assertTrue(shadowOf(main).clickMenuItem(R.id.MENU_HELP));
        AlertDialog dialog = shown(main, HelpDialogFragment.TAG);
        assertEquals(main.getString(R.string.help_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
