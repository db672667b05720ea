/*
 * Shows a fixed text screen whose one button finishes the host activity. The layout is inflated in
 * onCreateView and the button gets its listener in onViewCreated.
 */
package com.galsario.streamer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.ui.binding.FrameTextBinding;

public class PortalRmmFragment extends Fragment {
    public static final String TAG = "PortalRmmFragment";
    private FrameTextBinding binding;

    /**
     * Finishes the whole host activity, not only this fragment.
     */
    private void closeActivity(View v) {
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FrameTextBinding.inflate(inflater);
        return binding.getRoot();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The listener needs the binding set in onCreateView, which the fragment lifecycle calls
        // before this method.
        binding.button.setOnClickListener((v) -> closeActivity(v));
    }
}
