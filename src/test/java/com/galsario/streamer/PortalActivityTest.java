package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {

    /** As onboarding opens it. */
    static AppCompatActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortalActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return Robolectric.buildActivity(PortalActivity.class, intent).setup().get();
    }

    /**
     * A blank code keeps deploy off and starts nothing; a code starts the deploy under a progress
     * dialog, and the failed lookup shows its message.
     */
    @Test
    public void blankCodeIsRefusedAndCodeShowsProgressThenFailure() {
        AppCompatActivity activity = open();
        EditText code = activity.findViewById(R.id.scrollFormFirstEditText);
        code.setText("   ");
        assertFalse(activity.findViewById(R.id.button).isEnabled());
        activity.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DialogFragmentProgress"));

        code.setText("ABCDEFGHIJKL");
        assertTrue(activity.findViewById(R.id.button).isEnabled());
        activity.findViewById(R.id.button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment progress = (DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("DialogFragmentProgress");
        assertTrue(progress.getDialog().isShowing());

        // The lookup cannot reach the vendor's hosts: the failure replaces the progress dialog
        DialogFragment failed = null;
        for (int i = 0; i < 100 && failed == null; i++) {
            SystemClock.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            failed = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_FAILED");
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DialogFragmentProgress"));
        TextView message = failed.getDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith(
                activity.getString(R.string.error_network_format, activity.getString(R.string.error_cause))));
    }

    /** The help link opens the help page in the container; its link opens the help site. */
    @Test
    public void helpLinkOpensHelpPage() {
        AppCompatActivity activity = open();
        activity.findViewById(R.id.second_text_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PortalHelpFragment);
        assertEquals(activity.getString(R.string.help_text_1, activity.getString(R.string.app_name)),
                ((TextView) activity.findViewById(AppResources.Ids.scrollConstraintTextView7)).getText().toString());

        activity.findViewById(AppResources.Ids.scrollConstraintTextView1).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(activity.getString(R.string.help_url), web.getDataString());
    }

    /** The RMM page's button closes its host. */
    @Test
    public void rmmPageButtonClosesHost() {
        AppCompatActivity activity = open();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new PortalRmmFragment()).commitNow();
        activity.findViewById(AppResources.Ids.frameTextButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
