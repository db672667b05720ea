package com.galsario.streamer.service;

import androidx.annotation.CallSuper;

import com.galsario.streamer.StreamerGlobal;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sesssion path registry for session-scoped root paths
 *
 */
public class SessionPathRegistry {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    /**
     * Holds one path per key. Registering a key again replaces its path without sending REMOVE for
     * the old one.
     */
    private final Map<String, String> paths= new HashMap<>();
    private final StreamerGlobal globals;

    protected SessionPathRegistry(StreamerGlobal globals) {
        logger.trace("");
        this.globals = globals;
    }

    /**
     * Register session-scoped root path for the specified {@code key}
     */
    public synchronized void register(String key, String path) {
        logger.trace("name:<{}> path:<{}>", key, path);
        paths.put(key, path);
        // The path is recorded in the map before it is handed to globals.
        globals.configFilePath(StreamerGlobal.ConfigFileType.ROOT, path, key);
    }

    public void init() {
        logger.trace("");
    }

    /**
     * Remove all session-scoped paths
     */
    @CallSuper
    public synchronized void removeAll() {
        logger.trace("");
        // Sends REMOVE for every registered path, then empties the map.
        for (String key : paths.keySet()) {
            globals.configFilePath(StreamerGlobal.ConfigFileType.REMOVE, paths.get(key), key);
        }
        paths.clear();
    }

    /**
     * Remove un-used session-scoped path only if it exists in the registration list
     */
    public synchronized void remove(String key) {
        logger.trace("name:<{}>", key);
        // Keys that were never registered are ignored.
        if (paths.containsKey(key)) {
            globals.configFilePath(StreamerGlobal.ConfigFileType.REMOVE, paths.remove(key), key);
        }
    }

    public interface PathRegistryProvider {
        SessionPathRegistry getRegistry();
    }

}
