package com.galsario.streamer.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galsario.streamer.StreamerApp;

import app.ui.binding.TwoTextBinding;

/**
 * Deploy information page opened from the settings: the team and the deploy code this device was
 * deployed with, as the last deploy stored them.
 */
public class DeployInfoFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final TwoTextBinding binding = TwoTextBinding.inflate(inflater, container, false);
        final DeployPreferences deploy = ((StreamerApp) requireContext().getApplicationContext()).getDeployPreferences();
        binding.first.setText(deploy.getTeamName());
        binding.second.setText(deploy.getCode());
        return binding.getRoot();
    }
}
