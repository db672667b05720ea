/*
 * Takes wake locks from the platform PowerManager. The two static helpers each take a fresh timed
 * lock that they do not keep, so the system drops it when its timeout passes. The instance methods
 * manage one untimed lock tagged ST:SESSION. acquire creates and takes it, choosing a dim-screen
 * lock when the ScreenOnRule asks for one and a CPU-only partial lock otherwise, and release lets
 * it go. Both instance methods are synchronized and use whether wakeLock is null to decide what to
 * do.
 */
package com.galsario.streamer.service;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WakeLockManager {
    private static final Logger         logger       = LoggerFactory.getLogger("ST-SRS");
    private final        PowerManager   powerManager;
    /**
     * Null when no lock is held. acquire sets it and release clears it.
     */
    private              WakeLock       wakeLock;
    /**
     * Consulted only when acquire creates a lock. A change in its answer afterwards does not
     * switch the held lock's type.
     */
    private final        ScreenOnRule   rule;

    public interface ScreenOnRule {
        boolean shouldKeepScreenOn();
    }

    public WakeLockManager(Context context, ScreenOnRule rule) {
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.rule = rule;

    }

    public static void acquireScreenWakeLock(Context ctx) {
        logger.info("Acquire wake lock");
        final PowerManager pm  = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and ON_AFTER_RELEASE
        // keeps it lit a little after the lock ends.
        final int          flag = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE;
        final WakeLock     lock = pm.newWakeLock(flag, "ST:SCREEN");
        // The lock is not stored, so the 15,000 ms timeout is the only way it ends. Each call adds
        // another lock.
        lock.acquire(15000);
    }

    public static void acquireCpuWakeLock(Context ctx) {
        logger.info("Acquire cpu lock");
        final PowerManager pm   = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        final WakeLock     lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ST:WAKE");
        // A 5,000 ms CPU-only lock that ends by timeout alone; nothing holds a reference to
        // release it earlier.
        lock.acquire(5000);
    }

    public synchronized void acquire() {
        // A second acquire while one is held keeps the existing lock and only logs, so acquire and
        // release do not nest.
        if (wakeLock != null) {
            logger.warn("WakeLock leaks");
        } else {
            logger.info("Acquire cpu lock");

            int flag = PowerManager.PARTIAL_WAKE_LOCK;

            if (rule != null && rule.shouldKeepScreenOn()) {
                logger.info("Acquire screen lock");
                flag = PowerManager.SCREEN_DIM_WAKE_LOCK;
            }

            wakeLock = powerManager.newWakeLock(flag, "ST:SESSION");

            // Untimed: the lock stays held until release() runs, including through finalize.
            wakeLock.acquire();
        }
    }

    public synchronized void release() {
        // Calling release with nothing held does nothing, so extra calls and the finalize call are
        // harmless.
        if (wakeLock != null) {
            logger.info("Release the screen/cpu lock");

            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }
}
