/*
 * Displays a bundled HTML resource in a WebView, loading it through a URI that
 * ResourceWebViewClient builds, and sets the action bar title on resume. The view is drawn with a
 * transparent background. On television devices the page client is swapped for one that also sets
 * a page variable.
 */
package com.galsario.streamer.preference;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galsario.streamer.AppResources;
import com.galsario.utils.ui.ResourceWebViewClient;

import app.ui.binding.LinearWebBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentAcknowledgement extends Fragment {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        logger.trace("");
        final String url = ResourceWebViewClient.buildUri(AppResources.RawRes.ACKNOWLEDGEMENT, "text/html", "utf-8").toString();
        final LinearWebBinding binding = LinearWebBinding.inflate(inflater, container, false);
        // The layer type is set on the root view, so the whole layout, including the WebView,
        // renders in software.
        binding.getRoot().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Fully transparent, letting the layout behind show through the page.
        binding.webView.setBackgroundColor(0x00000000);
        binding.webView.setWebViewClient(new ResourceWebViewClient());

        final UiModeManager uiModeManager = (UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE);
        // On a TV, JavaScript is enabled and lightFont is set once the page itself has loaded.
        if (Configuration.UI_MODE_TYPE_TELEVISION == uiModeManager.getCurrentModeType()) {
            binding.webView.getSettings().setJavaScriptEnabled(true);
            // Replaces the client set above; the subclass still calls the base onPageFinished
            // first.
            binding.webView.setWebViewClient(new ResourceWebViewClient() {
                @Override
                public void onPageFinished(WebView view, String pageUrl) {
                    super.onPageFinished(view, pageUrl);
                    view.loadUrl("javascript:lightFont=true;");
                }
            });
        }

        // Loading starts only after the client is chosen, so the TV variant receives its own
        // page-finished callback.
        binding.webView.loadUrl(url);

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.trace("");
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar !=null){
            actionBar.setTitle(AppResources.Strings.TITLE_ACKNOWLEDGEMENTS);
        }
    }
}
