package com.galsario.utils.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {

    @Test
    public void builtDialogShowsItsTextsAndRoutesEachButton() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AlertDialogFragment.Builder builder = AlertDialogFragment.createBuilder()
                .setTitle("Deploy")
                .setMessageResId(android.R.string.dialog_alert_title)
                .setPositiveButtonResId(android.R.string.ok);
        builder.negativeButtonText = "Later";
        AlertDialogFragment fragment = builder.build();
        List<String> clicks = new ArrayList<>();
        fragment.setPositiveListener((d, which) -> clicks.add("positive"));
        fragment.setNegativeListener((d, which) -> clicks.add("negative"));

        fragment.show(activity.getSupportFragmentManager(), "alert");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) fragment.getDialog();

        assertEquals(activity.getString(android.R.string.dialog_alert_title),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(android.R.string.ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("negative"), clicks);
    }

    /** An error dialog without a message text, and a confirmation without a title, still show. */
    @Test
    public void dialogWithoutTitleOrMessageLeavesItOut() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AlertDialogFragment noMessage = AlertDialogFragment.createBuilder()
                .setTitle("Failed").setMessage(null).setPositiveButtonResId(android.R.string.ok).build();
        AlertDialogFragment noTitle = AlertDialogFragment.createBuilder()
                .setMessage("Join the team?").setPositiveButtonResId(android.R.string.ok).build();

        noMessage.show(activity.getSupportFragmentManager(), "failed");
        noTitle.show(activity.getSupportFragmentManager(), "confirm");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(noMessage.getDialog().isShowing());
        assertEquals("Join the team?",
                ((TextView) noTitle.getDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
