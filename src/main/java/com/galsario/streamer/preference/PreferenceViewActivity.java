/*
 * Hosts SettingsFragment and watches the streamer service. When the service reports it is idle
 * with a logout requested, the activity finishes and restarts PortalActivity in a cleared task. A
 * launch that arrives while the activity is stopped is recorded in pendingLaunch and replayed in
 * onStart. The service connection is released in onDestroy.
 */
package com.galsario.streamer.preference;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import app.ui.binding.ToolbarFrameBinding;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.PortalActivity;
import com.galsario.streamer.StreamerConnector;
import com.galsario.streamer.StreamerControl;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.utils.ui.InsetsAwareActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceViewActivity extends InsetsAwareActivity {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    public static final String FRAG_TAG_PREFERENCE = "FRAG_TAG_PREFERENCE";

    private StreamerConnector serviceConnection = null;
    /**
     * Set only when a launch was asked for while stopped. It is cleared whenever the service
     * reports that it is busy or that no logout is requested.
     */
    private boolean pendingLaunch;
    private boolean stopped;

    private void launchPortal() {
        if (stopped) {
            pendingLaunch = true;
            return;
        }
        // Finishes before starting, so this screen is gone; together the two flags make
        // PortalActivity the only activity in a new task.
        finish();
        final Intent intent = new Intent(this, PortalActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");

        final ToolbarFrameBinding binding = ToolbarFrameBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        applyHorizontalMarginsAndTopPadding(binding.appBar);
        applySystemBarPadding(binding.contentFrame);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(AppResources.Drawables.HOME_INDICATOR);
        }

        // Created on every call but used only when no fragment with the tag exists, so a restored
        // fragment is kept after recreation.
        final SettingsFragment frag = new SettingsFragment();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(FRAG_TAG_PREFERENCE) == null) {
            fragmentManager.beginTransaction()
                           .replace(AppResources.Ids.CONTENT_FRAME, frag, FRAG_TAG_PREFERENCE)
                           .commit();
        }

        serviceConnection = new StreamerConnector(this) {
            @Override
            public void onStreamerConnected(final ComponentName name, final StreamerControl control) {
                super.onStreamerConnected(name, control);
                ServiceInfo2 info = control.getInfo();
                // With no info yet, pendingLaunch is left as it is.
                if (info == null) {
                    return;
                }

                // A launch needs both an idle service and a logout request; any other state
                // cancels a deferred launch.
                if (!info.isIdle() || !info.logoutRequested) {
                    pendingLaunch = false;
                    return;
                }
                launchPortal();
            }

            @Override
            public void onInfoChanged(final ServiceInfo2 info) {
                super.onInfoChanged(info);
                if (info == null) {
                    return;
                }

                if (!info.isIdle() || !info.logoutRequested) {
                    pendingLaunch = false;
                    return;
                }
                // Skips the launch once finish has run, so repeated info updates after a launch do
                // not start the portal again.
                if (isFinishing())
                    return;
                launchPortal();
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.trace("");
        // Releases the service connection created in onCreate.
        if (serviceConnection != null) {
            serviceConnection.release();
            serviceConnection = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.trace("");

        // Cleared before the check, so launchPortal below does not defer again.
        stopped = false;

        if (pendingLaunch) {
            launchPortal();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.trace("");

        // From here until the next onStart, launches are deferred.
        stopped = true;
    }
}
