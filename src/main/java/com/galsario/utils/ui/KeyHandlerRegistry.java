package com.galsario.utils.ui;

import androidx.fragment.app.u_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one handler per key code, and registering again replaces the previous handler.
 */
public class KeyHandlerRegistry {
    private final Map<Integer, KeyHandler> handlers = new HashMap<>();

    /**
     * Returns false when no handler is registered for the key; otherwise returns the handler's
     * result.
     */
    public boolean dispatchSecondary(u_2 ui, int keyCode) {
        final KeyHandler handler = handlers.get(keyCode);
        if (handler != null) {
            return handler.onSecondary(ui);
        }
        return false;
    }

    public boolean dispatchPrimary(u_2 ui, int keyCode) {
        final KeyHandler handler = handlers.get(keyCode);
        if (handler != null) {
            return handler.onPrimary(ui);
        }
        return false;
    }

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
        boolean onPrimary(u_2 ui);

        boolean onSecondary(u_2 ui);
    }
}
