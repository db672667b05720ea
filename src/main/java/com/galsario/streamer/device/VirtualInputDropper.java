/*
 * Serves as motion, touch and key listener for views and consumes events whose device id is zero
 * or negative by returning true, so the view does not handle them further. Events from real
 * devices return false and go on to normal handling. For consumed events, the listener's onDrop is
 * called only on release actions, not for every event in a gesture or key press.
 */
package com.galsario.streamer.device;

import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Consumes input events coming from virtual devices (device id &lt;= 0) and notifies
 * the listener when such an event ends.</p>
 */
public final class VirtualInputDropper implements View.OnGenericMotionListener,
        View.OnTouchListener, View.OnKeyListener {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Input");

    private final DropListener listener;

    public VirtualInputDropper(final DropListener listener) {
        LOG.trace("listener:{}", listener);
        this.listener = listener;
    }

    private boolean isKeyRelease(final KeyEvent event) {
        // Besides ACTION_UP, the raw action value 3 also counts as a key release.
        return event.getAction() == KeyEvent.ACTION_UP ||
                event.getAction() == 3;
    }

    private boolean isMotionRelease(final MotionEvent event) {
        // ACTION_CANCEL counts as well, so an aborted gesture still reports one drop.
        return event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL;
    }

    private boolean isVirtual(final InputEvent event) {
        return event.getDeviceId() <= 0;
    }

    @Override
    public boolean onGenericMotion(final View v, final MotionEvent event) {
        LOG.trace("v:{} event:{}", v, event);

        if (isVirtual(event)) {
            // The listener may be null; events are then still dropped but nobody is notified.
            if (listener != null && isMotionRelease(event)) {
                LOG.trace("");
                listener.onDrop(v);
            }

            LOG.trace("drop virtual event");
            return true;
        }
        return false;
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        LOG.trace("v:{} keyCode:{} event:{}",v,keyCode,event);
        if (isVirtual(event)) {
            if (listener != null && isKeyRelease(event)) {
                listener.onDrop(v);
            }
            LOG.trace("drop virtual event");
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        LOG.trace("v:{} event:{}",v,event);
        if (isVirtual(event)) {
            if (listener != null && isMotionRelease(event)) {
                listener.onDrop(v);
            }
            LOG.trace("drop virtual event");
            return true;
        }
        return false;
    }

    public interface DropListener {
        void onDrop(View view);
    }
}
