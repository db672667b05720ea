package com.galsario.streamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.utils.ui.Tip;
import com.galsario.utils.ui.TipsViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The main screen's home tab: the tips panel and the permissions panel it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTipsTest {

    /** The main screen as the deploy screen opens it, showing its home tab. */
    private static MainActivity open() {
        MainActivity activity = MainActivityTest.open();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static TipsViewModel tips(MainActivity activity) {
        return new ViewModelProvider(activity).get(TipsViewModel.class);
    }

    /** Taps the first row of the tips panel (the permissions entry) and returns the permissions panel. */
    private static View openPermissions(MainActivity activity) {
        RecyclerView panel = activity.findViewById(R.id.main_panel);
        panel.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
        return activity.getSupportFragmentManager().findFragmentByTag(PermissionsConfigFragment.TAG).requireView();
    }

    /** The panel lists the permissions entry; with no add-on it offers a support mail. */
    @Test
    public void panelOpensPermissionsWithSupportMail() {
        MainActivity activity = open();
        RecyclerView panel = activity.findViewById(R.id.main_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(activity.getString(R.string.permissions_title),
                ((TextView) panel.getChildAt(0)).getText().toString());

        View permissions = openPermissions(activity);
        assertEquals(View.VISIBLE, permissions.findViewById(R.id.textView21).getVisibility());
        permissions.findViewById(R.id.button16).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.support_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** A tip shows as a row of the tips panel and of the permissions panel, whose button runs the tip's action. */
    @Test
    public void overlayTipButtonRunsItsAction() {
        MainActivity activity = open();
        Tip.Action grant = new Tip.Action("Allow", "Draw over other apps") {
            @Override
            public void execute(Context context, Tip tip) {
                context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
            }
        };
        tips(activity).addTip(new Tip.Builder().setTag(TipsViewModel.OVERLAY_FOR_SCREEN_CAPTURE_TIPS)
                .setContent("Screen capture needs the overlay").setPositiveAction(grant).build());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView panel = activity.findViewById(R.id.main_panel);
        assertEquals("Screen capture needs the overlay",
                ((TextView) panel.getChildAt(1)).getText().toString());

        View permissions = openPermissions(activity);
        assertEquals("Screen capture needs the overlay",
                ((TextView) permissions.findViewById(R.id.textView8)).getText().toString());
        TextView button = permissions.findViewById(R.id.button11);
        assertEquals("Allow", button.getText().toString());
        button.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** An add-on waiting for install whose link no app opens is saved to Downloads/<package>/addon<version>.apk. */
    @Test
    public void addonApkWithoutViewerIsSavedToDownloads() throws Exception {
        MainActivity activity = open();
        File apk = new File(activity.getCacheDir(), "knox.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        tips(activity).addTip(new Tip.Builder().setTag(TipsViewModel.CONFIGURE_KNOX_ADDON_TAG)
                .setContent("Knox add-on").setState(Tip.TipState.WAIT_INSTALL).setVersion("42")
                .setUrl("https://updates.example/knox.apk").setPath(apk.getPath()).build());
        View permissions = openPermissions(activity);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        permissions.findViewById(R.id.button3).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                activity.getPackageName() + "/addon42.apk");
        for (int i = 0; i < 200 && saved.length() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(saved.toPath()));
    }
}
