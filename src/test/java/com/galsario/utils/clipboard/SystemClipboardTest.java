package com.galsario.utils.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemClipboardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void clipOfOneSessionReachesTheOthersButNotItself() {
        SystemClipboard clipboard = new SystemClipboard(app);
        List<ClipContent> toFirst = new ArrayList<>();
        List<ClipContent> toSecond = new ArrayList<>();
        clipboard.addListener("1", toFirst::add);
        clipboard.addListener("2", toSecond::add);
        shadowOf(Looper.getMainLooper()).idle();

        clipboard.setClip("1", new ClipContent.Builder("remote")
                .addItem(ClipContent.Item.create("hello", null, null, null))
                .addMimeType("text/plain")
                .build());
        shadowOf(Looper.getMainLooper()).idle();

        ClipboardManager manager = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", manager.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(toFirst.isEmpty());
        assertEquals(1, toSecond.size());
        assertEquals("remote", toSecond.get(0).label);
        assertEquals("hello", toSecond.get(0).items.get(0).text);

        // A copy made on the device goes to every session.
        manager.setPrimaryClip(ClipData.newPlainText("local", "from device"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from device", toFirst.get(0).items.get(0).text);
        assertEquals(2, toSecond.size());
    }

    @Test
    public void clipboardFilesAreServedByTheClipboardProvider() {
        // Android creates the app's providers at start; Robolectric on first use.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".clipboard").close();
        File dir = ClipboardProvider.getClipboardDir();
        assertNotNull(dir);
        Uri uri = ClipboardProvider.getUriForFile(app, new File(dir, "clip.png"));
        assertEquals(app.getPackageName() + ".clipboard", uri.getAuthority());
        assertEquals("image/png", app.getContentResolver().getType(uri));
    }
}
