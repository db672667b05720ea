package com.galsario.streamer.device;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * <p>Base sink for input events. By default motion events are recycled and everything
 * else is ignored.</p>
 *
 * <p>Subclasses override the methods for the events they handle.</p>
 */
public class InputEventSink {

    /**
     * <p>Recycles the motion event.</p>
     *
     * @param event The event to dispatch.
     */
    public void releaseMotion(final MotionEvent event) {
        // Once recycled, the event must not be touched again. An override that keeps the event
        // takes over recycling it.
        event.recycle();
    }

    /**
     * <p>Captures a key event. The default does nothing.</p>
     *
     * @param event The actual event.
     */
    public void consumeKey(final KeyEvent event) {
        /* No operation */
    }

    /**
     * <p>Captures text from the input stream.</p>
     *
     * @param text The text in char's.
     * @return True if this text was consumed, false otherwise.
     */
    public boolean consumeText(final char[] text) {
        // The default consumes nothing, so callers see false for all text.
        return false;
    }

    /**
     * <p>Recycles the motion event.</p>
     *
     * @param event The event to dispatch.
     */
    public void recycleMotion(final MotionEvent event) {
        event.recycle();
    }

    public interface SinkProvider {
        InputEventSink getSink();
    }
}
