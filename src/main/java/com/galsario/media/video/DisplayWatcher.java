/*
 * Reports the real pixel size and rotation of displays to listeners that are held only through
 * weak references. startWatching registers one DisplayManager listener and at once delivers the
 * current values for every display that has a target, either posted to the handler or inline. On
 * each later change event every target is offered the new values, and a target forwards them only
 * for its own display and only when width, height or rotation differ from what it last saw.
 * Targets whose listener was garbage collected are dropped on the next change event, and display
 * added and removed events are ignored.
 */
package com.galsario.media.video;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add support of listening to multiple display
 */
@RequiresApi(api = 17)
public class DisplayWatcher {
    private final Logger logger = LoggerFactory.getLogger("ST-Media");

    private final DisplayManager displayManager;
    /**
     * Remembers the listener last passed to setWeakListener so that a later setWeakListener(null)
     * can find and remove it.
     */
    private WeakReference<SizeListener> listenerRef;
    /**
     * Targets are keyed by the listener's hashCode, so registering the same listener again
     * replaces its earlier target, display id included.
     */
    private final Map<Integer, DisplayTarget> targets = new HashMap<>();

    private class DisplayTarget {
        private final int displayId;
        private final WeakReference<SizeListener> listenerRef;
        /**
         * Width, height and rotation start at zero, so the first update for a display of any
         * nonzero size always reaches the listener.
         */
        private int width;
        private int height;
        private int rotation;

        public DisplayTarget(int displayId, SizeListener listener) {
            this.displayId = displayId;
            this.listenerRef = new WeakReference(listener);
        }

        public void update(int displayId, int width, int height, int rotation) {
            // Every target is offered every change event, so events for other displays are dropped
            // here.
            if (this.displayId != displayId) {
                return;
            }
            if ((this.width != width) || (this.height != height) || (this.rotation != rotation)) {
                this.width = width;
                this.height = height;
                this.rotation = rotation;
                logger.debug("Display:{} size:{}x{} rotation:{}", displayId, width, height, rotation);
                if (listenerRef.get() != null) {
                    listenerRef.get().onDisplayResized(displayId, width, height, rotation);
                }
            }
        }

        public boolean isListenerAlive() {
            return listenerRef.get() != null;
        }
    }

    public interface SizeListener {
        /**
         * Listen the display w/h w/o rotation
         * The w/h specify the dimension of the image rotated <i>rotation</i> quarter turns clockwise
         *
         * @param width    dimension of display when image is not rotated
         * @param height   dimension of display when image is not rotated
         * @param rotation quarter turns of the view rotated clockwise (Surface.ROTATION_0 to ROTATION_270)
         */
        void onDisplayResized(int displayId, int width, int height, int rotation);
    }

    public DisplayWatcher(Context context) {
        logger.trace("");
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    private void dispatchDisplayChanged(Integer displayId) {
        displayListener.onDisplayChanged(displayId);
    }

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // getDisplay returns null for an id that is not a current display, and then no target
            // is touched.
            final Display display = displayManager.getDisplay(displayId);

            if (display == null)
                return;

            final Point size = new Point();
            // The real size is the full display size, not reduced by system decoration areas; the
            // rotation is read again for each target.
            display.getRealSize(size);

            // iterator removal avoids ConcurrentModificationException when dropping dead listeners
            for (Iterator<Integer> it = targets.keySet().iterator(); it.hasNext(); ) {
                final Integer key = it.next();
                final DisplayTarget target = targets.get(key);
                if (target != null) {
                    if (target.isListenerAlive()) {
                        target.update(
                                displayId,
                                size.x, size.y,
                                display.getRotation());
                    } else {
                        it.remove();
                    }
                }
            }
        }
    };

    public DisplayWatcher addListener(@NonNull SizeListener listener) {
        return addListenerForDisplay(listener, Display.DEFAULT_DISPLAY);
    }

    /**
     * Only a weak reference to the listener is kept, so the caller must hold the listener strongly
     * or it is dropped at the next change event; nothing is delivered to it until startWatching
     * runs or the display changes.
     */
    public DisplayWatcher addListenerForDisplay(@NonNull SizeListener listener, int displayId) {
        logger.trace("cb:{} displayId:{}", listener, displayId);
        targets.put(listener.hashCode(), new DisplayTarget(displayId, listener));
        return this;
    }

    public DisplayWatcher clearListeners() {
        logger.trace("");
        targets.clear();
        return this;
    }

    public DisplayWatcher removeListener(@NonNull SizeListener listener) {
        logger.trace("cb:{}", listener);
        // Removal goes by hashCode, matching the key used when the listener was added.
        targets.remove(listener.hashCode());
        return this;
    }

    /**
     * To use listener as weak reference
     * Do remember to setWeakListener(null) to release the reference once the monitor is not used
     *
     * @param listener the callback function
     * @return always return DisplayWatcher itself
     */
    public DisplayWatcher setWeakListener(SizeListener listener) {
        // A non-null listener is both remembered and registered for the default display; null
        // removes the remembered listener only if it is still reachable, and the reference itself
        // is left in place.
        if (listener != null) {
            listenerRef = new WeakReference<>(listener);
            addListenerForDisplay(listener, Display.DEFAULT_DISPLAY);
        } else if (listenerRef != null && listenerRef.get() != null) {
            removeListener(listenerRef.get());
        }
        return this;
    }

    public DisplayWatcher startWatching(Handler handler) {
        logger.debug("DisplayManager start watching");

        displayManager.registerDisplayListener(displayListener, handler);

        // Collecting display ids into a set gives one initial dispatch per display even when
        // several listeners watch it, and each dispatch still updates all matching targets.
        final Set<Integer> displayIds = new HashSet<>();
        for (Integer key : targets.keySet()) {
            final DisplayTarget target = targets.get(key);
            if (target != null) {
                displayIds.add(target.displayId);
            }
        }
        for (Integer displayId : displayIds) {
            // When the handler belongs to another thread, the initial values are posted so they
            // arrive on the same thread as later DisplayManager events; otherwise they are
            // delivered before this method returns.
            if (handler != null && handler.getLooper().getThread() != Thread.currentThread()) {
                handler.post(() -> dispatchDisplayChanged(displayId));
            } else {
                displayListener.onDisplayChanged(displayId);
            }
        }
        return this;
    }

    public DisplayWatcher stopWatching() {
        logger.debug("DisplayManager stop watching");

        // Targets and their last seen values are kept, so after a restart only listeners whose
        // display values differ from the stored ones are called again.
        displayManager.unregisterDisplayListener(displayListener);

        return this;
    }
}
