/*
 * Runs ActivityRequest entries one at a time in enqueue order, each with an optional timeout
 * scheduled on a single background thread. startNext begins the head entry; the entry reports back
 * through onComplete, which removes it, cancels its timeout and either starts the next one or
 * drops the rest of the queue. Requests can carry a tag so cancelByTag can remove one of them.
 */
package com.galsario.utils.permission;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionRequestQueue implements ActivityRequest.CompletionListener {
    private final Logger logger = LoggerFactory.getLogger("ST-Utils");

    /**
     * queue and tags are parallel lists: the tag at each index belongs to the request at the same
     * index, so every add and remove touches both under the queue lock.
     */
    private final List<ActivityRequest> queue = new ArrayList<>();
    private final List<String> tags = new ArrayList<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private final Context context;
    private ScheduledFuture<?> timeoutTask;
    private ActivityRequest current;
    /**
     * Seconds used when the current request supplies no value of its own; zero or below schedules
     * no timeout.
     */
    private int defaultTimeout = 20;

    /**
     * Called once per {@link ActivityRequest} after it's completed
     */
    @Override
    public void onComplete(ActivityRequest entry, boolean success) {
        logger.debug("Permission entry {} {}", entry, success ? "succeeded" : "failed");

        dequeue(entry);

        if (timeoutTask != null) {
            timeoutTask.cancel(true);
        }

        if (current != null) {
            current.setListener(null);
            current = null;
        }

        // A request that fails but has isFinishOnResult true still lets the next entry start; a
        // failure without it cancels all remaining entries.
        if (success || entry.isFinishOnResult()) {
            startNext();
        } else {
            // stop starting next
            clear();
            logger.debug("Permission entry aborted");
        }
    }

    public PermissionRequestQueue(Context context) {
        logger.trace("");
        this.context = context;
    }

    public PermissionRequestQueue enqueue(ActivityRequest entry) {
        return enqueueTagged(entry, null);
    }

    public PermissionRequestQueue enqueueTagged(ActivityRequest entry, @Nullable String tag) {
        logger.trace("entry:{}, tag:{}", entry, tag);
        // A null entry is ignored, leaving both lists unchanged.
        if (entry != null) {
            entry.setListener(this);
            synchronized (queue) {
                queue.add(entry);
                tags.add(tag);
            }
        }
        return this;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        executor.shutdown();
    }

    public void cancelAll() {
        logger.debug("Permission entry all canceled");
        synchronized (queue) {
            // current is cancelled and nulled here, so the clear call below does not send it a
            // second CANCEL.
            if (current != null) {
                current.onResult(ActivityRequest.ResultCode.CANCEL);
                current = null;
            }
            if (timeoutTask != null) {
                timeoutTask.cancel(false);
            }
        }
        clear();
    }

    public void cancelByTag(@Nullable String tag) {
        logger.trace("tag:{}", tag);
        if (tag == null) {
            return;
        }

        synchronized (queue) {
            // Only the first request carrying this tag is removed; later requests with the same
            // tag stay queued.
            int index = tags.indexOf(tag);
            if (index < 0) {
                return;
            }
            ActivityRequest entry = queue.get(index);
            if (entry == null) {
                return;
            }
            queue.remove(index);
            tags.remove(index);

            // A queued request that has not started is only dropped; the running one also gets
            // CANCEL and its timeout stopped.
            if (current != null && current == entry) {
                current.onResult(ActivityRequest.ResultCode.CANCEL);
                current = null;
                if (timeoutTask != null) {
                    timeoutTask.cancel(false);
                }
            }
        }
    }

    /**
     * Stops the currently waiting permission and clears the remaining queue
     */
    public PermissionRequestQueue clear() {
        logger.trace("");
        synchronized (queue) {
            if (current != null) {
                current.onResult(ActivityRequest.ResultCode.CANCEL);
            }
            queue.clear();
            tags.clear();
        }
        return this;
    }

    public boolean isActive() {
        return current != null;
    }

    /**
     * Removes a requested permission from the queue.
     */
    public PermissionRequestQueue dequeue(ActivityRequest entry) {
        logger.trace("entry:{}", entry);
        if (entry != null) {
            synchronized (queue) {
                int index = queue.indexOf(entry);
                if (index < 0) {
                    return this;
                }
                queue.remove(index);
                tags.remove(index);
            }
        }
        return this;
    }

    /**
     * @return whether a pending permission entry was started
     */
    public boolean startNext() {
        logger.trace("");
        synchronized (queue) {
            // The head is not removed here; onComplete removes it through dequeue once the request
            // reports back.
            if (!queue.isEmpty()) current = queue.get(0);
        }
        if (current != null) {
            Integer timeout = current.getResultCode();
            // The value from getResultCode is taken as seconds, with null falling back to
            // defaultTimeout; e.g. 20 gives a TIMEOUT result 20 seconds after start, while 0
            // schedules nothing.
            int retryTimeout = (timeout != null) ? timeout : defaultTimeout;

            logger.debug("Permission entry {} request with timeout {}", current, retryTimeout);

            if (retryTimeout > 0) {
                // Scheduled before start so a request that completes at once can still cancel it
                // in onComplete.
                timeoutTask = executor.schedule(timeoutRunnable, retryTimeout, TimeUnit.SECONDS);
            }
            current.start();

            return true;
        } else {
            logger.debug("Permission entry all finished");
            return false;
        }
    }

    /**
     * Runs on the executor thread and delivers TIMEOUT, under the queue lock, to whichever request
     * is current at that moment.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (queue) {
                if (current != null) {
                    logger.debug("Permission entry {} timeout", current);
                    current.onResult(ActivityRequest.ResultCode.TIMEOUT);
                }
            }
        }
    };

    @VisibleForTesting
    public PermissionRequestQueue setDefaultTimeout(int timeout) {
        logger.trace("timeout:{}", timeout);
        this.defaultTimeout = timeout;
        return this;
    }
}
