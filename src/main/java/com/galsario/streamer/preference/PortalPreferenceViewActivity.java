/*
 * Hosts DebugPreferences under a toolbar whose up arrow acts as back.
 */
package com.galsario.streamer.preference;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.ui.binding.ToolbarFrameBinding;

import com.galsario.streamer.AppResources;
import com.galsario.utils.ui.InsetsAwareActivity;

public class PortalPreferenceViewActivity extends InsetsAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ToolbarFrameBinding binding = ToolbarFrameBinding.inflate(
                getLayoutInflater());
        setContentView(binding.getRoot());
        // The toolbar from the layout becomes the action bar, so the following getSupportActionBar
        // returns it.
        setSupportActionBar(binding.toolbar);
        applyHorizontalMarginsAndTopPadding(binding.appBar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is hidden, so the toolbar shows only the custom up indicator.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(AppResources.Drawables.HOME_INDICATOR);
        }

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(AppResources.Ids.CONTENT_FRAME,
                                                               new DebugPreferences()).commit();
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
}
