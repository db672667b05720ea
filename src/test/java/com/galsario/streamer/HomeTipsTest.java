package com.galsario.streamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.streamer.update.ComponentType;
import com.galsario.streamer.update.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The main screen's home tab: the tips panel and the permissions panel it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTipsTest {

    /** The main screen as the deploy screen opens it, showing its home tab. */
    private static MainActivity open() {
        MainActivity activity = MainActivityTest.open();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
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

    /** The home tab and the panel list the microphone while it is denied; its button asks for it, and once granted it reads ready. */
    @Test
    public void deniedMicrophoneRowRequestsItAndReadsReadyOnceGranted() {
        MainActivityTest.startStreamerService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView panel = activity.findViewById(R.id.main_panel);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            rows.add(((TextView) panel.getChildAt(i)).getText().toString());
        }
        assertTrue(rows.toString(), rows.contains(activity.getString(R.string.recordAudioPermissionMessage)));
        assertTrue(rows.toString(), rows.contains(activity.getString(R.string.overlayPermissionText,
                activity.getString(AppResources.Strings.appName))));

        View permissions = openPermissions(activity);
        TextView grant = permissions.findViewById(R.id.button17);
        assertEquals(activity.getString(R.string.grantPermissionAction), grant.getText().toString());
        grant.performClick();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, grant.getVisibility());
        assertEquals(View.VISIBLE, permissions.findViewById(R.id.imageView10).getVisibility());
    }

    /** The update manager has the device's add-on build waiting for install, as its download ends. */
    @SuppressWarnings("unchecked")
    private static void waitInstall(String path) {
        LiveData<UpdateManager.UpdateState> state = ((StreamerApp) RuntimeEnvironment.getApplication())
                .getUpdateManager().getState(ComponentType.ADDON);
        ((MutableLiveData<UpdateManager.UpdateState>) state).setValue(new UpdateManager.UpdateState.WaitInstall(path,
                "com.galsario.streamer.addon.zebra", "42", "https://updates.example/zebra.apk"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** On a Zebra device with no add-on, the build waiting for install has its row, whose button opens the build. */
    @Test
    public void addonWaitingForInstallRowOpensTheBuild() {
        ShadowBuild.setBrand("Zebra");
        MainActivity activity = open();
        waitInstall(null);
        View permissions = openPermissions(activity);
        assertEquals(activity.getString(R.string.addon_install_text),
                ((TextView) permissions.findViewById(R.id.textView2)).getText().toString());
        TextView install = permissions.findViewById(R.id.button3);
        assertEquals(activity.getString(R.string.install_action), install.getText().toString());
        install.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://updates.example/zebra.apk", open.getDataString());
    }

    /** An add-on waiting for install whose link no app opens is saved to Downloads/<package>/addon<version>.apk. */
    @Test
    public void addonApkWithoutViewerIsSavedToDownloads() throws Exception {
        ShadowBuild.setBrand("Zebra");
        MainActivity activity = open();
        File apk = new File(activity.getCacheDir(), "zebra.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        waitInstall(apk.getPath());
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
