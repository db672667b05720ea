package com.galsario.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.galsario.streamer.R;
import com.galsario.streamer.StreamerApp;
import com.galsario.stubs.cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The app as Android starts it: Robolectric creates the Application the manifest names, then the
 * launcher activity from the manifest's launcher intent goes through its lifecycle, and each
 * screen it leads to is started in turn. The vendor cloud is the loopback stand-in, reached
 * through the deploy form's gateway address. Prints the log and writes a PNG of each screen to
 * target/start/. Not a test: StartLauncher runs it (its name keeps it out of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScenario {

    private static final String DEPLOY_CODE = "START-2026";

    private final File shots = new File(System.getProperty("start.dir", "target/start"));
    private int screen;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("start: application " + app.getClass().getName());
        try (CloudServer cloud = CloudServer.start()) {
            cloud.fulong().addTeam("TEAM-1", "1", "Start team", "owner@example.com");
            cloud.fulong().addDeployCode(DEPLOY_CODE, "TEAM-1", "tag-1", "alert-1", null, false);
            System.out.println("start: cloud stand-in at " + cloud.url());

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = open(launch);
            for (int i = 0; i < 6 && activity != null; i++) {
                Intent next = waitForNextActivity(app, 5000);
                if (next == null && activity.getClass().getSimpleName().equals("PortalActivity")) {
                    deploy(activity, cloud.url());
                    next = waitForNextActivity(app, 20000);
                }
                if (next == null) {
                    shootDialog(activity.getClass().getSimpleName() + "-dialog");
                    System.out.println("start: walk ends at " + activity.getClass().getSimpleName());
                }
                activity = next == null ? null : open(next);
            }
        } finally {
            printLog(app);
        }
    }

    /** Prints the app's log: the file StreamerApp has its loggers write to. */
    private static void printLog(Application app) throws IOException {
        File log = ((StreamerApp) app).getDataFile();
        System.out.println("start: log " + log);
        if (log.exists()) {
            Files.readAllLines(log.toPath()).forEach(System.out::println);
        }
    }

    private Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        Activity activity = controller.get();
        if (activity.isFinishing()) {
            // As Android does, an activity that finishes in onCreate is neither started nor shown
            System.out.println("start: screen " + type.getSimpleName() + " finished in onCreate");
            return activity;
        }
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("start: screen " + type.getSimpleName());
        shoot(activity, type.getSimpleName());
        return activity;
    }

    /** Enters the deploy code and the gateway address (the stand-in) and presses deploy. */
    private void deploy(Activity activity, String gateway) throws IOException {
        ((EditText) activity.findViewById(R.id.scrollFormFirstEditText)).setText(DEPLOY_CODE);
        ((EditText) activity.findViewById(R.id.scrollFormSecondEditText)).setText(gateway);
        shadowOf(Looper.getMainLooper()).idle();
        shoot(activity, "PortalActivity-filled");
        activity.findViewById(R.id.button).performClick();
        System.out.println("start: deploy " + DEPLOY_CODE + " via " + gateway);
    }

    private Intent waitForNextActivity(Application app, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Writes the dialog the screen shows, if any (dialogs have windows of their own). */
    private void shootDialog(String name) throws IOException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            shoot(dialog.getWindow().getDecorView(), name);
        }
    }

    private void shoot(Activity activity, String name) throws IOException {
        shoot(activity.getWindow().getDecorView(), name);
    }

    private void shoot(View root, String name) throws IOException {
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        shots.mkdirs();
        File file = new File(shots, String.format("%02d-%s.png", ++screen, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: wrote " + file.getPath());
    }
}
