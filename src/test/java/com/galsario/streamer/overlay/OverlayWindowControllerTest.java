package com.galsario.streamer.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.galsario.streamer.device.InputEventSink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import res.R;

@RunWith(RobolectricTestRunner.class)
public class OverlayWindowControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowWindowManagerImpl windows() {
        return (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
    }

    private static MotionEvent touch(int action, float x, float y) {
        final long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** The pen window comes up with the first stroke and goes when the session hides it. */
    @Test
    public void penStrokeShowsWindowAndHideRemovesIt() {
        ShadowSettings.setCanDrawOverlays(true);
        final OverlayWindowController controller = new OverlayWindowController(app);
        shadowOf(Looper.getMainLooper()).idle();
        controller.setOverlayMode(OverlayMode.MODE_LASER);
        // a gesture begun with the laser goes on after the pen comes back
        controller.releaseMotion(touch(MotionEvent.ACTION_DOWN, 5, 5));
        controller.setOverlayMode(OverlayMode.MODE_OFF);
        controller.recycleMotion(touch(MotionEvent.ACTION_MOVE, 8, 8));

        controller.releaseMotion(touch(MotionEvent.ACTION_DOWN, 10, 10));
        controller.recycleMotion(touch(MotionEvent.ACTION_MOVE, 50, 60));
        controller.releaseMotion(touch(MotionEvent.ACTION_UP, 50, 60));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, windows().getViews().size());

        controller.setOverlayMode(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows().getViews().isEmpty());
    }

    /** A touch pulse shows the window until its fade ends; a key up shows its hint. */
    @Test
    public void pointerOverlayShowsPulsesAndKeyHints() {
        ShadowSettings.setCanDrawOverlays(true);
        final InputEventSink sink =
                new PointerOverlayController(app, new PulseViewAdapter(app), new KeyHintViewFactory(app));

        sink.releaseMotion(touch(MotionEvent.ACTION_DOWN, 100, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, windows().getViews().size());

        sink.releaseMotion(touch(MotionEvent.ACTION_UP, 100, 100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.pulse_duration) + 100));
        assertTrue(windows().getViews().isEmpty());

        sink.consumeKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        shadowOf(Looper.getMainLooper()).idle();
        final View hint = ShadowToast.getLatestToast().getView();
        assertNotNull(hint);
        assertEquals(View.VISIBLE, hint.findViewById(R.id.key_hint_icon).getVisibility());
    }
}
