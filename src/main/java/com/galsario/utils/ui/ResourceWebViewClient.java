/*
 * Serves raw resources to a WebView through a custom "resource" URI scheme whose path holds the
 * resource id and whose query holds the MIME type and encoding. buildUri or ResourceUriBuilder
 * make such URIs. Both shouldInterceptRequest overloads check the scheme and pass matching
 * requests to openResource, which opens the raw resource as the response body. Requests with any
 * other scheme get null and load normally.
 */
package com.galsario.utils.ui;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import java.io.InputStream;

public class ResourceWebViewClient extends WebViewClient {

    public static final String SCHEME_RESOURCE = "resource";

    public static final String PARAM_MIME = "mime";
    public static final String PARAM_ENCODING = "encoding";

    /**
     * The path is made absolute because an authority is set, so buildUri(5, ...) gives the path
     * "/5", which openResource parses back to 5.
     */
    public static Uri buildUri(int resId, String mime, String encoding) {
        return new Uri.Builder()
                .scheme(SCHEME_RESOURCE)
                .authority("")
                .path(Integer.toString(resId))
                .appendQueryParameter(PARAM_MIME, mime)
                .appendQueryParameter(PARAM_ENCODING, encoding)
                .build();
    }

    private WebResourceResponse openResource(Context context, Uri uri) {

        // These literals match PARAM_MIME and PARAM_ENCODING, so URIs from buildUri are read back
        // correctly.
        String mime = uri.getQueryParameter("mime");
        String encoding = uri.getQueryParameter("encoding");

        String path = uri.getPath();
        // Drops the leading '/' and parses the rest as a decimal id. A path that is not a number
        // is not served, and null is returned.
        int resId;
        try {
            resId = Integer.parseInt(path.substring(1));
        } catch (NumberFormatException e) {
            return null;
        }

        // An id that names no raw resource makes openRawResource throw
        // Resources.NotFoundException, which is not caught here.
        InputStream is = context.getResources().openRawResource(resId);
        return new WebResourceResponse(mime, encoding, is);
    }

    /**
     * Compares the scheme exactly, whereas isResourceUrl only checks the raw string for the
     * "resource:" prefix.
     */
    public static boolean isResourceUri(Uri uri) {
        return SCHEME_RESOURCE.equals(uri.getScheme());
    }

    public static boolean isResourceUrl(String url) {
        return url.startsWith(SCHEME_RESOURCE + ":");
    }

    @RequiresApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!isResourceUri(uri)) {
            return null;
        }

        return openResource(view.getContext(), uri);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
        if (!isResourceUrl(url)) {
            return null;
        }

        Uri uri = Uri.parse(url);
        return openResource(view.getContext(), uri);
    }

    /**
     * Builds the same URI form as buildUri; resId stays 0 until setResId is called.
     */
    static public class ResourceUriBuilder {
        int resId;
        String mime;
        String encoding;

        public ResourceUriBuilder() {
        }

        public Uri buildUri() {
            return new Uri.Builder()
                    .scheme(SCHEME_RESOURCE)
                    .authority("")
                    .path(Integer.toString(resId))
                    .appendQueryParameter(PARAM_MIME, mime)
                    .appendQueryParameter(PARAM_ENCODING, encoding)
                    .build();
        }

        public ResourceUriBuilder setEncoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public ResourceUriBuilder setMime(String mime) {
            this.mime = mime;
            return this;
        }

        public ResourceUriBuilder setResId(int resId) {
            this.resId = resId;
            return this;
        }
    }

}
