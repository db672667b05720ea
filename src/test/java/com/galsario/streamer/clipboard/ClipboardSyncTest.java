package com.galsario.streamer.clipboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.galsario.utils.clipboard.ClipContent;
import com.galsario.utils.clipboard.ClipboardProvider;
import com.galsario.utils.clipboard.SystemClipboard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClipboardSyncTest {

    /**
     * Clips a peer sends in session 1 (non-ASCII text, HTML, an image in the clipboard folder)
     * land on the device clipboard, and session 2, which follows the clipboard, is sent the same
     * text, HTML and image (as PNG) back.
     */
    @Test
    public void textHtmlAndImageRoundTripThroughTheDeviceClipboard() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".clipboard").close();
        final SystemClipboard clipboard = new SystemClipboard(app);
        final SessionClipData[][] sent = new SessionClipData[1][];
        final ClipSink session2 = (id, clips) -> sent[0] = clips;
        clipboard.addListener("2", new ClipContentReceiver(app, 2, session2));
        shadowOf(Looper.getMainLooper()).idle();

        // The engine writes the peer's image into the clipboard folder and hands over a clip
        // carrying the file's descriptor (Robolectric cannot detach a real one).
        final Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(new File(ClipboardProvider.getClipboardDir(), "1.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final SessionClipData imageClip = new SessionClipData(64);
        ReflectionHelpers.setField(imageClip, "fd", 42);
        final String text = "Grüße – 東京";
        final String html = "<b>Grüße</b>";
        final SessionClipData[] received = {
                SessionClipData.newTextClip(text),
                SessionClipData.newHtmlClip(html),
                imageClip,
        };

        final ClipContent content = ClipboardHelper.toClipContent(received, app, false);
        clipboard.setClip("1", content);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(sent[0]);
        assertEquals(text, sent[0][0].getText());
        assertEquals(html, sent[0][1].getHtml());
        assertEquals(64, sent[0][2].getFormat());
        final Bitmap back = BitmapFactory.decodeByteArray(sent[0][2].getData(), 0, sent[0][2].getSize());
        assertArrayEquals(new int[]{4, 3}, new int[]{back.getWidth(), back.getHeight()});
        assertTrue(sent[0][3].getMimeDescriptionString().contains("text/plain"));
    }
}
