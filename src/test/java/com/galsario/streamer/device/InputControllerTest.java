package com.galsario.streamer.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputControllerTest {

    /** Keeps copies of what the controller injects. */
    static class RecordingSink extends InputEventSink {
        final List<MotionEvent> touches = new ArrayList<>();
        final List<MotionEvent> mouse = new ArrayList<>();
        final List<KeyEvent> keys = new ArrayList<>();

        @Override
        public void releaseMotion(MotionEvent event) {
            touches.add(MotionEvent.obtain(event));
            event.recycle();
        }

        @Override
        public void recycleMotion(MotionEvent event) {
            mouse.add(MotionEvent.obtain(event));
            event.recycle();
        }

        @Override
        public void consumeKey(KeyEvent event) {
            keys.add(event);
        }
    }

    /** A portrait display captured a quarter turn into a landscape frame. */
    @Test
    public void remoteTouchMapsToRotatedLocalDisplay() {
        final InputController controller = new InputController();
        final RecordingSink view = new RecordingSink();
        controller.setViewSink(view);
        controller.setLocalScreen(1080, 2400, 90);
        controller.setRemoteScreen(2400, 1080, 0);

        controller.onPointer(0, MotionEvent.ACTION_DOWN, 0, 0, 7);
        controller.onPointer(0, MotionEvent.ACTION_POINTER_DOWN, 1200, 540, 3);
        controller.onPointer(0, MotionEvent.ACTION_POINTER_UP, 1200, 540, 3);
        controller.onPointer(0, MotionEvent.ACTION_UP, 2400, 1080, 7);

        assertEquals(4, view.touches.size());
        final MotionEvent down = view.touches.get(0);
        assertEquals(InputDevice.SOURCE_TOUCHSCREEN, down.getSource());
        assertEquals(0f, down.getX(), 0.5f);
        assertEquals(2399f, down.getY(), 0.5f);
        final MotionEvent second = view.touches.get(1);
        assertEquals(2, second.getPointerCount());
        assertEquals(MotionEvent.ACTION_POINTER_DOWN, second.getActionMasked());
        assertEquals(3, second.getPointerId(second.getActionIndex()));
        assertEquals(540f, second.getX(second.getActionIndex()), 0.5f);
        assertEquals(1200f, second.getY(second.getActionIndex()), 0.5f);
        assertEquals(1, view.touches.get(3).getPointerCount());
        assertEquals(1079f, view.touches.get(3).getX(), 0.5f);
        assertEquals(0f, view.touches.get(3).getY(), 0.5f);
    }

    @Test
    public void viewOnlyKeepsAnnotationAndKeyFilterRunsFirst() {
        final InputController controller = new InputController();
        final RecordingSink view = new RecordingSink();
        final RecordingSink annotation = new RecordingSink();
        final List<Integer> filtered = new ArrayList<>();
        controller.setViewSink(view);
        controller.setAnnotationSink(annotation);
        controller.setKeyListener((code, meta) -> filtered.add(code) && code == InputCodes.CODE_ONE);
        controller.setViewOnly(true);

        controller.onPointer(0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        controller.onKey(0, KeyEvent.ACTION_DOWN, 0, KeyEvent.KEYCODE_BACK, 0);
        controller.onKey(0, KeyEvent.ACTION_DOWN, 0, InputCodes.CODE_ONE, 0);
        assertTrue(view.touches.isEmpty());
        assertTrue(view.keys.isEmpty());
        assertEquals(2, filtered.size());

        controller.setAnnotationEnabled(true);
        controller.onPointer(0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        assertEquals(1, annotation.touches.size());

        controller.setViewOnly(false);
        controller.setAnnotationEnabled(false);
        controller.onKey(0, KeyEvent.ACTION_DOWN, 0, KeyEvent.KEYCODE_BACK, 0);
        controller.onKey(0, KeyEvent.ACTION_DOWN, 0, InputCodes.CODE_ONE, 0);
        assertEquals(1, view.keys.size());
        assertEquals(KeyEvent.KEYCODE_BACK, view.keys.get(0).getKeyCode());

        controller.setKeyStrokeEnabled(false);
        controller.onKey(0, KeyEvent.ACTION_UP, 0, KeyEvent.KEYCODE_BACK, 0);
        assertEquals(1, view.keys.size());
    }

    /** In touchpad mode a click is a tap where the button went down, a drag moves the touch. */
    @Test
    public void touchpadModeTurnsClicksIntoTaps() {
        final InputController controller = new InputController();
        final RecordingSink view = new RecordingSink();
        controller.setViewSink(view);
        controller.setTouchpadMode(true);
        controller.setTouchSlop(8);

        controller.onMotion(0, MotionEvent.ACTION_DOWN, 100, 100);
        controller.onMotion(0, MotionEvent.ACTION_MOVE, 103, 104);
        controller.onMotion(0, MotionEvent.ACTION_UP, 104, 104);
        assertEquals(2, view.touches.size());
        assertEquals(100f, view.touches.get(1).getX(), 0.01f);

        controller.onMotion(0, MotionEvent.ACTION_DOWN, 100, 100);
        controller.onMotion(0, MotionEvent.ACTION_MOVE, 130, 100);
        controller.onMotion(0, MotionEvent.ACTION_UP, 140, 100);
        assertEquals(5, view.touches.size());
        assertEquals(140f, view.touches.get(4).getX(), 0.01f);
        assertTrue(view.mouse.isEmpty());

        controller.setTouchpadMode(false);
        controller.onMotion(0, MotionEvent.ACTION_DOWN, 10, 10);
        controller.onAxis(0, MotionEvent.AXIS_VSCROLL, -2);
        assertEquals(2, view.mouse.size());
        assertEquals(-2f, view.mouse.get(1).getAxisValue(MotionEvent.AXIS_VSCROLL), 0.01f);
    }
}
