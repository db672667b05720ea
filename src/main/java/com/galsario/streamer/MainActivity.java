/*
 * Runs the main screen: two tabs for tips and the chat list, an options menu, an unread-chat
 * badge, a session-authorization banner and an in-call banner. StreamerServiceConnection binds to
 * the streamer service. On connect it attaches voipStatusObserver to the voice-call status, and
 * each call state becomes a UiAction that runs on the UI thread. Service info updates refresh the
 * add-on tips and may switch to the portal screen. onStart and onStop toggle the stopped flag and
 * register or remove the service listeners, so a portal switch asked for while stopped waits in
 * portalPending until the next onStart.
 */
package com.galsario.streamer;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.ChangeBounds;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.galsario.android.chat.view.ui.ChatActivity;
import com.galsario.android.chat.view.ui.ChatListFragment;
import com.galsario.streamer.device.VirtualInputDropper;
import com.galsario.streamer.fragment.HelpDialogFragment;
import com.galsario.streamer.preference.PreferenceViewActivity;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.session.voip.VoiceCallController;
import com.galsario.streamer.session.voip.VoiceCallStatus;
import com.galsario.streamer.update.ComponentType;
import com.galsario.streamer.update.UpdateManager;
import com.galsario.streamer.utils.SupportMailer;
import com.galsario.utils.permission.PermissionRegistry;
import com.galsario.utils.ui.FlagViewModel;
import com.galsario.utils.ui.InsetsAwareActivity;

import chatvm.ChatViewModel;
import app.ui.binding.MainTabsBinding;
import res.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends InsetsAwareActivity {
    // Log for application specific message
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");
    // Flag for check permission
    private final int permissionRequestCode = 100;

    /**
     * One-shot guard for handleChatIntent. It is cleared after the first chat launch and saved
     * under "mAllowAutoLaunchChatActivity", so a recreated activity that sees the same intent
     * again does not reopen the chat.
     */
    private boolean allowAutoLaunchChat = true;

    /**
     * Shared by showBanner and hideBanner; onCreate fills it with ChangeBounds and a top Slide
     * that run together.
     */
    private final TransitionSet transitionSet = new TransitionSet();

    private MainTabsBinding binding;
    private ChatViewModel viewModel;

    private StreamerPreferences preferences;

    /**
     * Touch listener for both banner buttons; each touch it drops makes a short hint toast.
     */
    private VirtualInputDropper hintController;
    /**
     * Assigned when the tab mediator configures tab 1, and null before that; updateBadge checks
     * for null.
     */
    private TextView badgeView;
    private StreamerServiceConnection serviceConnection;
    /**
     * True from onStop until the next onStart; goToPortal defers while it is set.
     */
    private boolean stopped;
    /**
     * Set when goToPortal runs while stopped, replayed by onStart, and cleared when service info
     * no longer shows an idle state with a logout request.
     */
    private boolean portalPending;

    /**
     * Non-null only between a service connect and the next disconnect or release;
     * voipStatusObserver is attached to its status for that time.
     */
    private VoiceCallController voipSession;
    private UiAction currentAction;
    private HomeTips tips;

    public static final String ACTION_VIEW_CHAT = "com.galsario.streamer.action.VIEW_CHAT";

    /**
     * Not added here: updateMenuProvider adds or removes it from the FlagViewModel flag.
     */
    private final MenuProvider menuProvider = new MenuProvider() {
        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem item) {
            // Returning true marks the item as handled; an unknown id returns false so other menu
            // handlers can take it.
            if (item.getItemId() == AppResources.Ids.MENU_TOAST) {
                Toast.makeText(MainActivity.this, AppResources.StringIds.TOAST_MESSAGE, Toast.LENGTH_LONG).show();
                return true;
            } else if (item.getItemId() == AppResources.Ids.MENU_SUPPORT) {
                // Sends a support mail with the application's data file attached.
                new SupportMailer(MainActivity.this)
                        .setAttachment(((StreamerApp) getApplicationContext()).getDataFile())
                        .send();
                return true;
            } else if (item.getItemId() == AppResources.Ids.MENU_HELP) {
                new HelpDialogFragment().show(getSupportFragmentManager(), "DialogFragmentHelp");
                return true;
            } else if (item.getItemId() == AppResources.Ids.MENU_SETTINGS) {
                Intent intent = new Intent(MainActivity.this, PreferenceViewActivity.class);
                // FLAG_ACTIVITY_NO_USER_ACTION keeps this activity's onUserLeaveHint from being
                // called when settings opens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
                return true;
            } else if (item.getItemId() == AppResources.Ids.MENU_CLOSE) {
                // Close sends an in-package CLOSE broadcast before finishing, while Exit only
                // finishes this activity.
                sendBroadcast(new Intent("com.galsario.streamer.action.CLOSE").setPackage(getPackageName()));
                finish();
                return true;
            } else if (item.getItemId() == AppResources.Ids.MENU_EXIT) {
                finish();
                return true;
            }
            return false;
        }

        @Override
        public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
            inflater.inflate(AppResources.Menus.MAIN, menu);

            // Exit is always hidden. Close is shown unless deploy mode is set. Help and Toast are
            // always hidden, whatever the preferences say.
            menu.findItem(AppResources.Ids.MENU_EXIT).setVisible(false);
            menu.findItem(AppResources.Ids.MENU_CLOSE).setVisible(true);

            if (preferences.isDeployModeSet()) {
                menu.findItem(AppResources.Ids.MENU_CLOSE).setVisible(false);
            }

            menu.findItem(AppResources.Ids.MENU_HELP).setVisible(false);
            menu.findItem(AppResources.Ids.MENU_TOAST).setVisible(false);
        }
    };

    /**
     * Compared with SystemClock.uptimeMillis below, so the status start time must use the uptime
     * clock base.
     */
    private long callStartTime = 0;
    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Example: 3725 seconds elapsed gives 1 hour, (62 % 60) = 2 minutes and 5 seconds,
            // shown as "01:02:05". Hours are not wrapped.
            int seconds = (int) ((SystemClock.uptimeMillis() - callStartTime) / 1000);
            int hour = seconds / 3600;
            int min = (seconds / 60) % 60;
            int sec = seconds % 60;
            binding.subtitleText.setText(String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec));
            // Reposts itself every second until EndCallAction removes it from the root view.
            postTimer(1000);
        }
    };

    private class InitCallAction extends UiAction {
        @Override
        public void run() {
            // A new call starts with the banner hidden.
            binding.container.setVisibility(View.GONE);
        }
    }

    private class IncomingCallAction extends UiAction {
        @Override
        public void run() {
            // An incoming call opens the full call screen instead of a banner.
            VoiceCallActivity.start(MainActivity.this);
        }
    }

    private class EndCallAction extends UiAction {
        @Override
        public void run() {
            binding.container.setVisibility(View.GONE);
            // removeCallbacks stops the self-reposting timer, so the subtitle stops updating after
            // the call.
            binding.getRoot().removeCallbacks(timerTask);
        }
    }

    private class ShowBannerAction extends UiAction {
        @Override
        public void run() {
            binding.container.setVisibility(View.VISIBLE);
            // A zero delay shows the elapsed time at once instead of after the first second.
            postTimer(0);
        }
    }

    private void postTimer(int delayMillis) {
        binding.getRoot().postDelayed(timerTask, delayMillis);
    }

    /**
     * Registered in onStart and removed in onStop. Any permission result from the service hides
     * the session-auth banner on the UI thread.
     */
    private final StreamerService.CapabilityCheck serviceCallback = new StreamerService.CapabilityCheck() {
        @Override
        public boolean accept(int permissions) {
            runOnUiThread(() -> hideBanner());
            return false;
        }
    };

    /**
     * Attached with observeForever on each service connect. A null status is ignored. The start
     * time is stored before dispatch, so the banner timer reads the current call's value. IN_CALL
     * shows the banner only while the call screen is minimized.
     */
    private final Observer<VoiceCallStatus> voipStatusObserver = new Observer<VoiceCallStatus>() {
        @Override
        public void onChanged(VoiceCallStatus status) {
            logger.debug("status:{}", status);
            if (status == null) {
                return;
            }

            callStartTime = status.getStartTime();

            switch (status.state) {
                case INIT:
                    startAction(new InitCallAction());
                    break;
                case INCOMING_CALL:
                    startAction(new IncomingCallAction());
                    break;
                case END_CALL:
                    startAction(new EndCallAction());
                    break;
                case IN_CALL:
                    if (status.minimized) {
                        startAction(new ShowBannerAction());
                    }
                    break;
            }
        }
    };

    private static abstract class UiAction implements Runnable {

    }

    /**
     * runOnUiThread runs the action at once on the UI thread and posts it from any other thread,
     * so status changes from any thread touch views safely.
     */
    private void runAction(@NonNull UiAction action) {
        runOnUiThread(action);
    }

    private void startAction(@NonNull UiAction action) {
        currentAction = action;
        runAction(action);
    }

    private void hideBanner() {
        logger.trace("");
        // Only acts while the card is not already GONE, so the repeated calls from onStart and
        // serviceCallback do nothing when the banner is hidden.
        if (binding.card.getVisibility() != View.GONE) {
            binding.card.setVisibility(View.GONE);
            TransitionManager.beginDelayedTransition(binding.contentLayout, transitionSet);
        }
    }

    /**
     * Called from onCreate after the binding is inflated, because every listener is attached to
     * binding views.
     */
    private void setupListeners() {
        hintController = new VirtualInputDropper(new VirtualInputDropper.DropListener() {
            @Override
            public void onDrop(View view) {
                logger.trace("");
                Toast.makeText(view.getContext(), getString(AppResources.StringIds.TOAST_HINT), Toast.LENGTH_SHORT).show();
            }
        });

        binding.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the in-call banner clears the minimized state and reopens the call
                // screen. It does nothing when no service is connected.
                if (voipSession != null) {
                    voipSession.setMinimized(false);
                    VoiceCallActivity.start(MainActivity.this);
                }
            }
        });

        binding.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both answers go out as broadcasts limited to this package; the banner is hidden
                // later through serviceCallback.
                logger.trace("Accept session auth banner");
                Context context = v.getContext();
                context.sendBroadcast(new Intent()
                        .setPackage(context.getPackageName())
                        .setAction("com.galsario.streamer.action.PERMISSION_ACCEPT")
                );
            }
        });

        binding.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.trace("Denied session auth banner");
                Context context = v.getContext();
                context.sendBroadcast(new Intent()
                        .setPackage(context.getPackageName())
                        .setAction("com.galsario.streamer.action.PERMISSION_CANCEL"));
            }
        });
        // The session-auth answer is the local user's: touches injected by a virtual device are dropped
        binding.positiveButton.setOnTouchListener(hintController);
        binding.negativeButton.setOnTouchListener(hintController);
    }

    /**
     * Position 0 is the tips page and position 1 the chat list. getItemCount is 2, so the pager
     * never asks for any other position, and the AssertionError only guards that rule.
     */
    private static class TabsAdapter extends FragmentStateAdapter {
        public TabsAdapter(@NonNull FragmentActivity fragmentManager) {
            super(fragmentManager);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return new FragmentHomeTips();
                case 1:
                    return new ChatListFragment();
            }

            throw new AssertionError();
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }

    /**
     * Driven by the unread-count LiveData. Example: 0 hides the badge, 5 shows "5", and 150 shows
     * the badge_overflow string.
     */
    private void updateBadge(Integer count) {
        if (badgeView != null) {
            badgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            badgeView.setText(count < 100 ? String.valueOf(count) : getString(R.string.badge_overflow));
        }
    }

    private void updateMenuProvider(Boolean shouldEnable) {
        // The flag is true while PermissionsConfigFragment shows over the home tab; it brings its
        // own menu, and the main menu and action bar come back once it is gone.
        if (shouldEnable) {
            removeMenuProvider(menuProvider);
        } else {
            addMenuProvider(menuProvider);
            // The action bar is set up again each time the main menu comes back.
            configureActionBar();
        }
    }

    /**
     * The checks run in order: no intent, wrong action, launch already done, or no extras each end
     * the method without a launch.
     */
    private void handleChatIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        if (!ACTION_VIEW_CHAT.equals(intent.getAction())) {
            return;
        }

        if (!allowAutoLaunchChat) {
            return;
        }

        if (intent.getExtras() == null) {
            return;
        }

        Bundle bundle = intent.getExtras();
        Bundle args = new Bundle();
        // Only these three keys are copied into a fresh bundle; a missing key is stored as null.
        args.putString("KEY_CLIENT_USER_ID", bundle.getString("KEY_CLIENT_USER_ID"));
        args.putString("KEY_CLIENT_USER_NAME", bundle.getString("KEY_CLIENT_USER_NAME"));
        args.putString("KEY_CLIENT_DEVICE_NAME", bundle.getString("KEY_CLIENT_DEVICE_NAME"));

        Intent launchIntent = new Intent(this, ChatActivity.class);
        launchIntent.putExtras(args);

        startActivity(launchIntent);
        // Cleared only after a real launch, so an ignored intent leaves the next chat intent free
        // to launch.
        allowAutoLaunchChat = false;

        // switch tabs after intent is processed
        binding.pager.setCurrentItem(1);
    }

    private void showBanner(String clientName) {
        logger.trace("");
        // Starting the transition before the text and visibility change animates the card sliding
        // in.
        TransitionManager.beginDelayedTransition(binding.contentLayout, transitionSet);

        // A null or empty account name falls back to the default account string before it is
        // formatted into the title.
        if (TextUtils.isEmpty(clientName)) {
            clientName = getString(AppResources.StringIds.DEFAULT_ACCOUNT_NAME);
        }

        String banner = getString(AppResources.StringIds.BANNER_ACCOUNT_FORMAT, clientName);
        binding.titleText.setText(banner);
        binding.card.setVisibility(View.VISIBLE);
    }

    private void goToPortal() {
        // While stopped, the switch is only recorded; onStart calls this again.
        if (stopped) {
            portalPending = true;
        } else {
            finish();
            Intent intent = new Intent(this, PortalActivity.class);
            // NEW_TASK with CLEAR_TASK makes the portal the only activity in a fresh task, so Back
            // cannot return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void configureActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title is hidden and the home logo is shown instead.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(AppResources.DrawableRes.HOME_INDICATOR);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");

        final List<String> permissions = new ArrayList<>();
        preferences = new StreamerPreferences(getApplicationContext());
        viewModel = new ViewModelProvider(this).get(ChatViewModel.class);

        binding = MainTabsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setSupportActionBar(binding.toolbar);
        // The app bar gets side margins and top padding from the window insets; the two content
        // layouts get inset padding.
        applyHorizontalMarginsAndTopPadding(binding.appBar);
        applyInsetPadding(binding.contentLayout);
        applyInsetPadding(binding.headerLayout);

        binding.pager.setAdapter(new TabsAdapter(this));

        new TabLayoutMediator(binding.tabs, binding.pager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                switch (position) {
                    case 0:
                        tab.setIcon(R.drawable.tab_streamer);
                        break;
                    case 1:
                        tab.setCustomView(R.layout.tab_badge);
                        tab.setIcon(R.drawable.tab_chat);
                        // The badge view exists only after the custom tab layout is set on tab 1;
                        // updateBadge writes to it.
                        badgeView = tab.getCustomView().findViewById(R.id.tab_badge);
                        break;
                }
            }
        }).attach();

        /*
         Keep the pager's inner view from taking focus
         */
        View recycler = binding.pager.getChildAt(0);
        if (recycler != null) {
            recycler.setFocusable(false);
        }

        if (savedInstanceState != null) {
            // Restored before handleChatIntent runs, so a recreated activity does not launch the
            // chat a second time.
            allowAutoLaunchChat = savedInstanceState.getBoolean("mAllowAutoLaunchChatActivity", allowAutoLaunchChat);
        }

        viewModel.getUnreadCount().observe(this, this::updateBadge);
        handleChatIntent(getIntent());

        // The transition set is filled here, before onStart first uses it through hideBanner.
        transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
        transitionSet.addTransition(new ChangeBounds());
        transitionSet.addTransition(new Slide(Gravity.TOP));

        // tips and serviceConnection are created before any callback that uses them is registered,
        // since onInfoChanged and the add-on observer call tips.refreshAddons.
        tips = new HomeTips(this, permissionRequestCode);
        serviceConnection = new StreamerServiceConnection(this);
        // The service takes each add-on update state into its add-on's description first.
        LiveData<UpdateManager.UpdateState> addonUpdate = ((StreamerApp) getApplication()).getUpdateManager().getState(ComponentType.ADDON);
        if (addonUpdate != null) {
            // The refresh is posted to a later main-thread message, so getAddons reads
            // descriptions that already include the new state.
            addonUpdate.observe(this, state -> binding.getRoot().post(() -> tips.refreshAddons(serviceConnection.getAddons())));
        }

        setupListeners();

        // The main menu is added only by this observer, so it appears once the activity-scoped
        // flag reports false.
        new ViewModelProvider(this)
                .get(FlagViewModel.class).getFlag()
                .observe(this, this::updateMenuProvider);

        /*
         * Request notification permission supported from android 13
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only on Android 13 and later; on older
            // versions the list stays empty and nothing is requested.
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        /*
         * Query permission is approved.
         */
        List<String> requestPermissions = new ArrayList<>();

        // Only permissions not yet granted go into the request, so an already granted one is never
        // asked for again.
        for (String permission: permissions) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                logger.trace("<{}> not granted", permission);
                requestPermissions.add(permission);
            } else {
                logger.trace("<{}> already granted", permission);
            }
        }

        /*
         * Request permission if needed
         */
        if (!requestPermissions.isEmpty()) {
            for (String permission: requestPermissions) {
                logger.trace("requesting <{}>", permission);
            }
            // All missing permissions are asked for in one dialog; the answers arrive in
            // onRequestPermissionsResult under permissionRequestCode.
            ActivityCompat.requestPermissions(this, requestPermissions.toArray(new String[0]), permissionRequestCode);
        } else {
            logger.trace("no permissions to request");
        }
    }

    private class StreamerServiceConnection extends StreamerConnector {

        public StreamerServiceConnection(Context context) {
            super(context);
        }

        @Override
        public void release() {
            // Detaches the call observer so the forever observer does not outlive this activity;
            // onDestroy calls this method.
            super.release();
            if (voipSession != null) {
                // The observer is detached before the controller is dropped.
                // onStreamerDisconnected does the same.
                voipSession.getStatus().removeObserver(voipStatusObserver);
                voipSession = null;
            }
        }

        @Override
        public void onStreamerConnected(ComponentName name, StreamerControl service) {
            logger.trace("");
            super.onStreamerConnected(name, service);
            ServiceInfo2 serviceInfo = service.getInfo();
            if (serviceInfo != null) {
                // Idle with a logout request sends the user to the portal. Any other info clears a
                // pending switch. Null info changes nothing.
                if (serviceInfo.isIdle() && serviceInfo.logoutRequested) {
                    goToPortal();
                } else {
                    portalPending = false;
                }
            }

            voipSession = getVoip();
            // The observer is attached on every connect. release() and onStreamerDisconnected() detach it.
            voipSession.getStatus().observeForever(voipStatusObserver);
            tips.refreshAddons(getAddons());
        }

        @Override
        public void onStreamerDisconnected(ComponentName componentName) {
            logger.trace("");
            if (voipSession != null) {
                // The observer is removed before the superclass handles the disconnect.
                voipSession.getStatus().removeObserver(voipStatusObserver);
                voipSession = null;
            }
            super.onStreamerDisconnected(componentName);
        }

        @Override
        public void onInfoChanged(ServiceInfo2 info) {
            // Null info is ignored, so portalPending keeps its value.
            if (info == null) {
                return;
            }
            tips.refreshAddons(getAddons());

            if (info.isIdle() && info.logoutRequested) {
                // isFinishing stops a second portal launch after goToPortal has already called
                // finish.
                if (!isFinishing()) {
                    goToPortal();
                }
            } else {
                portalPending = false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.trace("isFinish:{}", isFinishing());

        // Release service connection
        if (serviceConnection != null) {
            // Releasing the connection also detaches the call observer.
            serviceConnection.release();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A chat intent that arrives while the activity is open goes through the same one-shot
        // guard as the launch intent.
        handleChatIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        logger.trace("requestCode:{} permissions:{} results:{}", requestCode, permissions, grantResults);
        final PermissionRegistry permissionRegistry = ((StreamerApp) getApplicationContext()).getPermissions();
        // permissions and grantResults are parallel arrays; a cancelled request delivers empty
        // arrays and the loop does nothing.
        for (int i = 0; i < permissions.length; i++) {
            final String permission = permissions[i];
            final int result = grantResults[i];
            logger.debug("[{}] <{}> result:{}", i, permission, result);
            if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
                if (PackageManager.PERMISSION_DENIED == result) {
                    // The rationale is shown only when the system says it should be. The snackbar
                    // stays until OK, which asks again for just this permission with the same
                    // request code.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permission)) {
                        logger.trace("<{}> rationale yes", permission);
                        try {
                            Snackbar.make(findViewById(android.R.id.content),
                                            getString(AppResources.StringIds.NOTIFICATION_RATIONALE),
                                            Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            logger.trace("requesting <{}>", permission);
                                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, permissionRequestCode);
                                        }
                                    }).show();
                        } catch (Exception e) {
                            logger.warn("Failed to show snackbar - {}", e.getMessage());
                        }
                    } else {
                        logger.trace("<{}> rationale no", permission);
                    }
                }
            }

            // Every granted permission, not only notifications, is refreshed in the shared
            // permission registry.
            if (PackageManager.PERMISSION_GRANTED == result) {
                permissionRegistry.refresh(permission);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so a permission changed in system settings shows up when the user
        // returns.
        tips.refreshPermissions();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the one-shot chat launch flag that onCreate restores.
        outState.putBoolean("mAllowAutoLaunchChatActivity", allowAutoLaunchChat);
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.trace("");
        // Cleared before the pending check, so goToPortal runs the switch now instead of deferring
        // it again.
        stopped = false;
        if (portalPending) {
            goToPortal();
        }
        // Each start begins with the session-auth banner hidden; onRegistered shows it again when
        // the service registers.
        hideBanner();
        ((StreamerApp) getApplication()).setCallbackListener(new StreamerService.CallbackListener() {
            @Override
            public void onRegistered(final String account, final String organization, final String title) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Service callbacks may come from another thread, so the banner is shown
                        // on the UI thread.
                        showBanner(account);
                    }
                });
            }

            @Override
            public void onStatusCode(int code) {

            }
        });
        // Registered only while started; onStop removes this listener and clears the callback
        // listener.
        StreamerService.addResultListener(serviceCallback);
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.trace("");
        // From here on goToPortal only records portalPending.
        stopped = true;
        ((StreamerApp)getApplication()).setCallbackListener(null);
        StreamerService.removeListener(serviceCallback);
    }
}
