package com.galsario.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.preference.PreferenceViewActivity;
import com.galsario.streamer.R;
import com.galsario.streamer.SessionOption;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.StreamerService;
import com.galsario.streamer.service.ChatHistoryClient;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.stubs.cloud.CloudServer;
import com.galsario.stubs.engine.ShadowStreamerGlobal;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The app as Android starts it: Robolectric creates the Application the manifest names, then the
 * launcher activity from the manifest's launcher intent goes through its lifecycle, and each
 * screen it leads to is started in turn, as are the services the app starts or binds. The user
 * types the deploy code on the deploy screen. The vendor cloud is the stand-in over HTTPS on this
 * machine's port 443; the JVM's name table (start/hosts) points the vendor's lookup host names at
 * this machine, and the region it answers names the stand-in. A peer then comes in through the
 * engine stand-in with a chat line (answered from the conversation) and a voice call, and the
 * settings, about and log pages are opened from the main menu, where the log is uploaded.
 * Prints the log and writes a PNG of each screen and dialog to target/start/. Not a test:
 * StartLauncher runs it (its name keeps it out of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScenario {

    private static final String DEPLOY_CODE = "START-2026";

    private final File shots = new File(System.getProperty("start.dir", "target/start"));
    private int screen;
    private Application app;
    private ServiceController<StreamerService> service;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        System.out.println("start: application " + app.getClass().getName());
        // The device's shared storage, which a device always has
        ShadowEnvironment.addExternalDir("storage");
        File[] old = shots.listFiles();
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
        // WorkManager runs work only in the app's own process, named after the package as Android
        // names it; Robolectric leaves the name unset when the manifest has application meta-data.
        app.getApplicationInfo().processName = app.getPackageName();
        // The manifest's androidx.startup provider, which Android creates with the app: it starts WorkManager
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        try (CloudServer cloud = CloudServer.startHttps(443)) {
            cloud.lookup().addRegion("US");
            cloud.fulong().addTeam("TEAM-1", "1", "Start team", "owner@example.com");
            cloud.fulong().addDeployCode(DEPLOY_CODE, "TEAM-1", "tag-1", "alert-1", null, false);
            // The account the app signs in with once deployed (PrefSettingsProvider.loadAccount)
            cloud.fulong().addAccount("account@vendor.example", "YOUR_ACCOUNT_CODE");
            System.out.println("start: cloud stand-in at " + cloud.url());
            // Splash, onboarding and the deploy form, as each leads to the next
            Activity activity = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            Intent next;
            while ((next = waitForNextActivity(5000)) != null) {
                activity = open(next);
            }
            if (!activity.getClass().getSimpleName().equals("PortalActivity")) {
                walkEnds(activity);
                return;
            }
            // The user enters the deploy code their team gave them
            ((EditText) activity.findViewById(R.id.scrollFormFirstEditText)).setText(DEPLOY_CODE);
            settle(300);
            shoot(activity, "PortalActivity-code");
            activity.findViewById(R.id.button).performClick();
            System.out.println("start: deploy " + DEPLOY_CODE);
            // Each dialog the deploy asks with (certificate, team) is answered with its positive button
            long end = System.currentTimeMillis() + 30000;
            while ((next = waitForNextActivity(100)) == null && System.currentTimeMillis() < end) {
                answerDialog();
            }
            if (next == null) {
                walkEnds(activity);
                return;
            }
            AppCompatActivity main = (AppCompatActivity) open(next);
            if (!await(() -> service != null && ((StreamerService.LocalBinder) service.get().onBind(new Intent())).get()
                    .getInfo().state == StreamerService.ServerStatus.STATUS_SERVER_STARTED, 30000)) {
                walkEnds(main);
                return;
            }
            System.out.println("start: server started");
            // The home tab's first row opens the permissions panel, over the home tab until back
            ((RecyclerView) main.findViewById(R.id.main_panel)).getChildAt(0).performClick();
            settle(500);
            shoot(main, "MainActivity-permissions");
            main.getSupportFragmentManager().popBackStackImmediate();
            meetPeer(main);

            shadowOf(main).clickMenuItem(AppResources.Ids.MENU_SETTINGS);
            AppCompatActivity settings = (AppCompatActivity) open(waitForNextActivity(5000));
            openPage(settings, R.string.key_about, "about");
            settings.getSupportFragmentManager().popBackStackImmediate();
            openPage(settings, R.string.key_upload_log, "logs");
            // Signed in, the log page uploads the log to the cloud
            Fragment logs = settings.getSupportFragmentManager().findFragmentById(AppResources.Ids.fragment_container);
            ((PreferenceFragmentCompat) logs).findPreference(settings.getString(R.string.key_upload_log)).performClick();
            await(() -> !cloud.logUploads().sessions().isEmpty(), 10000);
            settle(1000);
            shoot(settings, "PreferenceViewActivity-log-uploaded");
            System.out.println("start: log upload sessions on the cloud " + cloud.logUploads().sessions().keySet());
        } finally {
            printLog(app);
        }
    }

    /**
     * A peer comes in through the engine stand-in: its chat line shows in the chat tab and the
     * conversation, and its voice call opens the call screen.
     */
    private void meetPeer(AppCompatActivity main) throws Exception {
        ShadowStreamerGlobal engine = Shadow.extract(ReflectionHelpers.getField(service.get(), "streamerGlobal"));
        SessionOption peer = new SessionOption();
        peer.sessionType = SessionInfo.SessionType.DESKTOP.ordinal();
        peer.cSpid = "tech@example.com";
        peer.cDispName = "Tech";
        peer.cName = "Support PC";
        peer.cUUID = "pc-0001";
        long id = engine.createSession(peer);
        engine.startSession(id, 1280, 720);
        engine.sendChat(id, "Hello, I am looking at your screen now.");
        settle(1000);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        settle(1000);
        shoot(main, "MainActivity-chat");
        RecyclerView rows = main.findViewById(R.id.recyclerView);
        if (rows != null && rows.getChildCount() > 0) {
            rows.getChildAt(0).performClick();
            Activity chat = open(waitForNextActivity(5000));
            // The user answers over the peer's live session
            ((EditText) chat.findViewById(R.id.message_input)).setText("Thanks, go ahead.");
            chat.findViewById(R.id.send_button).performClick();
            settle(1000);
            shoot(chat, "ChatActivity-reply");
            System.out.println("start: the peer got " + engine.getSentChat());
        }
        // The peer calls
        engine.callVoice(id);
        Intent call = waitForNextActivity(5000);
        if (call != null) {
            open(call);
        }
    }

    /** Opens a settings entry's page and writes it. */
    private void openPage(AppCompatActivity settings, int key, String name) throws Exception {
        Fragment list = settings.getSupportFragmentManager().findFragmentByTag(PreferenceViewActivity.FRAG_TAG_PREFERENCE);
        ((PreferenceFragmentCompat) list).findPreference(settings.getString(key)).performClick();
        settle(500);
        shoot(settings, "PreferenceViewActivity-" + name);
    }

    /** Runs posted work until the condition holds or the time is up; returns the condition. */
    private boolean await(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(200);
        }
        return done.getAsBoolean();
    }

    private void walkEnds(Activity activity) throws IOException {
        shootDialog(activity.getClass().getSimpleName() + "-dialog");
        System.out.println("start: walk ends at " + activity.getClass().getSimpleName());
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
        settle(300);
        System.out.println("start: screen " + type.getSimpleName());
        shoot(activity, type.getSimpleName());
        return activity;
    }

    /**
     * As Android does for the services the app starts: StreamerService is created on its first
     * start, each start command reaches it, and binding it hands out its own binder for each of
     * the app's bind intents (the connector's and the chat history's).
     */
    private void serveStartedServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (!StreamerService.class.getName().equals(started.getComponent() == null ? null
                    : started.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(StreamerService.class, started).create();
                ComponentName name = new ComponentName(app, StreamerService.class);
                shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent()));
                Intent chatHistory = ChatHistoryClient.createBindIntent(app);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(chatHistory, name,
                        service.get().onBind(chatHistory));
            }
            service.withIntent(started).startCommand(0, 1);
        }
    }

    /** Runs posted work on the main looper for the given time, serving started services. */
    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            serveStartedServices();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent waitForNextActivity(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            settle(0);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private Dialog answered;

    /** Writes a new dialog that asks (has a positive button) and presses that button. */
    private void answerDialog() throws IOException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog == answered) {
            return;
        }
        View positive = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
        if (positive != null && positive.getVisibility() == View.VISIBLE) {
            answered = dialog;
            shootDialog("dialog");
            positive.performClick();
            System.out.println("start: answered the dialog");
        }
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
