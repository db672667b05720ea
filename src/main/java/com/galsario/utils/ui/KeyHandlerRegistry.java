/*
 * Maps key codes to handlers that each have a primary and a secondary action, and dispatches a key
 * to the handler registered for it.
 */
package com.galsario.utils.ui;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

public class KeyHandlerRegistry {
    private final Map<Integer, KeyHandler> handlers = new HashMap<>();

    /**
     * Returns false when no handler is registered for the code; otherwise it returns the handler's
     * own result.
     */
    public boolean dispatchSecondary(FragmentActivity ui, int keyCode) {
        final KeyHandler handler = handlers.get(keyCode);
        if (handler != null) {
            return handler.onSecondary(ui);
        }
        return false;
    }

    public boolean dispatchPrimary(FragmentActivity ui, int keyCode) {
        final KeyHandler handler = handlers.get(keyCode);
        if (handler != null) {
            return handler.onPrimary(ui);
        }
        return false;
    }

    /**
     * A second registration for the same code replaces the first.
     */
    public void register(int keyCode, KeyHandler handler) {
        handlers.put(keyCode, handler);
    }

    public void clear() {
        handlers.clear();
    }

    public void unregister(int keyCode) {
        handlers.remove(keyCode);
    }

    public interface KeyHandler {
        boolean onPrimary(FragmentActivity ui);

        boolean onSecondary(FragmentActivity ui);
    }
}
