package com.galsario.streamer.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaMountReceiverTest {

    /** Removable media coming and going reaches the storage-root listener until unregistered. */
    @Test
    public void mountAndUnmountBroadcastsReachTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<>();
        MediaMountReceiver receiver = new MediaMountReceiver(app, new MediaMountReceiver.MediaListener() {
            @Override
            public void onMounted(Uri data) {
                events.add("mounted " + data.getPath());
            }

            @Override
            public void onUnmounted(Uri data) {
                events.add("unmounted " + data.getPath());
            }
        }, new Handler(Looper.getMainLooper()));
        receiver.register();

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/1A2B-3C4D")));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/1A2B-3C4D")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("mounted /storage/1A2B-3C4D", "unmounted /storage/1A2B-3C4D"), events);

        receiver.unregister();
        receiver.unregister();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/5E6F")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
    }
}
