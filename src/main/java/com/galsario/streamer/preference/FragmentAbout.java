/*
 * Shows the About preference screen and wires up its entries. super.onCreate inflates the
 * preference XML through onCreatePreferences, after which onCreate fills in summaries and attaches
 * click handlers. Repeated taps on the version entry switch on developer flags in the app's
 * session settings, terms and privacy open a web view fragment, acknowledgements pushes its own
 * fragment, and the custom link entry is either titled or removed. That wiring sits in one try
 * block, so a missing entry inside it logs a warning and skips the rest. onResume sets the action
 * bar title.
 */
package com.galsario.streamer.preference;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.StreamerApp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentAbout extends PreferenceFragmentCompat {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    public static final String ARG_KEY_PORTAL = "ARG_KEY_PORTAL";

    /**
     * Session settings from the application, read and written by the version tap handler.
     */
    private StreamerPreferences   portalSettings;

    /**
     * Opens the web view as a child fragment with a back stack entry. If a fragment with the same
     * tag is already present nothing happens, so a second quick tap does not stack another page.
     */
    private void showWebPage(WebViewFragment.WebViewArgs args) {
        FragmentManager manager = getChildFragmentManager();
        Fragment        fragment = manager.findFragmentByTag("FragmentPrefsWebView");
        if (fragment != null) return;
        manager.beginTransaction()
               .replace(AppResources.Ids.CONTENT_FRAME, args.createFragment(), "FragmentPrefsWebView")
               .addToBackStack(null).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first: it calls onCreatePreferences, so getPreferenceScreen below is populated.
        super.onCreate(savedInstanceState);

        final boolean isLegacyAuthEnabled =
                getActivity() != null && getActivity().getIntent() != null &&
                getActivity().getIntent().getBooleanExtra(ARG_KEY_PORTAL, false);

        // requireActivity throws when the fragment is detached, and the cast requires the
        // application context to be StreamerApp.
        final StreamerApp app = (StreamerApp) requireActivity().getApplicationContext();
        portalSettings = app.getSessionSettings();

        Preference prefAppInfo = getPreferenceScreen().findPreference(getString(AppResources.Strings.PREF_APP_INFO));
        //noinspection ConstantConditions: preference key has been fixed
        if (prefAppInfo != null) {
            prefAppInfo.setSummary(getString(AppResources.Strings.APP_INFO_FORMAT,
                                             getString(AppResources.Strings.APP_NAME)));
        }

        try {
            final Preference prefVersion = getPreferenceScreen().findPreference(getString(AppResources.Strings.PREF_VERSION));
            //noinspection ConstantConditions: preference key has been fixed
            prefVersion.setSummary("3.7.416");
            prefVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // State lives in the listener, so the count restarts whenever the fragment is
                // recreated.
                private int   tapCount;
                private long  lastTapTime;
                private Toast toast;

                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // A tap counts toward the sequence only if it comes within the jump tap
                    // timeout of the previous one; a slower tap restarts the count at 1.
                    // lastTapTime starts at 0, so the first tap always restarts.
                    if (System.currentTimeMillis() - lastTapTime >= ViewConfiguration.getJumpTapTimeout()) {
                        tapCount = 1;
                    } else {
                        tapCount++;
                        // The previous toast is cancelled, so rapid taps replace it instead of
                        // queueing.
                        if (toast != null) {
                            toast.cancel();
                        }
                        // Checks run from the highest threshold down: tap 3 shows a countdown of 6
                        // - 3 = 3, tap 6 turns on direct connect, and tap 20 turns on legacy auth.
                        // Once a flag is already set, every quick tap after the first shows that
                        // flag's toast again.
                        if (tapCount >= 20 || portalSettings.isLegacyAuthEnabled()) {
                            toast = Toast.makeText(getActivity(), getResources().getString(AppResources.Strings.TOAST_QA_ENABLED), Toast.LENGTH_SHORT);
                            toast.show();
                            portalSettings.setLegacyAuthEnabled(true);
                        } else if (tapCount >= 6 || portalSettings.isDirectConnectEnabled()) {
                            toast = Toast.makeText(getActivity(), getResources().getString(AppResources.Strings.TOAST_DEV_ENABLED), Toast.LENGTH_SHORT);
                            toast.show();
                            portalSettings.setDirectConnectEnabled(true);
                        } else if (tapCount >= 3) {
                            toast = Toast.makeText(getActivity(), getResources().getString(AppResources.Strings.TOAST_DEV_COUNTDOWN, 6 - tapCount), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }

                    // Updated on every tap, including the first, so the timeout is measured from
                    // the latest tap.
                    lastTapTime = System.currentTimeMillis();
                    return true;
                }
            });

            getPreferenceScreen().findPreference(getString(AppResources.Strings.PREF_TERMS))
                                 .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                     @Override
                                     public boolean onPreferenceClick(Preference preference) {
                                         final String url = getString(AppResources.Strings.URL_TERMS);
                                         final WebViewFragment.WebViewArgs args = new WebViewFragment.WebViewArgs()
                                                 .setUrl(url)
                                                 .setTitleRes(AppResources.Strings.TITLE_TERMS);
                                         showWebPage(args);
                                         return true;
                                     }
                                 });

            //noinspection ConstantConditions
            getPreferenceScreen().findPreference(getString(AppResources.Strings.PREF_PRIVACY)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String url = getString(AppResources.Strings.URL_PRIVACY);
                    WebViewFragment.WebViewArgs args = new WebViewFragment.WebViewArgs()
                            .setUrl(url)
                            .setTitleRes(AppResources.Strings.TITLE_PRIVACY);
                    showWebPage(args);

                    return true;
                }
            });

            //noinspection ConstantConditions
            getPreferenceScreen().findPreference(getString(AppResources.Strings.PREF_ACKNOWLEDGEMENTS)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Added on top of the content frame with a back stack entry, so back returns
                    // to this screen.
                    getChildFragmentManager().beginTransaction()
                                             .add(AppResources.Ids.CONTENT_FRAME, new FragmentAcknowledgement())
                                             .addToBackStack(null).commit();
                    return true;
                }
            });

            final Preference prefCustomLink = getPreferenceScreen().findPreference(getString(AppResources.Strings.PREF_CUSTOM_LINK));
            if (prefCustomLink != null) {
                final String url = getString(AppResources.Strings.CUSTOM_LINK_URL);
                // An empty URL resource removes the entry from the screen; otherwise the URL is
                // shown in its title.
                if (!TextUtils.isEmpty(url)) {
                    prefCustomLink.setTitle(getString(AppResources.Strings.CUSTOM_LINK_SUMMARY, url));
                } else {
                    getPreferenceScreen().removePreference(prefCustomLink);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to setup preference\n", e);
        }
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        setPreferencesFromResource(AppResources.XmlRes.PREFERENCES, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to be an AppCompatActivity.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(AppResources.Strings.TITLE_ABOUT);
        }
    }
}
