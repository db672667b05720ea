/*
 * Builds the app's settings screen from a preference XML resource and keeps each preference's
 * summary, checked state, visibility and enabled state in line with values read through
 * StreamerPreferences. onCreate first applies any stored deploy JSON, security-code policy and
 * identity token to the settings, then configures the preferences, and at the end registers a
 * shared-preference listener and a reload broadcast receiver, both of which onDestroy unregisters.
 * Per-preference policy entries decide whether an item is hidden, read-only or editable, and the
 * hadUnlock field gates the editable ones; the lock-settings policy sets that field and a
 * successful LoginManager login through the unlock dialog raises it. Dialogs are looked up by tag
 * before being shown, so a second tap does not stack a duplicate.
 */
package com.galsario.streamer.preference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.google.gson.Gson;
import com.galsario.fulong.json.FulongDeployJson;
import com.galsario.fulong.tracking.FulongTracking;
import com.galsario.media.audio.AudioCapturer;
import com.galsario.remote.tracking.RemoteTracking;
import com.galsario.streamer.AppResources;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.device.AndroidAudioCapture;
import com.galsario.streamer.fragment.DeviceNameDialogFragment;
import com.galsario.streamer.fragment.GenerateUniqueIdDialogFragment;
import com.galsario.streamer.fragment.IdleTimeoutDialogFragment;
import com.galsario.streamer.fragment.SecurityCodeDialogFragment;
import com.galsario.streamer.fragment.UnlockDialogFragment;
import com.galsario.streamer.portal.LoginManager;
import com.galsario.streamer.service.ProviderChain;
import com.galsario.streamer.update.UpdateManager;

import java.util.Locale;

import logging.LogConfigurator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preference screen fragment whose only state saved across recreation is hadUnlock, written in
 * onSaveInstanceState and read back by restoreState under the same bundle key.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Every log line from this screen goes to one fixed logger name rather than to the class name,
     * so filtering on that tag shows this screen's trace.
     */
    private final Logger                     log             = LoggerFactory.getLogger("ST-SRS");

    /**
     * Assigned in onCreate before any listener or receiver is registered, so the callbacks below
     * can rely on it being non-null.
     */
    private StreamerPreferences              settings;
    /**
     * Reacts after a key has been written to the shared preferences returned by settings.get(),
     * refreshing only the preference tied to that key; it is registered at the end of onCreate and
     * removed in onDestroy.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              @Nullable final String key) {
            log.trace("KEY:{} value changed", key);
            // A null key arrives when the preferences are cleared as a whole, and no single
            // preference can be matched to it, so nothing is refreshed.
            if (key == null) {
                return;
            }
            // Only the idle-timeout and device-name branches use this group; the others look the
            // preference up again on the screen.
            final PreferenceGroup group = getPreferenceScreen();

            // The idle summary is formatted with the default locale, unlike the device-name
            // summary, which passes Locale.US; the number shown is the value the settings return,
            // in seconds.
            if (getString(AppResources.Strings.key_session_idle).equals(key)) {
                final Preference pref = group.findPreference(getString(AppResources.Strings.key_session_idle));
                if (pref != null) {
                    long timeout = settings.getIdleTimeoutSeconds();
                    pref.setSummary(String.format(getString(AppResources.Strings.summary_session_idle), timeout));
                }
            } else if (getString(AppResources.Strings.key_device_name).equals(key)) {
                final Preference pref = group.findPreference(getString(AppResources.Strings.key_device_name));
                if (pref != null) {
                    pref.setSummary(String.format(
                            Locale.US, SettingsFragment.this.getResources().getString(AppResources.Strings.summary_device_name),
                            settings.getDeviceNameOrDefault()));
                }
            } else if (getString(AppResources.Strings.key_show_audio_options).equals(key)) {
                // The visibility of the whole audio-options category follows
                // isDirectConnectEnabled rather than the value of the changed key, and
                // setPreferenceVisible carries it down to every child of the category.
                setPreferenceVisible(getPreferenceScreen().findPreference(getString(AppResources.Strings.key_category_audio_options)),
                                            settings.isDirectConnectEnabled());
            } else if (getString(AppResources.Strings.key_show_legacy_options).equals(key)) {
                setPreferenceVisible(getPreferenceScreen().findPreference(getString(AppResources.Strings.key_category_legacy_options)),
                                            settings.isLegacyAuthEnabled());
            } else if ("KEY_CUSTOM_ID".equals(key)) {
                if (!TextUtils.isEmpty(settings.getCustomId())) {
                    // update Fulong Tracker custom id
                    try {
                        // Each tracker update sits in its own try block, so a failure on the first
                        // tracker still lets the second one run, and neither exception reaches the
                        // preference framework.
                        FulongTracking.getInstance().getTracker()
                                .setCustomId(settings.getCustomId());
                    } catch (Exception ex) {
                    }
                    // update Remote Tracker custom id
                    try {
                        RemoteTracking.getInstance().getTracker().getCustomIdTracking()
                                .setCustomId(settings.getCustomId());
                    } catch (Exception ex) {
                    }
                }
            } else if (getString(AppResources.Strings.key_deploy_policy).equals(key)) {
                updateDirectConnectionPref();
                updateLockSettingsPref();
                applyLockState(hadUnlock);
                updateSessionIdlePref();
                updateRequestPermissionPref();
            } else if (getString(AppResources.Strings.key_managed_policy).equals(key)) {
                updateDirectConnectionPref();
                updateLockSettingsPref();
                applyLockState(hadUnlock);
                updateSessionIdlePref();
                updateRequestPermissionPref();
            }
        }
    };

    /**
     * Created in onCreate with portalListener attached. Login is started only from the unlock
     * dialog's result, and the progress dialog's cancel result calls cancel on it.
     */
    private LoginManager portalClient;
    /**
     * Three states: null means no lock decision yet, and applyLockState then changes nothing;
     * false means the lock-settings policy holds the screen locked; true means unlocked, either
     * because no lock applies or after a successful login.
     */
    private Boolean      hadUnlock;
    /**
     * Holds the email of the last login attempt, so that a failed attempt can reopen the unlock
     * dialog with that user filled in.
     */
    private String       unlockUser;
    /**
     * LoginManager callbacks: onProgressing shows a single progress dialog, and onSuccess and
     * onFailed both remove it before acting on the outcome.
     */
    private final LoginManager.LoginListener portalListener = new LoginManager.LoginListener() {
        @Override
        public void onFailed(final LoginManager client, final String err, final int reason,
                             final Integer status) {
            log.trace("error:<{}> reason:{} errorCode:{}", err, reason, status);

            // The progress dialog lives in the child fragment manager under a fixed tag, so
            // removing it here matches the add in onProgressing.
            final FragmentManager fm = getChildFragmentManager();
            final Fragment fragment = fm.findFragmentByTag("DialogFragmentProgress");
            if (fragment != null) {
                fm.beginTransaction().remove(fragment).commit();
            }
            try {
                // The unlock dialog is reopened with the attempted user under "usr" and the error
                // text under "err", so the user can retry without starting over.
                final Bundle params = new Bundle();
                params.putString("usr", unlockUser);
                params.putString("err", err);
                final com.galsario.streamer.fragment.UnlockDialogFragment dialog = new com.galsario.streamer.fragment.UnlockDialogFragment();
                dialog.setArguments(params);
                // commit throws IllegalStateException once the fragment's state has been saved,
                // and in that case the retry dialog is simply not shown.
                fm.beginTransaction().add(dialog, "DialogFragmentUnlock").commit();
            } catch (final IllegalStateException e) {
            }
        }

        @Override
        public void onSuccess(final LoginManager client) {
            log.trace("");

            final FragmentManager fm = getChildFragmentManager();
            final Fragment fragment = fm.findFragmentByTag("DialogFragmentProgress");
            if (fragment != null) {
                fm.beginTransaction().remove(fragment).commit();
            }
            // Marking the screen unlocked and applying it at once enables the RW-policy items and
            // disables the unlock entry itself.
            hadUnlock = true;
            applyLockState(hadUnlock);
        }

        @Override
        public void onProgressing(final LoginManager client) {
            log.trace("");

            final FragmentManager fm = getChildFragmentManager();
            // setFragmentResultListener replaces any earlier listener for the same key, so
            // repeated progress callbacks leave exactly one handler. A result code of -2 cancels
            // the pending login, and every other code is ignored.
            fm.setFragmentResultListener("progress", SettingsFragment.this, new FragmentResultListener() {
                @Override
                public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                    log.trace("requestKey:<{}> result:<{}>", requestKey, result);
                    int resultCode = result.getInt("result");
                    if (resultCode == -2) {
                        portalClient.cancel();
                    }
                }
            });
            // Reusing a dialog that is already present keeps repeated progress callbacks from
            // stacking several progress dialogs.
            Fragment fragment = fm.findFragmentByTag("DialogFragmentProgress");
            if (fragment == null) {
                fragment = new com.galsario.streamer.fragment.ProgressDialogFragment();
                fm.beginTransaction().add(fragment, "DialogFragmentProgress").commit();
            }
        }
    };

    /**
     * Registered in onCreate as not exported and unregistered in onDestroy; on the reload action
     * it runs the same ordered refresh as a policy change, so the lock decision is made before the
     * items that depend on it.
     */
    private final BroadcastReceiver          settingsReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (intent.getAction().equals("ACTION_SETTINGS_RELOADED")) {
                updateDirectConnectionPref();
                updateLockSettingsPref();
                applyLockState(hadUnlock);
                updateSessionIdlePref();
                updateRequestPermissionPref();
            }
        }
    };

    /**
     * Linear search that returns the first matching position, or -1 when nothing matches; a null
     * value never matches because String.equals(null) is false.
     */
    private int indexOfString(final String[] options, String value) {
        for (int index = 0; index < options.length; index++) {
            if (options[index].equals(value)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Maps a stored value to its display text through two parallel arrays. When the value is
     * missing, index is -1, texts[-1] throws ArrayIndexOutOfBoundsException (a subclass of the
     * caught type), and the first text is kept. For example, with values {"0","1","2"} and texts
     * {"Low","Mid","High"}, "1" gives "Mid" and "9" gives "Low".
     */
    private String lookupArrayValue(@ArrayRes int arrays, @ArrayRes int values, String selected) {

        String[] texts = getResources().getStringArray(arrays);
        String[] vals = getResources().getStringArray(values);

        int index = indexOfString(vals, selected);
        String text = texts[0];
        try {
            text = texts[index];
        } catch (IndexOutOfBoundsException e) {
            // ignore
        }
        return text;
    }

    /**
     * The list's entry values must be the decimal positions of the entries: "2" is parsed to 2 and
     * selects the third entry's text. Returning true lets the ListPreference persist the new
     * value.
     */
    private boolean onRequestPermissionChanged(Preference preference, Object newValue) {
        log.trace("KEY_REQUEST_PERMISSION newValue:{}", newValue);
        String text = getResources().getStringArray(AppResources.ArrayIds.request_permission_entries)[Integer.valueOf((String)newValue)];
        preference.setSummary(text);

        return true;
    }

    /**
     * getBoolean returns false when the key is absent, so a bundle without the key restores the
     * screen as locked.
     */
    private void restoreState(final Bundle state) {
        if (state != null) {
            hadUnlock = state.getBoolean("mCsrsHadUnlock");
        }
    }

    /**
     * With a null argument nothing changes. Session idle, request permission, auto start and
     * direct connection change their enabled state only when their policy is RW; otherwise they
     * keep their current state and the title just reflects it. The security code follows the
     * unlock state directly.
     */
    private void applyLockState(final Boolean unlock) {
        if (unlock != null) {
            final PreferenceGroup prefs = getPreferenceScreen();

            Preference prefLogin = prefs.findPreference(getString(AppResources.Strings.key_unlock_settings));
            if (prefLogin != null) {
                // Once the screen is unlocked, the unlock entry itself is greyed out because there
                // is nothing left to unlock.
                prefLogin.setEnabled(!unlock);
            }

            Preference prefSessionIdle = prefs.findPreference(getString(AppResources.Strings.key_session_idle));
            if (prefSessionIdle != null) {
                final PolicyEntry policy = settings.getPolicy(PolicyEntry.PolicyType.POLICY_SESSION_IDLE);
                if (null != policy && PolicyEntry.PolicyAccess.RW.equals(policy.getAccess())) {
                    prefSessionIdle.setEnabled(unlock);
                }
                // The locked-by-policy label is appended whenever the item ends up disabled,
                // including when a non-RW policy left it disabled earlier.
                prefSessionIdle.setTitle(prefSessionIdle.isEnabled()
                        ? getString(AppResources.Strings.title_session_idle)
                        : getString(AppResources.Strings.title_session_idle) + " " + getString(AppResources.Strings.label_locked_by_policy));
            }

            ListPreference prefRequestPermission = prefs.findPreference(getString(AppResources.Strings.key_request_permission));
            if (prefRequestPermission != null) {
                final PolicyEntry policy = settings.getPolicy(PolicyEntry.PolicyType.POLICY_REQUEST_PERMISSION);
                if (null != policy && PolicyEntry.PolicyAccess.RW.equals(policy.getAccess())) {
                    prefRequestPermission.setEnabled(unlock);
                }
                prefRequestPermission.setTitle(prefRequestPermission.isEnabled()
                        ? getString(AppResources.Strings.title_request_permission)
                        : getString(AppResources.Strings.title_request_permission) + " " + getString(AppResources.Strings.label_locked_by_policy));
            }

            CheckBoxPreference prefAutoStartPolicy = prefs.findPreference(getString(AppResources.Strings.key_auto_start));
            if (prefAutoStartPolicy != null) {
                final PolicyEntry policy = settings.getPolicy(PolicyEntry.PolicyType.POLICY_AUTO_START);
                if (null != policy && PolicyEntry.PolicyAccess.RW.equals(policy.getAccess())) {
                    prefAutoStartPolicy.setEnabled(unlock);
                }
                prefAutoStartPolicy.setTitle(prefAutoStartPolicy.isEnabled()
                        ? getString(AppResources.Strings.title_auto_start)
                        : getString(AppResources.Strings.title_auto_start) + " " + getString(AppResources.Strings.label_locked_by_policy));
            }

            Preference prefCrsPassword = prefs.findPreference(getString(AppResources.Strings.key_security_code));
            if (prefCrsPassword != null) {
                // The security code ignores policy and is enabled exactly when the screen is
                // unlocked.
                prefCrsPassword.setEnabled(unlock);
                prefCrsPassword.setTitle(prefCrsPassword.isEnabled()
                        ? getString(AppResources.Strings.title_security_code)
                        : getString(AppResources.Strings.title_security_code) + " " + getString(AppResources.Strings.label_locked_by_policy));
            }

            Preference prefDirectConnect = prefs.findPreference((getString(AppResources.Strings.key_direct_connection)));
            if (prefDirectConnect != null) {
                final PolicyEntry policy = settings.getPolicy(PolicyEntry.PolicyType.POLICY_DIRECT_CONNECTION);
                if (null != policy && PolicyEntry.PolicyAccess.RW.equals(policy.getAccess())) {
                    prefDirectConnect.setEnabled(unlock);
                }
                prefDirectConnect.setTitle(prefDirectConnect.isEnabled()
                        ? getString(AppResources.Strings.title_direct_connection)
                        : getString(AppResources.Strings.title_direct_connection) + " " + getString(AppResources.Strings.label_locked_by_policy));
            }

            Preference prefDeviceName = prefs.findPreference(getString(AppResources.Strings.key_device_name));
            if (prefDeviceName != null) {
                final PolicyEntry policy = settings.getPolicy(PolicyEntry.PolicyType.POLICY_DEVICE_NAMING);
                // Device name is enabled from the unlock state alone, but its title drops the
                // locked label only when it is both unlocked and under an RW policy, so an enabled
                // item can still carry the label.
                prefDeviceName.setEnabled(unlock);
                prefDeviceName.setTitle(unlock && (null != policy && PolicyEntry.PolicyAccess.RW.equals(policy.getAccess()))
                        ? getString(AppResources.Strings.title_device_name)
                        : getString(AppResources.Strings.title_device_name) + " " + getString(AppResources.Strings.label_locked_by_policy));
            }
        }
    }

    /**
     * Accepts null and walks groups depth-first, so hiding a category hides every nested
     * preference as well. An IndexOutOfBoundsException from setVisible is logged, and the children
     * are still processed.
     */
    private void setPreferenceVisible(@Nullable Preference pref, boolean visible) {
        if (pref == null) return;
        try {
            pref.setVisible(visible);
        } catch (IndexOutOfBoundsException e) {
            log.warn("Failed to set visible for preference\n", e);
        }

        if (pref instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup)pref;
            int n = group.getPreferenceCount();
            for (int i = 0; i < n; i++) {
                setPreferenceVisible(group.getPreference(i), visible);
            }
        }
    }

    /**
     * Uses the parent fragment manager with a fixed tag, so an existing device-name dialog blocks
     * a second one; show after state saving throws IllegalStateException, and the dialog is then
     * skipped.
     */
    private void showDeviceNameDialog() {
        final FragmentManager fm = getParentFragmentManager();
        final DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("DialogFragmentDeviceName");

        if (fragment != null) {
            log.trace("already shown device name input dialog");
            return;
        }

        try {
            final DeviceNameDialogFragment dialog = new DeviceNameDialogFragment();
            dialog.show(fm, "DialogFragmentDeviceName");
        } catch (final IllegalStateException e) {
        }
    }

    /**
     * Same tag guard as the other dialogs; pending transactions on the parent manager are run
     * first, so anything already queued there is applied before this dialog is added.
     */
    private void showGenerateUuidDialog() {
        final FragmentManager fm = getParentFragmentManager();
        final DialogFragment fragment =
            (DialogFragment) fm.findFragmentByTag("DialogFragmentGenerateUniqueId");

        if (fragment != null) {
            log.trace("already shown security input dialog");
            return;
        }

        fm.executePendingTransactions();
        try {
            GenerateUniqueIdDialogFragment dialog;
            dialog =
                new GenerateUniqueIdDialogFragment().setListener(new GenerateUniqueIdDialogFragment.GenerateListener() {
                    @Override
                    public void onGenerate() {
                        log.info("Force change UUID manually");
                        try {
                            Intent intent = new Intent(
                                "com.galsario.streamer.action.GENERATE_UUID").setPackage(getContext().getPackageName());
                            getContext().sendBroadcast(intent);
                            new StreamerPreferences(getContext()).setRandomUuidMode(true);
                            Toast.makeText(getContext(), AppResources.Strings.toast_generate_uuid_done, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Toast.makeText(getContext(), AppResources.Strings.toast_generate_uuid_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            // A dialog added while the state is already saved throws IllegalStateException and is
            // dropped without being shown.
            dialog.show(fm, "DialogFragmentGenerateUniqueId");
        } catch (final IllegalStateException e) {
        }
    }

    private void showIdleTimeoutDialog() {
        final FragmentManager fm = getParentFragmentManager();
        final DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("DialogFragmentIdleTimeout");

        if (fragment != null) {
            log.trace("already shown idle timeout input dialog");
            return;
        }

        try {
            final IdleTimeoutDialogFragment dialog = new IdleTimeoutDialogFragment();
            dialog.show(fm, "DialogFragmentIdleTimeout");
        } catch (final IllegalStateException e) {
        }
    }

    private void showSecurityCodeDialog() {
        final FragmentManager fm = getParentFragmentManager();
        final DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("DialogFragmentSecurityCode");

        if (fragment != null) {
            log.trace("already shown security input dialog");
            return;
        }

        try {
            final SecurityCodeDialogFragment dialog = new SecurityCodeDialogFragment();
            dialog.show(fm, "DialogFragmentSecurityCode");
        } catch (final IllegalStateException e) {
        }
    }

    /**
     * Unlike the other dialogs this one uses the child fragment manager, which is also where
     * onFailed re-adds it. The "unlock" result listener, tied to this fragment's lifecycle,
     * therefore also handles the retry dialog's results.
     */
    private void showUnlockDialog() {
        final FragmentManager fm = getChildFragmentManager();
        fm.setFragmentResultListener("unlock", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                // the result carries the password, so it is not logged
                log.trace("requestKey:<{}>", requestKey);
                // The dialog returns the user under "usr" and the password under "pwd"; both go
                // straight to the login call, and only the user is kept for a possible retry.
                final String email = result.getString("usr");
                final String password = result.getString("pwd");

                portalClient.login(email, password);
                unlockUser = email;
            }
        });
        Fragment fragment = fm.findFragmentByTag("DialogFragmentUnlock");
        if (fragment == null) {
            try {
                final UnlockDialogFragment dialog = new UnlockDialogFragment();
                fm.beginTransaction().add(dialog, "DialogFragmentUnlock").commit();
            } catch (final IllegalStateException e) {
            }
        }
    }

    /**
     * The checked state comes from isLocalDeployEnabled. Here a HIDDEN policy is handled like RW,
     * so the item stays visible and follows hadUnlock, and a missing policy disables it; the title
     * suffix then reflects the resulting enabled state.
     */
    private void updateDirectConnectionPref() {
        final CheckBoxPreference pref = getPreferenceScreen().findPreference(getString(AppResources.Strings.key_direct_connection));
        if (pref != null) {
            pref.setChecked(settings.isLocalDeployEnabled());

            PolicyEntry policy = settings.getPolicy(PolicyEntry.PolicyType.POLICY_DIRECT_CONNECTION);
            if (null != policy) {
                switch (policy.getAccess()) {
                case HIDDEN:
                case RW:
                    pref.setVisible(true);
                    pref.setEnabled(hadUnlock);
                    break;
                case RO:
                    pref.setVisible(true);
                    pref.setEnabled(false);
                    break;
                default:
                    break;
                }
            } else {
                pref.setEnabled(false);
            }

            pref.setTitle(pref.isEnabled()
                        ? getString(AppResources.Strings.title_direct_connection)
                        : getString(AppResources.Strings.title_direct_connection) + " " + getString(AppResources.Strings.label_locked_by_policy));
        }
    }

    /**
     * Refreshes the summary, reattaches the click handler that opens the timeout dialog, and
     * applies the policy: HIDDEN or no policy hides the item, RW follows hadUnlock, and RO shows
     * it disabled.
     */
    private void updateSessionIdlePref() {
        Preference prefSessionIdle = getPreferenceScreen().findPreference(getString(AppResources.Strings.key_session_idle));
        if (prefSessionIdle != null) {
            // update idle timeout summary
            prefSessionIdle.setSummary(String.format(getString(AppResources.Strings.summary_session_idle), settings.getIdleTimeoutSeconds()));

            // show dialog on preference click event
            prefSessionIdle.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(@NonNull Preference preference) {
                    showIdleTimeoutDialog();
                    return true;
                }
            });

            // Unlike direct connection, a missing session-idle policy hides this item instead of
            // only disabling it.
            PolicyEntry policy = settings.getPolicy(PolicyEntry.PolicyType.POLICY_SESSION_IDLE);
            if (null != policy) {
                switch (policy.getAccess()) {
                case HIDDEN:
                    prefSessionIdle.setVisible(false);
                    break;
                case RW:
                    prefSessionIdle.setVisible(true);
                    prefSessionIdle.setEnabled(hadUnlock);
                    break;
                case RO:
                    prefSessionIdle.setVisible(true);
                    prefSessionIdle.setEnabled(false);
                    break;
                default:
                    break;
                }
            } else {
                prefSessionIdle.setVisible(false);
            }

            prefSessionIdle.setTitle(prefSessionIdle.isEnabled()
                                   ? getString(AppResources.Strings.title_session_idle)
                                   : getString(AppResources.Strings.title_session_idle) + " " + getString(AppResources.Strings.label_locked_by_policy));
        }
    }

    /**
     * The summary indexes the entries array with the stored integer, so a stored 1 shows the
     * second entry. Policy handling matches session idle: hidden when HIDDEN or when no policy
     * exists.
     */
    private void updateRequestPermissionPref() {
        ListPreference prefRequestPermission = getPreferenceScreen().findPreference(getString(AppResources.Strings.key_request_permission));
        if (prefRequestPermission != null) {
            prefRequestPermission.setSummary(getResources().getStringArray(AppResources.ArrayIds.request_permission_entries)[settings.getRequestPermission()]);

            // The change handler updates the summary as soon as the user picks a value, without
            // waiting for the shared-preference listener.
            prefRequestPermission.setOnPreferenceChangeListener(this::onRequestPermissionChanged);

            PolicyEntry policy = settings.getPolicy(PolicyEntry.PolicyType.POLICY_REQUEST_PERMISSION);
            if (null != policy) {
                switch (policy.getAccess()) {
                case HIDDEN:
                    prefRequestPermission.setVisible(false);
                    break;
                case RW:
                    prefRequestPermission.setVisible(true);
                    prefRequestPermission.setEnabled(hadUnlock);
                    break;
                case RO:
                    prefRequestPermission.setVisible(true);
                    prefRequestPermission.setEnabled(false);
                    break;
                default:
                    break;
                }
            } else {
                prefRequestPermission.setVisible(false);
            }

            prefRequestPermission.setTitle(prefRequestPermission.isEnabled()
                    ? getString(AppResources.Strings.title_request_permission)
                    : getString(AppResources.Strings.title_request_permission) + " " + getString(AppResources.Strings.label_locked_by_policy));
        }
    }

    /**
     * Makes the lock decision. With no policy, or a HIDDEN one, or a value of false, the screen is
     * unlocked and the entry hidden. Otherwise the value decides: true sets hadUnlock to false and
     * shows an enabled unlock entry. If the entry is not on the screen, hadUnlock is left
     * unchanged.
     */
    private void updateLockSettingsPref() {
        Preference prefLogin = getPreferenceScreen().findPreference(getString(AppResources.Strings.key_unlock_settings));
        if (prefLogin != null) {
            prefLogin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(@NonNull Preference preference) {
                    showUnlockDialog();
                    return true;
                }
            });

            // This runs on every reload and policy change, so a true lock value re-locks the
            // screen even after an earlier successful login.
            final PolicyEntry policy = settings.getPolicy(PolicyEntry.PolicyType.POLICY_LOCK_SETTINGS);
            if (policy != null) {
                if (PolicyEntry.PolicyAccess.HIDDEN != policy.getAccess() && !Boolean.FALSE.equals(policy.getValue())) {
                    // a policy value of true keeps the settings locked until unlocked
                    hadUnlock = !(Boolean) policy.getValue();
                    prefLogin.setVisible(true);
                    prefLogin.setEnabled(!hadUnlock);
                } else {
                    prefLogin.setVisible(false);
                    hadUnlock = true;
                }
            } else {
                hadUnlock = true;
                prefLogin.setVisible(false);
            }
        }
    }

    /**
     * Order matters: saved state is restored first, then policies from the deploy JSON, security
     * code and identity token are applied before any preference reads a policy, and the lock
     * decision is made before the items that depend on hadUnlock.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.trace("");
        // A value restored here is overwritten by updateLockSettingsPref further down whenever the
        // unlock entry exists on the screen.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        // Both helpers take the fragment's context, so the fragment must be attached at this
        // point.
        settings = new StreamerPreferences(getContext());
        portalClient = new LoginManager(getContext());
        portalClient.setListener(portalListener);

        // load deploy json if existing
        final String json = ((StreamerApp)getContext().getApplicationContext()).getDeployPreferences().getDeployJson();
        if (!TextUtils.isEmpty(json)) {
            // Gson maps the stored deploy JSON onto FulongDeployJson, and the settings then take
            // their deploy values from it; an empty string skips this step entirely.
            final FulongDeployJson obj = new Gson().fromJson(json, FulongDeployJson.class);
            settings.applyDeployJson(obj);
        }

        // apply preference policy if necessary
        final String code = settings.getSecurityCodeValue();
        if (!TextUtils.isEmpty(code)) {
            settings.applyPrefPolicy(code);
        }

        // apply identity token if necessary
        final String token = settings.getIdentityToken();
        // The identity token is applied only when access is enabled, so a stored token alone does
        // not change the policies.
        if (!TextUtils.isEmpty(token) && settings.isAccessEnabled()) {
            settings.applyEmmStreamerPolicy(token);
        }

        // PreferenceFragmentCompat calls onCreatePreferences from inside super.onCreate, so the
        // screen is already inflated here.
        final PreferenceGroup prefs = getPreferenceScreen();

        final Preference prefUploadLog = prefs.findPreference(getString(AppResources.Strings.key_upload_log));
        if (prefUploadLog != null) {
            prefUploadLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(@NonNull Preference preference) {
                    // Replacing the shared container and adding to the back stack lets the back
                    // button return to this screen.
                    getParentFragmentManager().beginTransaction().replace(AppResources.Ids.fragment_container,
                                    new UploadLogPreferences()).addToBackStack(null).commit();
                    return true;
                }
            });
        }

        final Preference prefContactSupport = prefs.findPreference(getString(AppResources.Strings.key_about));
        // The about entry has no null check, so the XML must always define it.
        prefContactSupport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference) {
                getParentFragmentManager().beginTransaction().replace(AppResources.Ids.fragment_container,
                                new FragmentAbout()).addToBackStack(null).commit();
                return true;
            }
        });

        // Used further down as a PreferenceCategory to remove the device-name, audio-enable and
        // auto-start items.
        final Preference prefCategoryGeneral = prefs.findPreference(getString(AppResources.Strings.key_category_general));

        // The lock refresh must come first because it sets hadUnlock, which the session-idle and
        // permission refreshes read.
        updateLockSettingsPref();
        updateSessionIdlePref();
        updateRequestPermissionPref();

        Preference prefCrsPassword = prefs.findPreference(getString(AppResources.Strings.key_security_code));
        if (prefCrsPassword != null) {
            prefCrsPassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(@NonNull Preference preference) {
                    showSecurityCodeDialog();
                    return true;
                }
            });
            // Until a lock decision exists, the security-code entry keeps the enabled state the
            // XML gave it.
            if (hadUnlock != null) {
                prefCrsPassword.setEnabled(hadUnlock);
            }
            prefCrsPassword.setTitle(prefCrsPassword.isEnabled()
                    ? getString(AppResources.Strings.title_security_code)
                    : getString(AppResources.Strings.title_security_code) + " " + getString(AppResources.Strings.label_locked_by_policy));
        }

        Preference prefGenUuid = prefs.findPreference(getString(AppResources.Strings.key_generate_uuid));
        if (prefGenUuid != null) {
            prefGenUuid.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(@NonNull Preference preference) {
                    showGenerateUuidDialog();
                    return true;
                }
            });
        }

        final Preference prefDeviceNaming = prefs.findPreference(getString(AppResources.Strings.key_device_name));

        if (prefDeviceNaming != null) {
            prefDeviceNaming.setSummary(String.format(
                    Locale.US, getResources().getString(AppResources.Strings.summary_device_name),
                    settings.getDeviceNameOrDefault()));

            prefDeviceNaming.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(@NonNull Preference preference) {
                    showDeviceNameDialog();
                    return true;
                }
            });

            PolicyEntry policy = settings.getPolicy(PolicyEntry.PolicyType.POLICY_DEVICE_NAMING);
            if (null != policy) {
                // A HIDDEN naming policy removes the item from the general category, but the code
                // below still configures the detached object.
                switch (policy.getAccess()) {
                case HIDDEN:
                    ((PreferenceCategory) prefCategoryGeneral).removePreference(prefDeviceNaming);
                    break;
                default:
                    break;
                }
            }

            // Here an undecided lock state counts as unlocked: null gives true, and only an
            // explicit false gives false.
            final boolean unlock = !Boolean.FALSE.equals(hadUnlock);
            prefDeviceNaming.setEnabled(unlock);
            prefDeviceNaming.setTitle(unlock
                                   && (null != policy && PolicyEntry.PolicyAccess.RW.equals(policy.getAccess()))
                                   ? getString(AppResources.Strings.title_device_name)
                                   : getString(AppResources.Strings.title_device_name) + " " + getString(AppResources.Strings.label_locked_by_policy));
        }

        // The summary text is picked by the stored integer used as a position in the resolution
        // entries array.
        ListPreference prefVideoResolution =
            (ListPreference)getPreferenceScreen().findPreference(getString(AppResources.Strings.key_video_resolution));
        prefVideoResolution.setSummary(
            String.format(Locale.US, getResources().getString(AppResources.Strings.summary_video_resolution),
                getResources().getStringArray(AppResources.ArrayIds.video_resolution_entries)[settings.getVideoFramerateSetting()]));

        prefVideoResolution.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                log.trace("KEY_VIDEO_RESOLUTION newValue:{}", newValue);
                // The new value is the entry-value string, parsed as a position in the same
                // entries array; "0" selects the first entry.
                int index = Integer.parseInt((String)newValue);
                String text = getResources().getStringArray(AppResources.ArrayIds.video_resolution_entries)[index];
                preference.setSummary(String.format(Locale.US,
                    getResources().getString(AppResources.Strings.summary_video_resolution), text));
                return true;
            }
        });

        ListPreference prefVideoFramerateControl =
            (ListPreference)getPreferenceScreen().findPreference(getString(AppResources.Strings.key_video_framerate));
        if (prefVideoFramerateControl != null) {
            // The stored integer is written back as a string so that it matches the list's string
            // entry values and the right item shows as selected.
            prefVideoFramerateControl.setValue(String.valueOf(settings.getVideoFramerateControl()));
        }

        // Same pattern as resolution: the stored index picks the entry text used in the summary,
        // and the change handler re-formats it from the new index.
        ListPreference prefVideoQuality = (ListPreference)getPreferenceScreen().findPreference(getString(AppResources.Strings.key_video_quality));
        prefVideoQuality.setSummary(String.format(Locale.US, getResources().getString(AppResources.Strings.summary_video_quality),
            getResources().getStringArray(AppResources.ArrayIds.video_quality_entries)[settings.getVideoQuality()]));

        prefVideoQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                log.trace("KEY_VIDEO_QUALITY newValue:{}", newValue);
                String text = getResources().getStringArray(
                    AppResources.ArrayIds.video_quality_entries)[Integer.parseInt((String)newValue)];
                preference.setSummary(String.format(Locale.US,
                    getResources().getString(AppResources.Strings.summary_video_quality), text));
                return true;
            }
        });

        CheckBoxPreference prefSystemAudio =
            (CheckBoxPreference)prefs.findPreference(getString(AppResources.Strings.key_enable_system_audio));
        // The change handler below only logs, and returning true lets the framework persist the
        // checkbox value itself.
        prefSystemAudio.setChecked(settings.isHideTrayIconEnabled());
        prefSystemAudio.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                log.trace("KEY_ENABLE_SYSTEM_AUDIO newValue:{}", newValue);
                return true;
            }
        });

        CheckBoxPreference prefAudioAgc =
            (CheckBoxPreference)prefs.findPreference(getString(AppResources.Strings.key_audio_agc));
        if (prefAudioAgc != null) {
            // Each audio-effect option is enabled only when the platform reports that effect as
            // available. Its handler also copies the new value into a static field on
            // AudioCapturer, beside the value the preference persists.
            prefAudioAgc.setEnabled(AutomaticGainControl.isAvailable());
            prefAudioAgc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                    log.trace("{} newValue:{}", preference.getKey(), newValue);
                    AudioCapturer.agcEnabled = (Boolean)newValue;
                    return true;
                }
            });
        }

        CheckBoxPreference prefAudioAec =
            (CheckBoxPreference)prefs.findPreference(getString(AppResources.Strings.key_audio_aec));
        if (prefAudioAec != null) {
            // Same pattern for echo cancellation, written into a separate static flag on
            // AudioCapturer.
            prefAudioAec.setEnabled(AcousticEchoCanceler.isAvailable());
            prefAudioAec.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                    log.trace("{} newValue:{}", preference.getKey(), newValue);
                    AudioCapturer.aecEnabled = (Boolean)newValue;
                    return true;
                }
            });
        }

        CheckBoxPreference prefAudioNs =
            (CheckBoxPreference)prefs.findPreference(getString(AppResources.Strings.key_audio_ns));
        if (prefAudioNs != null) {
            // Same pattern for noise suppression, written into its own static flag on
            // AudioCapturer.
            prefAudioNs.setEnabled(NoiseSuppressor.isAvailable());
            prefAudioNs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                    log.trace("{} newValue:{}", preference.getKey(), newValue);
                    AudioCapturer.nsEnabled = (Boolean)newValue;
                    return true;
                }
            });
        }

        CheckBoxPreference prefForceMicFallback =
            (CheckBoxPreference)prefs.findPreference(getString(AppResources.Strings.key_audio_mic_fallback));
        if (prefForceMicFallback != null) {
            // When gain control is available, the microphone-fallback option is removed from the
            // audio-options category; otherwise its handler copies the choice into a static flag
            // on AndroidAudioCapture.
            if (AutomaticGainControl.isAvailable()) {
                ((PreferenceCategory) ((PreferenceGroup) getPreferenceScreen())
                    .findPreference(getString(AppResources.Strings.key_category_audio_options)))
                    .removePreference(prefForceMicFallback);
            } else {
                prefForceMicFallback.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                        log.trace("{} newValue:{}", preference.getKey(), newValue);
                        AndroidAudioCapture.forceMicFallback = (Boolean)newValue;
                        return true;
                    }
                });
            }
        }

        CheckBoxPreference prefWatchPhone = getPreferenceScreen().findPreference(getString(AppResources.Strings.key_watch_phone_state));
        if (prefWatchPhone != null) {
            prefWatchPhone.setChecked(settings.isWatchPhoneStateEnabled());
        }

        ListPreference prefLocalization = getPreferenceScreen().findPreference(getString(AppResources.Strings.key_localization));
        prefLocalization.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                log.trace("KEY_LOCALIZATION newValue:<{}>", newValue);
                // The selected value is turned into a locale list by the settings and applied to
                // the whole app through AppCompat.
                LocaleListCompat localeList = settings.parseLocales((String)newValue);
                AppCompatDelegate.setApplicationLocales(localeList);
                return true;
            }
        });


        // Audio quality
        ListPreference prefAudioQuality = prefs.findPreference(getString(AppResources.Strings.key_audio_quality));
        if (prefAudioQuality != null) {
            // The stored quality index is written as the list's value so that its selection
            // matches.
            prefAudioQuality.setValue(settings.getQualityIndex());
        }

        // Audio enable
        CheckBoxPreference prefAudioEnable = prefs.findPreference(getString(AppResources.Strings.key_audio_enable));
        // The checkbox is synced and then removed from the general category, so it never appears
        // on the screen.
        prefAudioEnable.setChecked(settings.isAudioSourceEnabled());
        ((PreferenceCategory)prefCategoryGeneral).removePreference(prefAudioEnable);

        // Auto start
        CheckBoxPreference prefAutoStartPolicy = prefs.findPreference(getString(AppResources.Strings.key_auto_start));
        if (prefAutoStartPolicy != null) {
            prefAutoStartPolicy.setChecked(settings.isWatermarkEnabled());

            PackageManager pm = getContext().getPackageManager();
            // The auto-start option is removed on devices that report either of these system
            // features; the policy switch below still runs on the detached object.
            if (pm.hasSystemFeature("org.chromium.arc.device_management") || pm.hasSystemFeature("org.chromium.arc")) {
                ((PreferenceCategory)prefCategoryGeneral).removePreference(prefAutoStartPolicy);
            }

            final PolicyEntry policy = settings.getPolicy(PolicyEntry.PolicyType.POLICY_AUTO_START);
            if (null != policy) {
                switch (policy.getAccess()) {
                    case HIDDEN:
                        ((PreferenceCategory)prefCategoryGeneral).removePreference(prefAutoStartPolicy);
                        break;
                    case RW:
                        // With an RW policy, auto start follows the unlock decision; with RO or no
                        // policy it is disabled.
                        prefAutoStartPolicy.setEnabled(hadUnlock);
                        break;
                    case RO:
                        prefAutoStartPolicy.setEnabled(false);
                    break;
                    default:
                        break;
                }
            } else {
                prefAutoStartPolicy.setEnabled(false);
            }

            prefAutoStartPolicy.setTitle(prefAutoStartPolicy.isEnabled()
                                            ? getString(AppResources.Strings.title_auto_start)
                                            : getString(AppResources.Strings.title_auto_start) + " " + getString(AppResources.Strings.label_locked_by_policy));
        }

        CheckBoxPreference prefLegacyMode =
            (CheckBoxPreference)prefs.findPreference(getString(AppResources.Strings.key_legacy_mode));
        // The legacy and compatible mode checkboxes are only synced from the settings here and
        // have no change handlers.
        prefLegacyMode.setChecked(settings.isLegacyModeEnabled());

        CheckBoxPreference prefCompatibleMode =
            (CheckBoxPreference)prefs.findPreference(getString(AppResources.Strings.key_compatible_mode));
        prefCompatibleMode.setChecked(settings.isCompatibleModeEnabled());

        final CheckBoxPreference prefEnableDebug =
            prefs.findPreference(getString(AppResources.Strings.key_enable_debug));
        if (prefEnableDebug != null) {
            // Turning the option on or off also switches detail logging at runtime through
            // LogConfigurator.
            prefEnableDebug.setChecked(settings.isDisplayDimEnabled());
            prefEnableDebug.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    log.info("KEY_ENABLE_DEBUG newValue:" + newValue);
                    LogConfigurator.setDetailLogging((Boolean)newValue);
                    return true;
                }
            });
        }

        final CheckBoxPreference prefDevBackend =
            prefs.findPreference(getString(AppResources.Strings.key_enable_dev_backend));
        prefDevBackend.setEnabled(true);
        prefDevBackend.setChecked(settings.isQaEnvironment());
        // Switching backends saves the flag, re-applies the settings, resets the deploy client,
        // opens the portal, broadcasts a logout to this package and closes the settings activity.
        prefDevBackend.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                log.trace("KEY_ENABLE_DEV_BACKEND newValue:{}", newValue);

                // save the setting
                settings.setQaEnvironment((Boolean)newValue);

                // apply the setting
                StreamerApp app = ((StreamerApp)getContext().getApplicationContext());
                app.getSettings().apply();

                // force logout
                app.getDeployClient().reset();
                app.openPortalActivity();

                // send logout intent
                Intent intent = new Intent("com.galsario.streamer.action.LOGOUT")
                        .setPackage(getContext().getPackageName());
                getActivity().sendBroadcast(intent);

                // finish the preference activity
                getActivity().finish();

                // Returning false stops the framework from persisting the checkbox value, since
                // setQaEnvironment has already stored it.
                return false;
            }
        });

        // UnlockedSettings
        final CheckBoxPreference prefUnlockedSettings =
            prefs.findPreference(getString(AppResources.Strings.key_unlocked_settings));
        // The new value is forwarded to the update manager when the app has one; returning true
        // lets the checkbox persist it as well.
        prefUnlockedSettings.setChecked(settings.isUnlockedSettings());
        prefUnlockedSettings.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                UpdateManager manager =
                    ((StreamerApp)getContext().getApplicationContext()).getUpdateManager();
                if (manager != null) {
                    manager.setInternal((Boolean)newValue);
                }
                return true;
            }
        });

        // Notification Service
        final CheckBoxPreference prefNotification =
            prefs.findPreference(getString(AppResources.Strings.key_notifications));
        // Notifications and device naming checkboxes are only synced from the settings and rely on
        // default persistence.
        prefNotification.setChecked(settings.isNotificationsEnabled());

        // Device Naming
        final CheckBoxPreference prefEnableNaming =
            prefs.findPreference(getString(AppResources.Strings.key_enable_device_naming));
        prefEnableNaming.setChecked(settings.isDeviceNamingEnabled());

        // Connectivity
        updateDirectConnectionPref();

        // Opens the deploy-info screen in the shared container with a back-stack entry, and fills
        // the summary from a format string and a label resource.
        Preference prefDeploy = prefs.findPreference(getString(AppResources.Strings.key_deploy_info));
        prefDeploy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getParentFragmentManager().beginTransaction().replace(AppResources.Ids.fragment_container,
                                new DeployInfoFragment()).addToBackStack(null).commit();
                return true;
            }
        });
        prefDeploy.setSummary(getString(AppResources.Strings.summary_deploy_info, getString(AppResources.Strings.label_deploy_info)));

        // Registered only after the setup above, so the writes made by the earlier setChecked and
        // setValue calls do not reach the listener.
        settings.get().registerOnSharedPreferenceChangeListener(prefChangeListener);

        // Sets the initial visibility of both option categories with the same rules the listener
        // applies later.
        setPreferenceVisible(getPreferenceScreen().findPreference(getString(AppResources.Strings.key_category_audio_options)),
                                    settings.isDirectConnectEnabled());
        // Right after this, the reload receiver is registered as not exported, so only broadcasts
        // from within the app can trigger a refresh.
        setPreferenceVisible(getPreferenceScreen().findPreference(getString(AppResources.Strings.key_category_legacy_options)),
                                    settings.isLegacyAuthEnabled());

        // Settings Reloaded Listener
        ContextCompat.registerReceiver(getContext(), settingsReloadReceiver,
                new IntentFilter("ACTION_SETTINGS_RELOADED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onCreatePreferences(final Bundle bundle, final String rootKey) {
        // Inflates the screen from the XML resource; onCreate then looks up every preference it
        // configures in this hierarchy.
        setPreferencesFromResource(AppResources.Xml.settings_preferences, rootKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        log.trace("");
        // Both registrations from onCreate are undone here; unregisterReceiver throws
        // IllegalArgumentException if the receiver was never registered.
        settings.get().unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        // Settings Reloaded Listener
        getContext().unregisterReceiver(settingsReloadReceiver);
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the lock decision under the key restoreState reads, so a recreated screen starts
        // from the same unlock state.
        outState.putBoolean("mCsrsHadUnlock", hadUnlock);
    }

    @Override
    public void onStart() {
        super.onStart();
        log.trace("");

        // update action bar title
        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // Every start resets the action bar title, which another screen may have changed.
            actionBar.setTitle(AppResources.Strings.title_settings);
        }

        // keep the stored device name in sync with the provider value
        if (settings.isOnPremiseEnabled()) {
            // When on-premise mode is on, a non-empty provider value that differs from the current
            // device name replaces the stored name; an empty value never overwrites it.
            ProviderChain pc = ((StreamerApp)getContext().getApplicationContext()).getSettings();
            if (pc != null) {
                String current = pc.get();
                if (!TextUtils.isEmpty(current) && !current.equals(settings.getDeviceNameOrDefault())) {
                    settings.setDeviceName(current);
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Stopping only logs; listeners and the receiver stay registered until onDestroy.
        super.onStop();

        log.trace("");
    }
}
