/*
 * Builds the debug settings screen from the debug preference XML and connects its entries to the
 * app's stored settings. The base onCreate calls onCreatePreferences, which inflates the
 * hierarchy, so onCreate can then look up entries, attach click and change listeners, and hide
 * groups through setVisibleRecursively. The dev-backend checkbox stores the setting itself, clears
 * app-wide lookup and deploy state, broadcasts a logout and closes the activity. Two cached flags
 * are read in onCreate and compared again in onResume, so the dev-backend group's visibility
 * follows the stored setting when the user comes back to this screen.
 */
package com.galsario.streamer.preference;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.StreamerApp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import logging.LogConfigurator;

public class DebugPreferences extends PreferenceFragmentCompat {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    /**
     * Created in onCreate from the application context and used by the listeners and by onResume.
     */
    private StreamerPreferences settingsStore;
    /**
     * Cached copies of stored flags, read in onCreate and refreshed in onResume so that a change
     * can be detected.
     */
    private boolean debugEnabled;
    private boolean devBackendEnabled;

    /**
     * Sets visibility on the preference and then, if it is a group, on every descendant
     * depth-first, so hiding a category also hides each nested entry. An IndexOutOfBoundsException
     * from setVisible is only logged, and the walk still goes on into the children.
     */
    private void setVisibleRecursively(final Preference preference, boolean visible) {
        try {
            preference.setVisible(visible);
        } catch (IndexOutOfBoundsException e) {
            logger.warn("Failed to set visible for preference\n", e);
        }

        if (preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;
            int count = group.getPreferenceCount();
            for (int i = 0; i < count; i++) {
                setVisibleRecursively(group.getPreference(i), visible);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come first: the base onCreate calls onCreatePreferences, and the preference screen
        // used below only exists after that.
        super.onCreate(savedInstanceState);
        settingsStore = new StreamerPreferences(getContext().getApplicationContext());
        final PreferenceGroup screen = getPreferenceScreen();
        screen.findPreference(this.getString(AppResources.Strings.key_about)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Puts the about fragment in the settings container and adds the change to the
                // back stack, so Back returns to this screen.
                getParentFragmentManager().beginTransaction().replace(AppResources.Ids.settings_container, new FragmentAbout())
                        .addToBackStack(null)
                        .commit();
                return true;
            }
        });

        CheckBoxPreference enableDebug = (CheckBoxPreference) screen.findPreference(this.getString(AppResources.Strings.key_enable_debug));
        // Guarded because the inflated XML may not contain this key, in which case the checkbox is
        // left unwired.
        if (enableDebug != null) {
            enableDebug.setChecked(settingsStore.isDisplayDimEnabled());
            enableDebug.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    logger.info("KEY_ENABLE_DEBUG newValue:" + newValue);
                    boolean enableDebugBool = (Boolean) newValue;
                    // Only switches detailed logging at runtime. Returning true lets the checkbox
                    // save its new checked state itself.
                    LogConfigurator.setDetailLogging(enableDebugBool);
                    return true;
                }
            });
        }

        CheckBoxPreference enableDevBackendSettings = (CheckBoxPreference) screen.findPreference(this.getString(AppResources.Strings.key_enable_dev_backend));
        if (enableDevBackendSettings != null) {
            enableDevBackendSettings.setEnabled(true);
            enableDevBackendSettings.setChecked(settingsStore.isQaEnvironment());
            enableDevBackendSettings.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    logger.info("KEY_ENABLE_DEV_BACKEND newValue:" + newValue);
                    boolean enable = (Boolean) newValue;
                    // The new value is written through settingsStore rather than saved by the
                    // preference.
                    settingsStore.setQaEnvironment(enable);

                    StreamerApp streamer = (StreamerApp) getActivity().getApplication();
                    // Clearing the cached lookup data and resetting the deploy client drops state
                    // that was built against the previously selected backend.
                    streamer.getGlobalLookup().clear();
                    streamer.getDeployClient().reset();

                    // The broadcast is limited to this app's own package, so only its receivers
                    // see the logout action.
                    getActivity().sendBroadcast(new Intent("com.galsario.streamer.action.LOGOUT").setPackage(getContext().getPackageName()));
                    getActivity().finish();
                    // False tells the preference framework not to apply the change to the
                    // checkbox. The value is already stored above, and the activity is closing.
                    return false;
                }
            });
        }

        // These baselines are what onResume compares against to detect a change made while the
        // screen was not visible.
        debugEnabled = settingsStore.isDirectConnectEnabled();
        devBackendEnabled = settingsStore.isLegacyAuthEnabled();

        Preference screenCategory = screen.findPreference(getString(AppResources.Strings.key_screen_category));
        setVisibleRecursively(screenCategory, false);

        Preference pingServerSettings = screen.findPreference(getString(AppResources.Strings.key_ping_server_settings));
        setVisibleRecursively(pingServerSettings, false);

        Preference devBackendSettings = screen.findPreference(getString(AppResources.Strings.key_dev_backend_settings));
        // The screen category and ping server groups are always hidden, while the dev backend
        // group is shown only when devBackendEnabled is true.
        setVisibleRecursively(devBackendSettings, devBackendEnabled);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(AppResources.Xml.preference_debug, rootKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only refreshes the cached value. Nothing on the screen depends on it.
        if (debugEnabled != settingsStore.isDirectConnectEnabled()) {
            debugEnabled = settingsStore.isDirectConnectEnabled();
        }

        // Visibility is reapplied only when the stored flag differs from the cache. For example,
        // if it turned from false to true while another screen was on top, the dev backend group
        // and all its children become visible again.
        if (devBackendEnabled != settingsStore.isLegacyAuthEnabled()) {
            devBackendEnabled = settingsStore.isLegacyAuthEnabled();

            final PreferenceScreen screen = getPreferenceScreen();
            Preference devBackendSettings = screen.findPreference(getString(AppResources.Strings.key_dev_backend_settings));
            setVisibleRecursively(devBackendSettings, devBackendEnabled);
        }

        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // Sets the action bar title again on each resume, because other fragments in the same
            // container may have changed it.
            actionBar.setTitle(AppResources.Strings.debug_title);
        }
    }
}
