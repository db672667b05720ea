package com.galsario.streamer.addon;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.Path;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.RequiresApi;

import com.galsario.streamer.device.InputEventSink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injects input through the connected {@link AccessibilityInputProvider.CustomAccessibilityService}:
 * a touch from DOWN to UP becomes one gesture stroke, and the navigation keys become global
 * actions. Events arriving while the service is not connected are dropped.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class AccessibilityInputEventSink extends InputEventSink {
    private static final Logger logger = LoggerFactory.getLogger("ST-Input");

    private final Context context;
    private Path path;
    private long downTime;

    public AccessibilityInputEventSink(Context context) {
        this.context = context;
    }

    private static AccessibilityService getService() {
        return AccessibilityInputProvider.CustomAccessibilityService.getObservable().getValue();
    }

    @Override
    public void releaseMotion(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path = new Path();
                path.moveTo(x, y);
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_MOVE:
                if (path != null) {
                    path.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (path != null) {
                    path.lineTo(x, y);
                    dispatchStroke(path, Math.max(1, event.getEventTime() - downTime));
                    path = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                path = null;
                break;
        }
        event.recycle();
    }

    private void dispatchStroke(Path stroke, long duration) {
        final AccessibilityService service = getService();
        if (service == null) {
            logger.warn("Accessibility service not connected, drop gesture");
            return;
        }
        final GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(stroke, 0, duration))
                .build();
        if (!service.dispatchGesture(gesture, null, null)) {
            logger.warn("Gesture rejected");
        }
    }

    @Override
    public void consumeKey(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return;
        }
        final int action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                action = AccessibilityService.GLOBAL_ACTION_BACK;
                break;
            case KeyEvent.KEYCODE_HOME:
                action = AccessibilityService.GLOBAL_ACTION_HOME;
                break;
            case KeyEvent.KEYCODE_APP_SWITCH:
                action = AccessibilityService.GLOBAL_ACTION_RECENTS;
                break;
            case KeyEvent.KEYCODE_NOTIFICATION:
                action = AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
                break;
            case KeyEvent.KEYCODE_POWER:
                action = AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
                break;
            default:
                logger.debug("Key {} has no global action", event.getKeyCode());
                return;
        }
        final AccessibilityService service = getService();
        if (service == null) {
            logger.warn("Accessibility service not connected, drop key {}", event.getKeyCode());
            return;
        }
        service.performGlobalAction(action);
    }
}
