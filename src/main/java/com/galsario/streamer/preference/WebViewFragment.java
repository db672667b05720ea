package com.galsario.streamer.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.ui.binding.LinearWebBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web page of the about screen (terms, privacy): loads the URL of its WebViewArgs and shows the
 * args' title in the action bar.
 */
public class WebViewFragment extends Fragment {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private static final String ARG_URL = "url";
    private static final String ARG_TITLE_RES = "titleRes";

    /**
     * The page to show; createFragment hands it to a new WebViewFragment as its arguments.
     */
    public static class WebViewArgs {
        private String url;
        @StringRes
        private int titleRes;

        public WebViewArgs setUrl(String url) {
            this.url = url;
            return this;
        }

        public WebViewArgs setTitleRes(@StringRes int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Fragment createFragment() {
            final Bundle bundle = new Bundle();
            bundle.putString(ARG_URL, url);
            bundle.putInt(ARG_TITLE_RES, titleRes);
            final WebViewFragment fragment = new WebViewFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String url = requireArguments().getString(ARG_URL);
        logger.trace("url:{}", url);
        final LinearWebBinding binding = LinearWebBinding.inflate(inflater, container, false);
        binding.webView.loadUrl(url);
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        final ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(requireArguments().getInt(ARG_TITLE_RES));
        }
    }
}
