package com.galsario.streamer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import binding.VoiceCallBinding;

import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.session.voip.VoiceCallController;
import com.galsario.streamer.session.voip.VoiceCallStatus;
import com.galsario.utils.permission.PermissionRegistry;
import com.galsario.utils.ui.InsetsAwareActivity;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows an incoming or running voice call over the lock screen and forwards the user's button taps
 * to a VoiceCallController. On each resume it creates a service connection, and on each pause it
 * releases it; once connected, it takes the controller and observes its status. Every status
 * update refreshes the peer name and the mic and audio icons, then posts a UI action chosen by
 * call state: incoming asks for the microphone permission, in-call starts a one-second timer, and
 * end finishes the activity. If the permission is denied, the call is rejected with code 4, or
 * this is deferred through pendingPermissionReject until the controller connects.
 */
public class VoiceCallActivity extends InsetsAwareActivity implements View.OnClickListener {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to pick out the
     * microphone request.
     */
    private static final int REQUEST_CODE_RECORD_AUDIO  = 105;

    private StreamerPreferences preferences;
    /**
     * Set to true after a denial while the rationale is still offered. When it is true and the
     * rationale later returns false, the user has chosen not to be asked again, so the settings
     * dialog is shown instead of the system prompt.
     */
    final String manualPermissionKey = "KEY_CONFIG_PERMISSION_RECORD_AUDIO_MANUALLY";

    /**
     * Recreated in every onResume and released in every onPause, so the controller and its
     * observer exist only while the activity is resumed.
     */
    private VoiceCallServiceConnection serviceConnection;
    /**
     * Null until the service connects, and reset to null on release or disconnect; every use below
     * checks it first.
     */
    private VoiceCallController voiceCallVm;
    private VoiceCallBinding viewBinding;
    /**
     * Copied from every status. The timer subtracts it from SystemClock.uptimeMillis, so the
     * elapsed time shown is right only if the status uses the same uptime clock.
     */
    private long callStartTime = 0;
    // Set when the call must be rejected with 4 but the controller is not connected yet.
    private boolean pendingPermissionReject = false;

    /**
     * Registered in onCreate, as AndroidX requires registration before the activity starts. Its
     * result, on return from the app settings screen, goes to onPermissionResult.
     */
    private ActivityResultLauncher<Intent> settingsLauncher;

    private class VoiceCallServiceConnection extends StreamerConnector {

        public VoiceCallServiceConnection(Context context) {
            super(context);
        }

        /**
         * The observer is removed before the controller reference is dropped, because
         * observeForever registrations are not tied to a lifecycle and would keep calling this
         * activity after pause.
         */
        @Override
        public void release() {
            super.release();
            if (voiceCallVm != null) {
                voiceCallVm.getStatus().removeObserver(statusObserver);
                voiceCallVm = null;
            }
        }

        /**
         * Service info changes do not affect this screen.
         */
        @Override
        public void onInfoChanged(ServiceInfo2 info2) {

        }

        @Override
        public void onStreamerConnected(ComponentName name, StreamerControl streamer) {
            StreamerConnector.LOG.trace("");
            super.onStreamerConnected(name, streamer);
            // The deferred permission reject is sent before the observer is attached, so a denial
            // made before the connection still reaches the service.
            voiceCallVm = getVoip();
            if (pendingPermissionReject) {
                pendingPermissionReject = false;
                voiceCallVm.reject(4);
            }
            // observeForever delivers the current status at once if one is set, which fills in the
            // UI right after connecting.
            voiceCallVm.getStatus().observeForever(statusObserver);
        }

        @Override
        public void onStreamerDisconnected(ComponentName name) {
            StreamerConnector.LOG.trace("");
            // Mirrors release(): the observer is detached and the controller is dropped before the
            // base class handles the disconnect.
            if (voiceCallVm != null) {
                voiceCallVm.getStatus().removeObserver(statusObserver);
                voiceCallVm = null;
            }
            super.onStreamerDisconnected(name);
        }
    }

    private final Observer<VoiceCallStatus> statusObserver = new Observer<VoiceCallStatus>() {
        @Override
        public void onChanged(VoiceCallStatus status) {
            // A null status is ignored without touching the UI.
            if (status == null) {
                return;
            }

            LOG.trace("status:{}", status);

            // The peer name uses peerDisplayName, falling back to peerAccount when it is empty.
            // The name is left as it was if there is no connection or no session for this id.
            if (serviceConnection != null) {
                SessionController controller = serviceConnection.getSession(status.id);
                if (controller != null) {
                    final boolean blankDisplayName = TextUtils.isEmpty(controller.getInfo().peerDisplayName);
                    final SessionInfo sessionInfo = controller.getInfo();
                    final String displayName = blankDisplayName ? sessionInfo.peerAccount : sessionInfo.peerDisplayName;

                    viewBinding.peerNameText.setText(displayName);
                }
            }

            viewBinding.micButton.setImageResource(status.micMute ? AppResources.DrawableRes.micMuted : AppResources.DrawableRes.micActive);
            viewBinding.micButton.setContentDescription(status.micMute ? getString(AppResources.StringIds.micMutedDescription): getString(AppResources.StringIds.micActiveDescription));
            // Tooltips use setTooltipText, which exists only from API 26, so older devices get
            // only the icon and content description.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                viewBinding.micButton.setTooltipText(status.micMute ? getText(AppResources.StringIds.micMutedTooltip): getText(AppResources.StringIds.micActiveTooltip));
            }

            viewBinding.audioButton.setImageResource(status.audioMute ? AppResources.DrawableRes.audioMuted : AppResources.DrawableRes.audioActive);
            viewBinding.audioButton.setContentDescription(status.audioMute ? getString(AppResources.StringIds.audioMutedDescription) : getString(AppResources.StringIds.audioActiveDescription));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                viewBinding.audioButton.setTooltipText(status.audioMute ? getText(AppResources.StringIds.audioMutedTooltip) : getText(AppResources.StringIds.audioActiveTooltip));
            }

            viewBinding.peerMicImage.setImageResource(status.peerMicMute ? AppResources.DrawableRes.peerMicMuted : AppResources.DrawableRes.peerMicActive);

            callStartTime = status.getStartTime();
            // A new action is built for every update; states other than the three listed leave the
            // current UI as it is.
            switch (status.state) {
                case INCOMING_CALL:
                    setCurrentAction(new IncomingCallAction());
                    break;
                case IN_CALL:
                    setCurrentAction(new InCallAction());
                    break;
                case END_CALL:
                    setCurrentAction(new EndCallAction());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * UI update for one call state, posted to the UI thread.
     */
    private static abstract class CallStateAction implements Runnable{
    }

    /**
     * Checks the microphone permission first, then shows only the accept, reject and incoming
     * controls, and resets the mic, audio and peer mic icons to their unmuted images for the new
     * call.
     */
    private class IncomingCallAction extends CallStateAction {
        @Override
        public void run() {
            requestRecordAudioPermission();

            viewBinding.getRoot().setVisibility(View.VISIBLE);
            viewBinding.micButton.setVisibility(View.GONE);
            viewBinding.hangupButton.setVisibility(View.GONE);
            viewBinding.audioButton.setVisibility(View.GONE);
            viewBinding.peerMicImage.setImageResource(AppResources.DrawableRes.peerMicActive);
            viewBinding.peerMicImage.setVisibility(View.GONE);
            viewBinding.micButton.setImageResource(AppResources.DrawableRes.micActive);
            viewBinding.audioButton.setImageResource(AppResources.DrawableRes.audioActive);

            viewBinding.minimizeButton.setVisibility(View.GONE);
            viewBinding.timerText.setVisibility(View.GONE);
            viewBinding.rejectButton.setVisibility(View.VISIBLE);
            viewBinding.acceptButton.setVisibility(View.VISIBLE);
            viewBinding.incomingLabel.setVisibility(View.VISIBLE);
        }
    }

    private class EndCallAction extends CallStateAction {
        @Override
        public void run() {
            finish();
        }
    }

    private CallStateAction currentAction;

    /**
     * Does nothing if the permission is already granted. From API 23 it shows the settings dialog
     * when the user has blocked further prompts, otherwise it shows the system prompt. Below API
     * 23 there is no runtime prompt, so it goes straight to the dialog.
     */
    private void requestRecordAudioPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            LOG.debug("Permission <{}> GRANTED", Manifest.permission.RECORD_AUDIO);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final boolean manuallyDenied = preferences.get().getBoolean(manualPermissionKey, false) &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);

            if (manuallyDenied) {
                LOG.debug("Permission <{}> DENIED with don't show again", Manifest.permission.RECORD_AUDIO);
                showPermissionDeniedDialog();
            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_AUDIO);
            }
        } else {
            showPermissionDeniedDialog();
        }
    }

    /**
     * Swaps the incoming controls for the in-call ones and starts the timer at once with a zero
     * delay.
     */
    private class InCallAction extends CallStateAction {
        @Override
        public void run() {
            viewBinding.micButton.setVisibility(View.VISIBLE);
            viewBinding.hangupButton.setVisibility(View.VISIBLE);
            viewBinding.audioButton.setVisibility(View.VISIBLE);
            viewBinding.peerMicImage.setVisibility(View.VISIBLE);
            viewBinding.minimizeButton.setVisibility(View.VISIBLE);
            viewBinding.rejectButton.setVisibility(View.GONE);
            viewBinding.acceptButton.setVisibility(View.GONE);
            viewBinding.incomingLabel.setVisibility(View.GONE);
            viewBinding.timerText.setVisibility(View.VISIBLE);

            scheduleTimer(0);
        }
    }

    /**
     * All six buttons share onClick, which tells them apart by view id.
     */
    private void bindClickListeners() {
        viewBinding.acceptButton.setOnClickListener(this);
        viewBinding.rejectButton.setOnClickListener(this);
        viewBinding.audioButton.setOnClickListener(this);
        viewBinding.micButton.setOnClickListener(this);
        viewBinding.minimizeButton.setOnClickListener(this);
        viewBinding.hangupButton.setOnClickListener(this);
    }

    /**
     * Runs on return from the app settings screen. The result code is ignored and the permission
     * is checked again; if it is still missing, the call is rejected with 4 now or once the
     * controller connects. The registry is refreshed in either case.
     */
    private void onPermissionResult(final ActivityResult result) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (voiceCallVm != null) {
                voiceCallVm.reject(4);
            } else {
                LOG.warn("Service haven't connected, null VoiceCallVm");
                pendingPermissionReject = true;
            }
        }

        // The cast requires the application object to be a StreamerApp, otherwise it throws
        // ClassCastException.
        PermissionRegistry pm = ((StreamerApp) getApplicationContext()).getPermissions();
        if (pm != null) {
            pm.refresh(Manifest.permission.RECORD_AUDIO);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.trace("");

        // API 27 added setShowWhenLocked and setTurnScreenOn; older versions use the matching
        // window flags, so that the call screen appears over the lock screen and wakes the
        // display.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        preferences = new StreamerPreferences(getApplicationContext());

        viewBinding = VoiceCallBinding.inflate(getLayoutInflater());
        setContentView(viewBinding.getRoot());

        // Content views, listeners and the launcher are set up here, while the service connection
        // is made in onResume.
        addInsetPadding(viewBinding.getRoot());

        bindClickListeners();

        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onPermissionResult(result)
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.trace("isFinish:{}", isFinishing());
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.trace("");

        // serviceConnection is not set to null here, so the status observer may still see the
        // released connection until the next onResume replaces it.
        serviceConnection.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.trace("");

        serviceConnection = new VoiceCallServiceConnection(this);
    }

    /**
     * runOnUiThread runs the action at once when already on the UI thread, and posts it otherwise,
     * because LiveData observers may be called from a thread that is not the UI thread.
     */
    private void setCurrentAction(@NonNull CallStateAction action) {
        currentAction = action;
        postOnUi(action);
    }

    private void postOnUi(@NonNull CallStateAction action) {
        runOnUiThread(action);
    }


    /**
     * For the microphone request it walks the permission and result arrays in step. A denial sets
     * the "asked before" key if the rationale is still offered, then rejects the call with 4 or
     * defers the reject; each grant refreshes the registry. If the request was interrupted, both
     * arrays are empty and the loop does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LOG.trace("requestCode:{} permissions:{} results:{}", requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_RECORD_AUDIO:
                final PermissionRegistry pm = ((StreamerApp) getApplicationContext()).getPermissions();

                for (int i = 0; i < permissions.length; i++) {
                    final String permission = permissions[i];
                    final int result = grantResults[i];
                    LOG.debug("[{}] <{}> result:{}", i, permission, result);

                    if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (shouldShowRequestPermissionRationale(permission)) {
                                    // Example: the first denial still offers the rationale, so the
                                    // key becomes true. After a later "don't ask again", the
                                    // rationale is false, and the next incoming call shows the
                                    // dialog in place of the prompt.
                                    preferences.get().edit().putBoolean(manualPermissionKey, true).apply();
                                }
                            }

                            if (voiceCallVm != null) {
                                voiceCallVm.reject(4);
                            } else {
                                LOG.warn("Service haven't connected, null VoiceCallVm");
                                pendingPermissionReject = true;
                            }
                        }
                    }

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        pm.refresh(permission);
                    }
                }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user has to pick a button. "Open settings" opens this
     * app's settings page when the preference allows it, and the result comes back through
     * settingsLauncher. "Declined" rejects the call with 4 when the controller is connected.
     */
    private void showPermissionDeniedDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(AppResources.StringIds.recordAudioPermissionMessage))
                .setPositiveButton(getString(AppResources.StringIds.openSettings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (preferences.isSystemSettingConfigEnabled()) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package URI opens the system settings page for this application,
                            // not the general settings list.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            try {
                                // Launch errors, such as no activity to handle the intent, are
                                // shown as a toast and do not crash the dialog.
                                settingsLauncher.launch(intent);
                            } catch (Exception e) {
                                LOG.warn("Failed to start activity - {}", e.getMessage());
                                Toast.makeText(VoiceCallActivity.this, getString(AppResources.StringIds.startActivityFailed, e.getMessage()), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            LOG.info("Config system setting has been forbidden");
                            Toast.makeText(VoiceCallActivity.this, AppResources.StringIds.systemSettingForbidden, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(getString(AppResources.StringIds.permissionDeclined), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (voiceCallVm != null) {
                            voiceCallVm.reject(4);
                        } else {
                            LOG.warn("Service haven't connected, null VoiceCallVm");
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * NEW_TASK lets a context that is not an activity, such as a service, start this screen.
     * CLEAR_TOP removes activities above an existing instance in its task.
     */
    public static void start(@NonNull final Context context) {
        final Intent intent = new Intent(context, VoiceCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Posts on the root view, so ticks run on the UI thread and stop once that view is detached.
     */
    private void scheduleTimer(int delayMs) {
        viewBinding.getRoot().postDelayed(timerTick, delayMs);
    }

    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            // Example: 3,725,000 ms elapsed gives 3725 s, which is 1 hour, 62 % 60 = 2 minutes and
            // 5 seconds, shown as "01:02:05". Hours do not wrap, so 100 hours or more print with
            // more digits.
            int elapsedSeconds = (int) ((SystemClock.uptimeMillis() - callStartTime) / 1000);
            int hours = elapsedSeconds / 3600;
            int minutes = (elapsedSeconds / 60) % 60;
            int seconds = elapsedSeconds % 60;

            viewBinding.timerText.setText(
                    String.format(Locale.US,"%02d:%02d:%02d",
                    hours, minutes, seconds)
            );
            // Reposts itself, so the text updates once a second after the first tick.
            scheduleTimer(1000);
        }
    };

    /**
     * Taps are only logged while the controller is not connected. The reject button sends code 1,
     * whereas permission denials send 4. Minimize tells the controller before it closes the
     * screen.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (voiceCallVm != null) {
            if (id == AppResources.Ids.accept) {
                voiceCallVm.accept();
            } else if (id == AppResources.Ids.reject) {
                voiceCallVm.reject(1);
            } else if (id == AppResources.Ids.toggleAudio) {
                voiceCallVm.toggleAudioMute();
            } else if (id == AppResources.Ids.toggleMic) {
                voiceCallVm.toggleMicMute();
            } else if (id == AppResources.Ids.minimize) {
                voiceCallVm.setMinimized(true);
                finish();
            } else if (id == AppResources.Ids.hangup) {
                voiceCallVm.hangup();
            }
        } else {
            LOG.warn("Service haven't connected, null VoiceCallVm");
        }
    }
}
