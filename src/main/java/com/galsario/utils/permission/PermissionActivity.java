/*
 * Keeps a process-wide list of live permission activities so that finishAll can close each of them
 * together with its task. Each activity adds its own callback in onCreate and removes it in
 * onDestroy, and both steps and finishAll lock the same list, so entries exist only between those
 * two calls.
 */
package com.galsario.utils.permission;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionActivity extends Activity {
    /**
     * Static so finishAll can reach every live instance; all access goes through synchronized
     * blocks on this list.
     */
    private static final List<FinishCallback> pendingFinishers = new ArrayList<>();

    public static void finishAll() {
        synchronized (pendingFinishers) {
            for (FinishCallback finisher : pendingFinishers) {
                finisher.finish();
            }
        }
    }

    public interface FinishCallback {
        void finish();
    }

    private final Logger logger = LoggerFactory.getLogger("ST-Utils");

    private final FinishCallback finisher = new FinishCallback() {
        @Override
        public void finish() {
            finishAndRemoveTask();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");
        synchronized (pendingFinishers) {
            pendingFinishers.add(finisher);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.trace("");
        synchronized (pendingFinishers) {
            pendingFinishers.remove(finisher);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.trace("");
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.trace("");
    }
}
