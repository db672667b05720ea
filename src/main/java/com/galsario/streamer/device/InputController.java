package com.galsario.streamer.device;

import android.graphics.PointF;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the remote user's input into local events for the view sink of the input provider.
 * Remote coordinates are in the decoded video (setRemoteScreen); they are mapped to the local
 * display (setLocalScreen), whose degree is the rotation the capture applied to the display
 * (a frame at 90 is the display turned a quarter clockwise).
 * <ul>
 * <li>Touches ({@link #onPointer}) keep every pointer down and go out as touch screen events.</li>
 * <li>Mouse events ({@link #onMotion}, {@link #onAxis}) go out as mouse events; in touchpad mode
 * a pressed mouse becomes a touch instead, and moves within the touch slop of the press are
 * dropped so that a click stays a tap.</li>
 * <li>While annotation is enabled, touches and mouse events go to the annotation sink.</li>
 * <li>View-only drops everything but annotation; keys also need key strokes enabled. A key down
 * is offered to the key listener first, which may consume it.</li>
 * </ul>
 * Injected events carry device id 0 (keys the virtual keyboard), which marks them as injected.
 */
public class InputController implements EventTranslator {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Input");

    private InputEventSink viewSink;
    private InputEventSink annotationSink;
    private InputCodes.EventFilter keyListener;
    private boolean touchpadMode;
    private int touchSlop;
    private boolean annotationEnabled;
    private boolean viewOnly;
    private boolean keyStrokeEnabled = true;

    private int localWidth;
    private int localHeight;
    private int localDegree;
    private int remoteWidth;
    private int remoteHeight;
    private int remoteDegree;

    /** Pointers of the touch in progress, by id, in local coordinates. */
    private final SparseArray<PointF> pointers = new SparseArray<>();
    private long touchDownTime;

    private final PointF mouse = new PointF();
    private final PointF mouseDown = new PointF();
    private long mouseDownTime;
    private boolean mousePressed;
    private boolean beyondSlop;

    public synchronized void setViewSink(InputEventSink viewSink) {
        this.viewSink = viewSink;
    }

    public synchronized void setAnnotationSink(InputEventSink annotationSink) {
        this.annotationSink = annotationSink;
    }

    public synchronized void setKeyListener(InputCodes.EventFilter keyListener) {
        this.keyListener = keyListener;
    }

    public synchronized void setTouchpadMode(boolean touchpadMode) {
        this.touchpadMode = touchpadMode;
    }

    public synchronized void setTouchSlop(int touchSlop) {
        this.touchSlop = touchSlop;
    }

    public synchronized void setAnnotationEnabled(boolean annotationEnabled) {
        this.annotationEnabled = annotationEnabled;
    }

    public synchronized void setViewOnly(boolean viewOnly) {
        this.viewOnly = viewOnly;
    }

    public synchronized void setKeyStrokeEnabled(boolean keyStrokeEnabled) {
        this.keyStrokeEnabled = keyStrokeEnabled;
    }

    public synchronized void setLocalScreen(int width, int height, int degree) {
        localWidth = width;
        localHeight = height;
        localDegree = degree;
    }

    public synchronized void setRemoteScreen(int width, int height, int degree) {
        remoteWidth = width;
        remoteHeight = height;
        remoteDegree = degree;
    }

    /**
     * Maps a point of the remote frame to the local display, clamped to the display. Without both
     * sizes the point is taken as it is.
     */
    private PointF toLocal(int x, int y) {
        if (remoteWidth <= 0 || remoteHeight <= 0 || localWidth <= 0 || localHeight <= 0) {
            return new PointF(x, y);
        }
        final float u = (float) x / remoteWidth;
        final float v = (float) y / remoteHeight;
        final float lu;
        final float lv;
        switch (RotationUtils.normalizeDegree(localDegree - remoteDegree)) {
            case 90:
                lu = v;
                lv = 1 - u;
                break;
            case 180:
                lu = 1 - u;
                lv = 1 - v;
                break;
            case 270:
                lu = 1 - v;
                lv = u;
                break;
            default:
                lu = u;
                lv = v;
                break;
        }
        return new PointF(Math.max(0, Math.min(localWidth - 1, lu * localWidth)),
                Math.max(0, Math.min(localHeight - 1, lv * localHeight)));
    }

    @Override
    public synchronized void onPointer(int device, int action, int x, int y, int index) {
        final PointF point = toLocal(x, y);
        final long now = SystemClock.uptimeMillis();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && pointers.size() == 1) {
            // The gesture's end is its last pointer's, whatever index names it (a pointer index
            // is 0 once the first finger is up), so the sink never keeps a finger down.
            index = pointers.keyAt(0);
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointers.clear();
                touchDownTime = now;
                pointers.put(index, point);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pointers.indexOfKey(index) < 0 && action != MotionEvent.ACTION_POINTER_DOWN) {
                    LOG.debug("Pointer {} action {} without down", index, action);
                    return;
                }
                pointers.put(index, point);
                break;
            default:
                LOG.debug("Drop pointer action {}", action);
                return;
        }

        int eventAction = action;
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            eventAction |= pointers.indexOfKey(index) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        final MotionEvent event = obtainTouch(touchDownTime, now, eventAction);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pointers.clear();
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            pointers.remove(index);
        }
        dispatchTouch(event);
    }

    private MotionEvent obtainTouch(long downTime, long eventTime, int action) {
        final int count = pointers.size();
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointers.keyAt(i);
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers.valueAt(i).x;
            coords[i].y = pointers.valueAt(i).y;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        return MotionEvent.obtain(downTime, eventTime, action, count, properties, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private void dispatchTouch(MotionEvent event) {
        if (annotationEnabled && annotationSink != null) {
            annotationSink.releaseMotion(event);
        } else if (viewOnly || viewSink == null) {
            event.recycle();
        } else {
            viewSink.releaseMotion(event);
        }
    }

    private void dispatchMouse(MotionEvent event) {
        if (annotationEnabled && annotationSink != null) {
            annotationSink.recycleMotion(event);
        } else if (viewOnly || viewSink == null) {
            event.recycle();
        } else {
            viewSink.recycleMotion(event);
        }
    }

    @Override
    public synchronized void onMotion(int device, int action, int x, int y) {
        final PointF point = toLocal(x, y);
        mouse.set(point);
        final long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mousePressed = true;
            beyondSlop = false;
            mouseDown.set(point);
            mouseDownTime = now;
        } else if (action == MotionEvent.ACTION_MOVE && !mousePressed) {
            return;
        }

        if (touchpadMode) {
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                    && action != MotionEvent.ACTION_UP) {
                return;
            }
            if (action == MotionEvent.ACTION_MOVE && !beyondSlop) {
                beyondSlop = Math.hypot(point.x - mouseDown.x, point.y - mouseDown.y) > touchSlop;
                if (!beyondSlop) {
                    return;
                }
            }
            pointers.clear();
            pointers.put(0, action == MotionEvent.ACTION_MOVE || beyondSlop ? point : mouseDown);
            final MotionEvent event = obtainTouch(mouseDownTime, now, action);
            pointers.clear();
            dispatchTouch(event);
        } else {
            final MotionEvent event = MotionEvent.obtain(mousePressed ? mouseDownTime : now, now,
                    action, point.x, point.y, 0);
            event.setSource(InputDevice.SOURCE_MOUSE);
            dispatchMouse(event);
        }

        if (action == MotionEvent.ACTION_UP) {
            mousePressed = false;
        }
    }

    /**
     * A scroll of the mouse wheel at the mouse position; action names the axis
     * (AXIS_VSCROLL or AXIS_HSCROLL) and value the steps.
     */
    @Override
    public synchronized void onAxis(int device, int action, int value) {
        if (action != MotionEvent.AXIS_VSCROLL && action != MotionEvent.AXIS_HSCROLL) {
            LOG.debug("Drop axis {}", action);
            return;
        }
        final MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        final MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = mouse.x;
        coords[0].y = mouse.y;
        coords[0].setAxisValue(action, value);
        final long now = SystemClock.uptimeMillis();
        dispatchMouse(MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, properties, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0));
    }

    /**
     * flag is the meta state. A key code of 0 with a character types that character.
     */
    @Override
    public synchronized void onKey(int device, int action, int unicode, int keyCode, int flag) {
        if (action == KeyEvent.ACTION_DOWN && keyListener != null && keyListener.test(keyCode, flag)) {
            return;
        }
        if (!keyStrokeEnabled || viewOnly || viewSink == null) {
            return;
        }
        if (InputCodes.isExtended(keyCode)) {
            LOG.debug("Drop extended key {}", keyCode);
            return;
        }
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            if (unicode != 0 && action == KeyEvent.ACTION_DOWN) {
                typeText(Character.toChars(unicode));
            }
            return;
        }
        final long now = SystemClock.uptimeMillis();
        viewSink.consumeKey(new KeyEvent(now, now, action, keyCode, 0, flag,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
    }

    private void typeText(char[] text) {
        if (viewSink.consumeText(text)) {
            return;
        }
        final KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text);
        if (events == null) {
            LOG.debug("No keys type {}", new String(text));
            return;
        }
        for (KeyEvent event : events) {
            viewSink.consumeKey(event);
        }
    }
}
