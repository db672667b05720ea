package com.galsario.streamer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.openssl.X509Store;
import com.galsario.stubs.engine.ShadowStreamerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.Map;

/** The storage roots a file-transfer session sees, as the engine is told them. */
@RunWith(RobolectricTestRunner.class)
public class ScannerProviderImplTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Without storage permission only a notice root; with it, the granted category's roots, the
     * mount points with removable media as it comes and goes; switching registries removes the old roots.
     */
    @Test
    public void rootsFollowPermissionCategoryAndMedia() {
        StreamerGlobal global = new StreamerGlobal(app, null);
        global.initialize("3.7.4.16", new X509Store());
        Map<String, String> roots = ((ShadowStreamerGlobal) Shadow.extract(global)).getRootPaths();
        String internal = Environment.getExternalStorageDirectory().getAbsolutePath();
        ScannerProviderImpl provider = new ScannerProviderImpl.Builder().setItf(global).setContext(app)
                .setHandler(new Handler(Looper.getMainLooper())).build();

        SessionPathRegistry registry = provider.getRegistry();
        registry.init();
        assertEquals(Map.of("No storage permissions allowed", internal), roots);

        registry.removeAll();
        registry = provider.setGranted(true).setCategory(0x02).getRegistry();
        registry.init();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(),
                roots.get("DCIM"));
        assertEquals(5, roots.size());

        registry.removeAll();
        registry = provider.setCategory(0x01).getRegistry();
        registry.init();
        assertEquals(internal, roots.get("Internal Storage"));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/1A2B-3C4D")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/storage/1A2B-3C4D", roots.get("1A2B-3C4D"));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/1A2B-3C4D")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(roots.containsKey("1A2B-3C4D"));

        registry.removeAll();
        assertEquals(Map.of(), roots);
    }
}
