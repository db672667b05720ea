/*
 * Feeds motion events from an input sink into a full-screen overlay window that draws them.
 * releaseMotion and recycleMotion only queue messages on a Handler, which uses the main looper by
 * default. All window and view work happens in handleMessage on that looper. The constructor
 * queues MSG_INIT first, so the views exist before any later message or posted mode change runs.
 * The window is added on the first touch message if overlay permission is held, and removed by the
 * hide action.
 */
package com.galsario.streamer.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.galsario.streamer.device.InputEventSink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlayWindowController extends InputEventSink implements Handler.Callback {
    private final Logger logger = LoggerFactory.getLogger("ST-SOS");

    private final Context context;
    private final Handler handler;

    private LaserOverlayView overlayView;
    private OverlayRootLayout overlayContainer;
    private WindowManager windowManager;

    private static final int MSG_INIT = 11;
    private static final int MSG_MOVE_TOUCH = 12;
    private static final int MSG_DOWN_TOUCH = 13;
    private static final int MSG_UNUSED = 14;
    private static final int MSG_CLEAR = 15;
    private static final int MSG_HIDE = 16;

    public OverlayWindowController(@NonNull Context context) {
        this(context, Looper.getMainLooper());
    }

    public OverlayWindowController(@NonNull Context context, @NonNull Looper looper) {
        this.context = context;
        handler = new Handler(looper, this);
        handler.obtainMessage(MSG_INIT).sendToTarget();
    }

    private static OverlayRootLayout createContainer(Context context) {
        // NOT_TOUCHABLE lets touches reach the apps below, and NOT_FOCUSABLE leaves key input with
        // them. The overlay shows only the events passed in through the sink.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        int windowType;
        if (Build.VERSION.SDK_INT >= 26) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                flags,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.START;
        // From Android 12 the system blocks touches passing through another app's overlay whose
        // alpha is above 0.8, so the window is kept at that value.
        if (Build.VERSION.SDK_INT > 30) {
            params.alpha = 0.8f;
        }

        final OverlayRootLayout view = new OverlayRootLayout(context);
        view.setLayoutParams(params);
        view.setFitsSystemWindows(true);
        return view;
    }

    @MainThread
    private void removeOverlay() {
        // Guarded because removeView throws for a view the window manager does not hold, as with a
        // hide before any touch or a second hide.
        if (this.isAttached()) {
            windowManager.removeView(overlayContainer);
        }
    }

    @MainThread
    private void initOverlay() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        overlayView = new LaserOverlayView(context);
        overlayView.init();

        overlayContainer = createContainer(context);
        overlayContainer.addView(overlayView);
    }

    private boolean isAttached() {
        // Reads overlayContainer, so it must run after MSG_INIT.
        return overlayContainer.getParent() != null;
    }

    @MainThread
    private void attachOverlay() {
        if (this.isAttached()) {
            return;
        }

        // Without the permission the window is not added, but the event still reaches the view,
        // and the next touch tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(overlayContainer.getContext())) {
                logger.error("Overlay permission not granted");
                return;
            }
        }

        try {
            windowManager.addView(overlayContainer, overlayContainer.getLayoutParams());
        } catch (Throwable e) {
            // Failures are logged, not rethrown, so the next touch message retries the add.
            logger.error("Unable to add overlay window\n", e);
        }
    }


    @Override
    public void consumeKey(KeyEvent event) {

    }


    @Override
    public void releaseMotion(MotionEvent event) {
        // The view recycles the event once handled, so the caller must not reuse it after this
        // call.
        Message msg = handler.obtainMessage(MSG_DOWN_TOUCH, event);
        msg.sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_INIT:
            initOverlay();
            break;
        case MSG_MOVE_TOUCH:
        case MSG_DOWN_TOUCH:
            attachOverlay();
            overlayView.handleTouch((MotionEvent) msg.obj);
            break;
        case MSG_CLEAR:
            overlayView.clear();
            break;
        case MSG_HIDE:
            overlayView.clear();
            removeOverlay();
            break;

        default:
            break;
        }
        // Returning false lets Handler.handleMessage run too, which does nothing in a plain
        // Handler.
        return false;
    }

    @Override
    public void recycleMotion(MotionEvent event) {
        Message msg = handler.obtainMessage(MSG_MOVE_TOUCH, event);
        msg.sendToTarget();
    }

    /**
     * Every mode change is queued on the handler's looper, after MSG_INIT. ON only clears the
     * strokes and keeps the laser setting. UNSET does nothing here.
     */
    public void setOverlayMode(@OverlayMode.OverlayModeDef int action) {
        switch (action) {
        case OverlayMode.MODE_LASER:
            handler.post(() -> overlayView.setLaserMode(true));
            break;
        case OverlayMode.MODE_ON:
            handler.sendEmptyMessage(MSG_CLEAR);
            break;
        case OverlayMode.MODE_OFF:
            handler.post(() -> overlayView.setLaserMode(false));
            break;
        // Hide action: clears the strokes and removes the window. The next touch adds the window
        // again.
        case 3:
            handler.sendEmptyMessage(MSG_HIDE);
            break;
        }
    }
}
