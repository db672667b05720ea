package com.galsario.streamer;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.galsario.streamer.addon.AddonStatus;
import com.galsario.streamer.firebase.FcmRegistrar;
import com.galsario.streamer.update.UpdateManager;
import com.galsario.utils.permission.Permission;
import com.galsario.utils.permission.PermissionRegistry;
import com.galsario.utils.ui.Tip;
import com.galsario.utils.ui.TipsViewModel;

import java.util.List;

/**
 * Keeps the tips of the main screen's TipsViewModel, which its home tab lists and
 * PermissionsConfigFragment shows as rows: one tip per permission, ready once granted, and one
 * per add-on the service lists, with the update state the service keeps for it. MainActivity
 * refreshes the permissions on resume and the add-ons on each service info and update state.
 */
class HomeTips {
    private final FragmentActivity activity;
    private final TipsViewModel tips;
    private final int requestCode;

    HomeTips(FragmentActivity activity, int requestCode) {
        this.activity = activity;
        this.tips = new ViewModelProvider(activity).get(TipsViewModel.class);
        this.requestCode = requestCode;
    }

    /**
     * One tip per permission the panel shows, from what the app reads now. Runtime permissions are
     * asked for as the activity asks for its own, the others open the system screen that grants
     * them.
     */
    void refreshPermissions() {
        String settings = activity.getString(R.string.openSettings);
        String appName = activity.getString(AppResources.Strings.appName);
        Uri app = Uri.fromParts("package", activity.getPackageName(), null);

        putRuntime(TipsViewModel.PERMISSION_RECORD_AUDIO_TAG, Tip.PRIORITY_HIGH, Manifest.permission.RECORD_AUDIO,
                activity.getString(R.string.recordAudioPermissionMessage));

        Tip.Action overlay = new StartActivity(settings, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app));
        boolean overlayGranted = isGranted(Manifest.permission.SYSTEM_ALERT_WINDOW);
        put(TipsViewModel.OVERLAY_FOR_SCREEN_CAPTURE_TIPS, Tip.PRIORITY_HIGH, overlayGranted,
                activity.getString(R.string.overlayPermissionText, appName), overlay);
        // The annotation row has its own texts; with no content the home tab lists the overlay once.
        put(TipsViewModel.OVERLAY_FOR_ANNOTATION_TIPS, Tip.PRIORITY_HIGH, overlayGranted, null, overlay);

        String storage = activity.getString(R.string.storagePermissionText, appName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            put(TipsViewModel.PERMISSION_EXTERNAL_STORAGE_TAG, Tip.PRIORITY_MEDIUM,
                    isGranted(Manifest.permission.MANAGE_EXTERNAL_STORAGE), storage,
                    new StartActivity(settings, new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, app)));
        } else {
            putRuntime(TipsViewModel.PERMISSION_EXTERNAL_STORAGE_TAG, Tip.PRIORITY_MEDIUM,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, storage);
        }

        putRuntime(TipsViewModel.PERMISSION_READ_PHONE_STATE_TAG, Tip.PRIORITY_MEDIUM, Manifest.permission.READ_PHONE_STATE,
                activity.getString(R.string.phone_state_permission_text));

        boolean fullScreen = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || activity.getSystemService(NotificationManager.class).canUseFullScreenIntent();
        put(TipsViewModel.PERMISSION_FULL_SCREEN_INTENT_TAG, Tip.PRIORITY_MEDIUM, fullScreen,
                activity.getString(R.string.full_screen_intent_title),
                new StartActivity(settings, new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, app)));

        PowerManager power = activity.getSystemService(PowerManager.class);
        put(TipsViewModel.BATTERY_OPTIMIZE_TAG, Tip.PRIORITY_LOW, power.isIgnoringBatteryOptimizations(activity.getPackageName()),
                activity.getString(R.string.battery_optimize_title),
                new StartActivity(settings, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));

        boolean playReady = FcmRegistrar.isPlayServicesAvailable(activity);
        put(TipsViewModel.GOOGLE_PLAY_SERVICE_TAG, Tip.PRIORITY_LOW, playReady,
                activity.getString(playReady ? R.string.play_service_ready : R.string.play_service_not_ready),
                new Tip.Action(activity.getString(R.string.set_up_action), null) {
                    @Override
                    public void execute(Context context, Tip descriptor) {
                        FcmRegistrar.resolvePlayServices((Activity) context);
                    }
                });
    }

    /**
     * One tip per add-on of the service's list (StreamerConnector.getAddons; null when the root
     * add-on serves all): ready, installed, and the update state the service keeps for it. An
     * installed add-on that still waits for its set-up also gets the configure tip.
     */
    void refreshAddons(AddonStatus[] addons) {
        Tip configure = null;
        boolean accessibility = false;
        for (String tag : new String[]{TipsViewModel.CONFIGURE_ZEBRA_ADDON_TAG, TipsViewModel.CONFIGURE_KNOX_ADDON_TAG,
                TipsViewModel.CONFIGURE_PLATFORM_ADDON_TAG}) {
            tips.removeByTag(tag);
        }
        for (AddonStatus addon : addons == null ? new AddonStatus[0] : addons) {
            Tip.Action setUp = addon.launchIntent == null ? null
                    : new StartActivity(activity.getString(R.string.set_up_action), addon.launchIntent);
            String tag;
            switch (addon.description.type) {
                case ZEBRA:
                    tag = TipsViewModel.CONFIGURE_ZEBRA_ADDON_TAG;
                    break;
                case KNOX:
                    tag = TipsViewModel.CONFIGURE_KNOX_ADDON_TAG;
                    break;
                case PLATFORM:
                    tag = TipsViewModel.CONFIGURE_PLATFORM_ADDON_TAG;
                    break;
                case ACCESSIBILITY:
                    accessibility = true;
                    put(TipsViewModel.CONFIGURE_ACCESSIBILITY_TIPS, Tip.PRIORITY_HIGH, addon.isReady(),
                            activity.getString(R.string.accessibility_input_description), setUp);
                    continue;
                default:
                    continue;
            }
            if (!tips.findByTag(tag).isEmpty()) {
                continue;
            }
            Tip.Builder tip = new Tip.Builder().setTag(tag).setPriority(Tip.PRIORITY_HIGH)
                    .setConfigReady(addon.isReady()).setInstalled(addon.hasTargetPackage())
                    .setPackageName(addon.description.candidate).setState(Tip.TipState.IDLE)
                    .setContent(activity.getString(addon.isReady() ? R.string.addon_ready : R.string.addon_install_text));
            Object state = addon.description.state;
            if (state instanceof UpdateManager.UpdateState.WaitInstall) {
                UpdateManager.UpdateState.WaitInstall install = (UpdateManager.UpdateState.WaitInstall) state;
                tip.setState(Tip.TipState.WAIT_INSTALL).setPath(install.getPath()).setPackageName(install.getPackageName())
                        .setVersion(install.getVersion()).setUrl(install.getUrl());
            } else if (state instanceof UpdateManager.UpdateState.CheckFailed) {
                tip.setState(Tip.TipState.CHECK_FAILED);
            } else if (state instanceof UpdateManager.UpdateState.NoAddonAvailable) {
                tip.setState(Tip.TipState.NO_AVAILABLE_ADDON);
            } else if (state instanceof UpdateManager.UpdateState.DownloadError) {
                tip.setState(Tip.TipState.DOWNLOAD_ERROR);
            }
            tips.addTip(tip.build());
            if (configure == null && addon.hasTargetPackage() && !addon.isReady() && setUp != null) {
                configure = new Tip.Builder().setTag(TipsViewModel.CONFIGURE_ADDON_TAG).setPriority(Tip.PRIORITY_HIGH)
                        .setState(Tip.TipState.IDLE).setContent(activity.getString(R.string.addon_set_up_text))
                        .setPositiveAction(setUp).build();
            }
        }
        tips.removeByTag(TipsViewModel.CONFIGURE_ADDON_TAG);
        if (configure != null) {
            tips.addTip(configure);
        }
        if (!accessibility) {
            tips.removeByTag(TipsViewModel.CONFIGURE_ACCESSIBILITY_TIPS);
        }
    }

    /** The registry's state where it holds the permission, else the app's own grant. */
    private boolean isGranted(String name) {
        PermissionRegistry registry = ((StreamerApp) activity.getApplicationContext()).getPermissions();
        Permission permission = registry.find(name);
        if (permission != null) {
            return permission.isGranted();
        }
        return ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED;
    }

    private void putRuntime(String tag, int priority, String permission, String text) {
        put(tag, priority, isGranted(permission), text, new RequestPermission(
                activity.getString(R.string.grantPermissionAction), permission, requestCode));
    }

    /** Puts the tag's tip, unless the one there already reads the same. */
    private void put(String tag, int priority, boolean ready, String text, Tip.Action action) {
        List<Tip> found = tips.findByTag(tag);
        if (!found.isEmpty() && found.get(0).isConfigReady() == ready
                && (text == null ? found.get(0).getContent() == null : text.equals(found.get(0).getContent()))) {
            return;
        }
        tips.removeByTag(tag);
        tips.addTip(new Tip.Builder().setTag(tag).setPriority(priority).setContent(text).setConfigReady(ready)
                .setState(Tip.TipState.IDLE).setPositiveAction(action).build());
    }

    /** Asks for a runtime permission as the activity asks for its own; its result refreshes the registry. */
    static class RequestPermission extends Tip.Action {
        private final String permission;
        private final int requestCode;

        RequestPermission(String name, String permission, int requestCode) {
            super(name, permission);
            this.permission = permission;
            this.requestCode = requestCode;
        }

        @Override
        public void execute(Context context, Tip descriptor) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
        }
    }

    /** Opens the system screen where the user grants the permission or sets up the add-on. */
    static class StartActivity extends Tip.Action {
        private final Intent intent;

        StartActivity(String name, Intent intent) {
            super(name, intent.getAction());
            this.intent = intent;
        }

        @Override
        public void execute(Context context, Tip descriptor) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.startActivityFailed, e.getMessage()), Toast.LENGTH_LONG).show();
            }
        }
    }
}
