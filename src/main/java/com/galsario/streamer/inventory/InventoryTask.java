/*
 * Runnable that, once configure has supplied a DeviceInfoProvider and InventoryStorage, builds an
 * InventoryJson report, serializes it with the shared Gson instance and passes the JSON text to
 * saveInventory; unconfigured, run only logs and returns.
 */
package com.galsario.streamer.inventory;

import com.galsario.lookup.utils.GsonHolder;
import com.galsario.streamer.json.InventoryJson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryTask implements Runnable {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private InventoryStorage policy;
    private DeviceInfoProvider provider;
    private boolean running;

    /**
     * Returns this so configuration can be chained.
     */
    public InventoryTask configure(DeviceInfoProvider provider, InventoryStorage policy) {
        this.policy = policy;
        this.provider = provider;
        return this;
    }

    /**
     * Set at the start of run and cleared when run returns.
     */
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        this.running = true;
        if (policy == null || provider == null) {
            logger.warn("please config task!");
            this.running = false;
            return;
        }
        InventoryJson report = policy.buildInventory(provider);

        String content = GsonHolder.getGson().toJson(report);

        policy.saveInventory(content);
        this.running = false;
    }
}
