/*
 * Shows help text for the deploy form, with the app name filled in, and a link that opens the help
 * web page in an outside viewer. When it resumes, it sets the action bar to show a title and an up
 * arrow. Selecting home runs the activity's back handling, which returns to the deploy form placed
 * below it on the back stack.
 */
package com.galsario.streamer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.ui.binding.ScrollConstraintBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalHelpFragment extends Fragment {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private ScrollConstraintBinding binding;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the action bar's home item.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ScrollConstraintBinding.inflate(inflater);
        return binding.getRoot();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as Back and is reported handled even when the fragment is detached.
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            final ActionBar actionBar =
                    ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // The action bar settings here reverse the ones PortalDeployFragment applies when
                // it starts.
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setTitle(R.string.help_title);
                actionBar.setLogo(R.drawable.home_icon);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        binding.textView1.setPaintFlags(binding.textView1.getPaintFlags() |
                Paint.UNDERLINE_TEXT_FLAG);
        binding.textView1.setOnClickListener((v) -> openHelpUrl(v));
        final String appName = getString(R.string.app_name);
        // Both help strings take the app name as their format argument.
        final String help1 = getString(R.string.help_text_1, appName);
        final String help2 = getString(R.string.help_text_2, appName);
        binding.textView7.setText(help1);
        binding.textView5.setText(help2);
    }

    /**
     * Opens the help URL with ACTION_VIEW; NO_HISTORY keeps the opened activity out of the history
     * once the user leaves it, and a missing handler is only logged.
     */
    private void openHelpUrl(View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.help_url)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logger.warn("Failed to launch URL\n", e);
        }
    }
}
