/*
 * Draws one view for each active touch pointer in a full-screen overlay window and shows a toast
 * for key-up events; events reach it through the InputEventSink callbacks. Each event is posted to
 * a main-looper Handler, so all view and window work runs on the UI thread, whatever thread
 * delivers it. Pointer views come from the PointerViewAdapter and are kept per pointer id while
 * the pointer is down. When a pointer is released, its view goes to a reuse list, or, if the
 * adapter declines, to a pending set until releasePendingView is called. The window is added on a
 * first-finger ACTION_DOWN, and releasePendingView removes it on Marshmallow and later once no
 * active or pending views remain.
 */
package com.galsario.streamer.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.galsario.streamer.device.InputEventSink;

import java.util.ArrayList;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PointerOverlayController extends InputEventSink implements Handler.Callback {

    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final PointerViewAdapter pointerAdapter;
    private final KeyViewAdapter keyAdapter;

    private final WindowManager windowManager;
    private final FrameLayout overlayLayer;
    private final OverlayRootLayout overlayView;
    private final Handler handler;

    /**
     * Views for pointers that are currently down, keyed by MotionEvent pointer id.
     */
    private final SparseArray<View> pointerViews = new SparseArray<>();
    /**
     * Released views the adapter could not recycle yet; they stay in the layer until
     * releasePendingView moves them.
     */
    private final HashSet<View> pendingViews = new HashSet<>();
    /**
     * Detached views ready for reuse; acquirePointerView takes from the end of the list.
     */
    private final ArrayList<View> recycledViews = new ArrayList<>();

    /**
     * MSG_MOTION_QUEUED routes to dispatchPointerEvent and MSG_POINTER_EVENT to
     * handlePointerEvent; the two handlers do the same work.
     */
    private static final int MSG_MOTION_QUEUED = 10;
    private static final int MSG_POINTER_EVENT = 11;
    private static final int MSG_KEY_EVENT = 12;

    /**
     * Toast from the latest key up, cancelled before a newer one is shown so that only one is
     * visible.
     */
    private Toast currentToast;

    public PointerOverlayController(@NonNull Context uiContext,
                                    PointerViewAdapter pointerAdapter,
                                    KeyViewAdapter keyAdapter) {
        this.pointerAdapter = pointerAdapter;
        // The adapter gets this controller here so it can later call releasePendingView.
        pointerAdapter.attachController(this);

        this.keyAdapter = keyAdapter;

        windowManager = (WindowManager) uiContext.getSystemService(Context.WINDOW_SERVICE);
        overlayLayer = new FrameLayout(uiContext);
        overlayView = createOverlayView(uiContext);
        // overlayLayer is the root's only child and the parent of every pointer view.
        overlayView.addView(overlayLayer);

        // Bound to the main looper, so handleMessage and every view change run on the UI thread.
        handler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * Each active view goes through the normal recycle or pending decision; the map is cleared
     * only after the loop so that indexing stays valid while iterating.
     */
    private void recycleActivePointerViews() {
        final int pointersCount = pointerViews.size();
        for (int i = 0; i < pointersCount; i++) {
            releasePointerView(pointerViews.valueAt(i));
        }
        pointerViews.clear();
    }

    /**
     * Centres the view on the touch point through its margins: a touch at (300.6, 120.2) with a
     * 40x40 view gives margins 281 and 100. A view that has not been laid out reports zero size
     * and is first placed with its top-left corner on the point. The view must carry
     * FrameLayout.LayoutParams or the cast fails.
     */
    private void positionView(View pointerView, MotionEvent event, int pointerIndex) {
        final int touchX = Math.round(event.getX(pointerIndex));
        final int touchY = Math.round(event.getY(pointerIndex));

        final int viewWidth = pointerView.getWidth();
        final int viewHeight = pointerView.getHeight();
        FrameLayout.LayoutParams layoutParams
                = (FrameLayout.LayoutParams) pointerView.getLayoutParams();
        layoutParams.leftMargin = touchX - viewWidth / 2;
        layoutParams.topMargin = touchY - viewHeight / 2;
        pointerView.setLayoutParams(layoutParams);
    }

    private static boolean isMarshmallowOrLater() {
        return Build.VERSION_CODES.M <= Build.VERSION.SDK_INT;
    }

    private void addOverlayWindow() {
        if (isOverlayAttached()) {
            return;
        }

        // Without the overlay permission on API 23 and later, the window is not added, but pointer
        // views are still tracked in the layer.
        if (isMarshmallowOrLater() && !Settings.canDrawOverlays(overlayView.getContext())) {
            logger.error("Overlay permission not granted");
            return;
        }

        try {
            // Failures are logged rather than rethrown, so event handling continues without a
            // visible window.
            windowManager.addView(overlayView, overlayView.getLayoutParams());
        } catch (Throwable t) {
            logger.error("Unable to add overlay window\n", t);
        }
    }

    private static OverlayRootLayout createOverlayView(Context appContext) {
        final int windowType;
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; older releases use
        // TYPE_SYSTEM_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }

        final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                , PixelFormat.TRANSLUCENT
        );
        windowParams.gravity = Gravity.START | Gravity.TOP;
        // From API 31 the platform lets touches pass through another app's overlay only when its
        // opacity is at most 0.8, which this alpha meets.
        if (Build.VERSION.SDK_INT > 30) {
            windowParams.alpha = 0.8f;
        }

        final OverlayRootLayout view = new OverlayRootLayout(appContext);
        view.setLayoutParams(windowParams);
        // Lets the root receive the system window inset callbacks it stores for layout.
        view.setFitsSystemWindows(true);
        return view;
    }

    private View acquirePointerView() {
        // Reuses the most recently recycled view, and asks the adapter for a new one only when the
        // list is empty.
        if (recycledViews.isEmpty() && pointerAdapter != null) {
            return pointerAdapter.createPointerView(overlayLayer);
        } else {
            return recycledViews.remove(recycledViews.size() - 1);
        }
    }

    private int getPointerId(MotionEvent event, int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }

    private void removeOverlayWindow() {
        if (isOverlayAttached()) {
            windowManager.removeView(overlayView);
        }
    }

    private boolean isOverlayAttached() {
        // WindowManager.addView gives the root a parent, so a non-null parent means the window is
        // attached.
        return overlayView.getParent() != null;
    }

    private void releasePointerView(View pointerView) {
        // The adapter decides: an approved view is detached and reusable at once, while a declined
        // one stays visible in the pending set.
        if (pointerAdapter != null && pointerAdapter.canRecyclePointerView(pointerView)) {
            overlayLayer.removeView(pointerView);
            recycledViews.add(pointerView);
        } else {
            pendingViews.add(pointerView);
        }
    }

    private void moveAllPointers(MotionEvent event) {
        final int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            // Each pointer is repositioned by its own index in this event.
            pointerMove(event, i);
        }
    }

    private void pointerDown(MotionEvent event, int pointerIndex) {
        int pointerId = getPointerId(event, pointerIndex);
        View pointerView = pointerViews.get(pointerId);
        // A second down for the same id releases the old view first, so one id never maps to two
        // views.
        if (pointerView != null) {
            logger.warn("pointer already down: " + pointerId);
            removePointer(pointerId, pointerView);
        }

        pointerView = acquirePointerView();
        // The view is positioned before it is added, so its first layout already uses the margins.
        positionView(pointerView, event, pointerIndex);
        if (pointerAdapter != null) {
            pointerAdapter.onPointerViewAcquired(pointerView);
        }
        pointerViews.put(pointerId, pointerView);
        overlayLayer.addView(pointerView);
    }

    private void pointerMove(MotionEvent event, int pointerIndex) {
        int pointerId = getPointerId(event, pointerIndex);
        View pointerView = pointerViews.get(pointerId);
        if (pointerView == null) {
            logger.warn("pointer move without down event: " + pointerId);
            return;
        }
        positionView(pointerView, event, pointerIndex);
    }

    private void pointerUp(MotionEvent event, int pointerIndex) {
        final int pointerId = getPointerId(event, pointerIndex);
        View pointerView = pointerViews.get(pointerId);
        if (pointerView == null) {
            logger.warn("pointer up without down event: " + pointerId);
            return;
        }

        removePointer(pointerId, pointerView);
    }

    private void endAllPointers(MotionEvent event) {
        // On the final ACTION_UP, last positions are applied and then every view is released,
        // including any pointer that never got its own POINTER_UP.
        moveAllPointers(event);
        recycleActivePointerViews();
    }

    private void handlePointerEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The window is added only when the first finger goes down; other actions, such as
                // ACTION_CANCEL, are ignored apart from recycling.
                addOverlayWindow();
                pointerDown(event, 0);
                break;

            case MotionEvent.ACTION_MOVE:
                moveAllPointers(event);
                break;

            case MotionEvent.ACTION_UP:
                endAllPointers(event);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pointerDown(event, event.getActionIndex());
                break;

            case MotionEvent.ACTION_POINTER_UP:
                pointerUp(event, event.getActionIndex());
                break;
        }
        // The event is recycled here, so callers must not touch it after handing it over.
        event.recycle();
    }

    private void showKeyToast(KeyEvent keyEvent) {
        // only show toast on key up
        if (!(KeyEvent.ACTION_UP == keyEvent.getAction())) return;

        // Without a key adapter, or when it returns no view, no toast is shown.
        if (this.keyAdapter == null) return;

        final View toastView = this.keyAdapter.getKeyToastView(keyEvent);
        if (toastView == null) return;

        if (currentToast != null) {
            currentToast.cancel();
        }

        // A new Toast is built for each key, using the adapter's context and view.
        currentToast = new Toast(keyAdapter.getContext());
        currentToast.setDuration(Toast.LENGTH_LONG);
        currentToast.setView(toastView);
        currentToast.show();
    }

    private void dispatchPointerEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Same handling as handlePointerEvent, reached through recycleMotion.
            case MotionEvent.ACTION_DOWN: // process the first finger down
                // add window when first finger down
                addOverlayWindow();
                pointerDown(event, 0);
                break;

            case MotionEvent.ACTION_MOVE:
                moveAllPointers(event);
                break;

            case MotionEvent.ACTION_UP: // process all finger up
                endAllPointers(event);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pointerDown(event, event.getActionIndex());
                break;

            case MotionEvent.ACTION_POINTER_UP:
                pointerUp(event, event.getActionIndex());
                break;
        }
        event.recycle();
    }

    private void removePointer(int pointerId, View pointerView) {
        // The map entry is removed before release, so a pending view is no longer counted as
        // active.
        pointerViews.remove(pointerId);
        releasePointerView(pointerView);
    }

    @Override
    public void releaseMotion(MotionEvent event) {
        // Posts the event to the main thread; handlePointerEvent processes and recycles it there.
        handler.obtainMessage(MSG_POINTER_EVENT, event).sendToTarget();
    }

    @Override
    public void consumeKey(KeyEvent keyEvent) {
        handler.obtainMessage(MSG_KEY_EVENT, keyEvent).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_POINTER_EVENT:
                handlePointerEvent((MotionEvent) msg.obj);
                break;

            case MSG_MOTION_QUEUED:
                dispatchPointerEvent((MotionEvent) msg.obj);
                break;

            case MSG_KEY_EVENT:
                showKeyToast((KeyEvent) msg.obj);
                break;

            default:
                break;
        }
        // Returning false also lets the Handler's own handleMessage run, which does nothing for a
        // plain Handler.
        return false;
    }

    @Override
    public void recycleMotion(MotionEvent event) {
        // Posts the event for dispatchPointerEvent on the main thread.
        handler.obtainMessage(MSG_MOTION_QUEUED, event).sendToTarget();
    }

    /**
     * Release a pending view that marked as finished to recycle
     *
     * @param pointerView the view to release
     */
    public void releasePendingView(View pointerView) {
        // Views not in the pending set are logged and ignored, so a repeated release has no
        // effect.
        if (!pendingViews.remove(pointerView)) {
            logger.error("unknown pointer view holder: " + pointerView);
            return;
        }
        overlayLayer.removeView(pointerView);
        recycledViews.add(pointerView);
        // The window is removed only on API 23 and later, and only when no active or pending views
        // remain.
        if (isMarshmallowOrLater() && pendingViews.isEmpty() && pointerViews.size() == 0) {
            // all views are released, no need to keep window attached.
            removeOverlayWindow();
        }
    }
}
