/*
 * Defines callbacks for pointer, motion, axis and key input, each tagged with a device number and
 * an action, plus a pass-through implementation that relays each callback unchanged to another
 * translator. The delegate is fixed at construction. With the no-argument constructor it stays
 * null and every callback is dropped, so a subclass that overrides some callbacks still forwards
 * or drops the others consistently.
 */
package com.galsario.streamer.device;

/**
 * Receives input events to be translated.
 */
public interface EventTranslator {

    /**
     * Translates a pointer event.
     */
    void onPointer(int device, int action, int x, int y, int index);

    /**
     * Translates a motion event.
     */
    void onMotion(int device, int action, int x, int y);

    /**
     * Translates an axis event.
     */
    void onAxis(int device, int action, int value);

    /**
     * Translates a key event.
     */
    void onKey(int device, int action, int unicode, int keyCode, int flag);

    /**
     * Forwards every call to the wrapped translator, if one is set.
     */
    class DelegatingTranslator implements EventTranslator {

        /**
         * Null means calls are discarded; nothing in this class changes it after construction.
         */
        private EventTranslator delegate;

        public DelegatingTranslator() {
            this.delegate = null;
        }

        public DelegatingTranslator(EventTranslator delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onPointer(int device, int action, int x, int y, int index) {
            if (delegate != null) {
                delegate.onPointer(device, action, x, y, index);
            }
        }

        @Override
        public void onMotion(int device, int action, int x, int y) {
            if (delegate != null) {
                delegate.onMotion(device, action, x, y);
            }
        }

        @Override
        public void onAxis(int device, int action, int value) {
            if (delegate != null) {
                delegate.onAxis(device, action, value);
            }
        }

        @Override
        public void onKey(int device, int action, int unicode, int keyCode, int flag) {
            if (delegate != null) {
                delegate.onKey(device, action, unicode, keyCode, flag);
            }
        }
    }
}
