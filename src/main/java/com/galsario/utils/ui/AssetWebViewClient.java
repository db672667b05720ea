/*
 * Serves files from the app's assets folder to a WebView by routing each intercepted request
 * through a lazily built WebViewAssetLoader that handles the "/assets/" path. AssetUri builds the
 * matching https URI on the loader's default domain.
 */
package com.galsario.utils.ui;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetWebViewClient extends WebViewClient {
    private final Logger logger = LoggerFactory.getLogger("ST-Utils");

    private WebViewAssetLoader assetLoader;

    /**
     * Creates the loader on first use and reuses it afterwards. With no loader yet and a null
     * context, it returns null so the callers fall back to the WebViewClient default.
     */
    private WebViewAssetLoader getAssetLoader(Context context) {
        if (assetLoader != null) {
            return assetLoader;
        }
        if (context == null) {
            return null;
        }

        assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(context))
                .build();
        return assetLoader;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        logger.trace("");
        WebViewAssetLoader loader = getAssetLoader(view.getContext());
        if (loader != null) {
            // The loader returns null for URLs outside its domain and path, which lets the WebView
            // load them normally.
            return loader.shouldInterceptRequest(request.getUrl());
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebViewAssetLoader loader = getAssetLoader(view.getContext());
        if (loader != null) {
            return loader.shouldInterceptRequest(Uri.parse(url));
        }
        return super.shouldInterceptRequest(view, url);
    }


    public static class AssetUri {
        String path;

        public AssetUri(String path) {
            this.path = path;
        }

        /**
         * The path is appended as one encoded segment, so a '/' inside it is escaped rather than
         * starting a new level.
         */
        public Uri buildUri() {
            return new Uri.Builder()
                    .scheme("https")
                    .authority("appassets.androidplatform.net")
                    .appendPath("assets")
                    .appendPath(path)
                    .build();
        }
    }
}
