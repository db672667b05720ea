/*
 * Shows a fixed help layout in an AlertDialog whose one button only closes it. onCreate and
 * onDestroy only call through to super.
 */
package com.galsario.streamer.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.streamer.AppResources;

import app.ui.binding.LinearLayoutBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpDialogFragment extends DialogFragment {
    public static final String TAG = "DialogFragmentHelp";

    private final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayoutBinding binding = LinearLayoutBinding.inflate(getLayoutInflater());

        return new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.Strings.help_title)
                .setView(binding.getRoot())
                .setPositiveButton(AppResources.Strings.help_close, null)
                .create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
