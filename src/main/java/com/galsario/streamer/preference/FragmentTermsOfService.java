/*
 * Shows a terms-of-service web page inside a fragment. onCreateView inflates the layout, loads the
 * page into its web view and returns the root view. onStart then sets the action bar title, which
 * requires the host to be an AppCompatActivity.
 */
package com.galsario.streamer.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galsario.streamer.AppResources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import s4.FragmentTermsOfServiceBinding;

public class FragmentTermsOfService extends Fragment {
    private final Logger log = LoggerFactory.getLogger("ST-SRS");

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.trace("");

        // Passing false leaves attaching to the fragment manager, which adds the returned view to
        // the container itself.
        final FragmentTermsOfServiceBinding tosBinding = FragmentTermsOfServiceBinding.inflate(inflater, container, false);
        // Software rendering with a transparent background for the embedded web view
        tosBinding.getRoot().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Colour 0 is fully transparent ARGB, so whatever lies behind the web view shows through.
        tosBinding.webView.setBackgroundColor(0);
        tosBinding.webView.loadUrl("https://www.vendor.example/terms/service");
        return tosBinding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        log.trace("");
        // The cast throws if the host is not an AppCompatActivity, and getSupportActionBar returns
        // null when the theme has no action bar, hence the check.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(AppResources.StringIds.termsOfService);
        }
    }
}
