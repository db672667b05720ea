/*
 * Passes every sink callback unchanged to a configurable next sink, forming a chain. With no next
 * sink, motion events are neither released nor recycled here, unlike the base sink, and text
 * reports as not consumed.
 */
package com.galsario.streamer.device;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An {@link InputEventSink} that forwards every event to the next sink, if one is set.</p>
 */
public class ForwardingEventSink extends InputEventSink {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Input");

    /** The next sink in the chain */
    private InputEventSink next;

    public ForwardingEventSink(final InputEventSink next) {
        setNext(next);
    }

    @Override
    public void releaseMotion(final MotionEvent evt) {
        if (next != null) {
            next.releaseMotion(evt);
        }
    }

    @Override
    public void consumeKey(final KeyEvent evt) {
        if (next != null) {
            next.consumeKey(evt);
        }
    }

    @Override
    public boolean consumeText(final char[] text) {
        if (next != null) {
            return next.consumeText(text);
        }
        return false;
    }

    @Override
    public void recycleMotion(final MotionEvent evt) {
        if (next != null) {
            next.recycleMotion(evt);
        }
    }

    /**
     * Returns this so the next link can be swapped in a fluent call; passing null turns every
     * callback into a no-op and makes consumeText return false.
     */
    public ForwardingEventSink setNext(final InputEventSink next) {
        this.next = next;
        return this;
    }
}
