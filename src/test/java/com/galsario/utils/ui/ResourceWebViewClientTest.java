package com.galsario.utils.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galsario.streamer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ResourceWebViewClientTest {

    @Test
    public void resourceUrlIsServedFromTheRawResource() throws Exception {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        ResourceWebViewClient client = new ResourceWebViewClient();
        String url = ResourceWebViewClient.buildUri(R.raw.acknowledgement, "text/html", "utf-8").toString();

        WebResourceResponse response = client.shouldInterceptRequest(view, url);

        assertEquals("text/html", response.getMimeType());
        assertEquals("utf-8", response.getEncoding());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(out);
        }
        assertTrue(out.toString("UTF-8").contains("<h1>Acknowledgements</h1>"));
        assertNull(client.shouldInterceptRequest(view, "https://www.example.com/"));
    }
}
