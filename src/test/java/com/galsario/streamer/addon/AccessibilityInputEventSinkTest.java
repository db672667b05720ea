package com.galsario.streamer.addon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.Application;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccessibilityService;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityInputEventSinkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshAccessibilityObservable() throws Exception {
        ProviderManagerTest.resetAccessibilityObservable();
    }

    @After
    public void tearDown() {
        AccessibilityInputProvider.CustomAccessibilityService.getObservable().setValue(null);
    }

    @Test
    public void touchBecomesGestureAndBackBecomesGlobalAction() {
        final AccessibilityInputProvider.CustomAccessibilityService service =
                Robolectric.setupService(AccessibilityInputProvider.CustomAccessibilityService.class);
        service.onServiceConnected();
        final ShadowAccessibilityService shadow = shadowOf(service);
        final AccessibilityInputEventSink sink =
                (AccessibilityInputEventSink) new AccessibilityInputProvider(app).createEventSink();

        final long down = SystemClock.uptimeMillis();
        sink.releaseMotion(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 20, 0));
        sink.releaseMotion(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 100, 20, 0));
        sink.releaseMotion(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 200, 20, 0));
        sink.consumeKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        sink.consumeKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(1, shadow.getGesturesDispatched().size());
        final GestureDescription.StrokeDescription stroke =
                shadow.getGesturesDispatched().get(0).description().getStroke(0);
        assertEquals(120, stroke.getDuration());
        final RectF bounds = new RectF();
        stroke.getPath().computeBounds(bounds, true);
        assertEquals(new RectF(10, 20, 200, 20), bounds);
        assertEquals(1, shadow.getGlobalActionsPerformed().size());
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, (int) shadow.getGlobalActionsPerformed().get(0));
    }
}
