package com.galsario.streamer;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.streamer.notification.Notification2;
import com.galsario.utils.observable.ObservableValue;
import com.galsario.utils.observable.Observer2;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the received notifications and schedules the removal of the earliest expiring one.
 * Observers are notified whenever the list of notifications changes.
 */
public final class NotificationScheduler extends ObservableValue<List<Notification2>> {
    /**
     * All instances of this class log through the shared "ST-SRS" logger name.
     */
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    /** Map of managed notifications */
    private final Map<Integer, Notification2> notifications = new ConcurrentHashMap<>();
    /** Removal listener for individual notifications */
    private RemovalListener removalListener;

    /** The executor to use for scheduling tasks */
    private ScheduledExecutorService executor;
    /** The currently scheduled task */
    private ScheduledFuture<?> scheduledTask;
    /** The handler to use for scheduling timeout tasks */
    private Handler handler;

    /** Interface for listening for removal events of individual notifications */
    public interface RemovalListener {
        /** Called when a notification is removed from the managed list due to expiry */
        void onNotificationRemoved(Notification2 notification);
    }

    /**
     * Finds the earliest notification to expire.
     *
     * @return The notification, or null if there are no notifications.
     */
    @Nullable
    private Notification2 findEarliestNotification() {
        // Result is the notification with the earliest until date. One without a date is kept only
        // until a dated one is seen, so it is returned only when none is dated.
        Notification2 earliest = null;
        Date earliestDate = null;

        // The lock serializes this scan with the other blocks that lock the same map: removal,
        // stop and the list getters.
        synchronized (notifications) {
            for (Map.Entry<Integer, Notification2> entry : notifications.entrySet()) {
                Notification2 notification = entry.getValue();
                Date notificationUntil = notification.getUtcUntil();
                if (earliestDate == null || (notificationUntil != null && notificationUntil.before(earliestDate))) {
                    earliestDate = notificationUntil;
                    earliest = notification;
                }
            }
        }

        return earliest;
    }

    /**
     * Removes the expired notifications, notifies the observers if any were removed
     * and schedules the next removal check.
     */
    private void removeExpired() {
        boolean hasRemoved = false;

        synchronized (notifications) {
            Iterator<Map.Entry<Integer, Notification2>> it = notifications.entrySet().iterator();
            while (it.hasNext()) {
                Notification2 notification = it.next().getValue();
                // Expiry is checked at scan time, so a scheduled run can also remove entries that
                // expired since the last check.
                if (notification.isExpired()) {
                    // Removing through the iterator drops the current entry while the scan goes on
                    // over the rest.
                    it.remove();
                    if (removalListener != null) {
                        // The listener runs once per expired notification, while the map lock is
                        // held.
                        removalListener.onNotificationRemoved(notification);
                    }
                    hasRemoved = true;
                }
            }
        }

        if (hasRemoved) {
            // Observers get one notification per pass, after all removals and outside the lock.
            notifyObservers();
        }

        // Reschedules even when nothing was removed, so a check always follows the next pending
        // expiry.
        scheduleNext(findEarliestNotification());
    }

    /** Runnable to use for the task executor. The run method simply checks for new notifications to remove. */
    private final Runnable refreshRunnable = () -> removeExpired();

    /**
     * Schedules a removal check for when the given notification expires, immediately if it has already expired.
     *
     * @param notification The notification to schedule, or null if nothing to schedule.
     */
    private void scheduleNext(Notification2 notification) {
        if (notification == null) { return; }
        Long remainingMs = notification.getRemainingMillis();
        // A null remaining time means there is no expiry to wait for, so no check is scheduled.
        if (remainingMs == null) { return; }

        // An overdue notification is clamped to an immediate check, e.g. -500 ms becomes 0.
        long actualDelay = Math.max(remainingMs, 0l);

        // Each mechanism replaces its own pending run, so each keeps at most one. With both set, a
        // check runs on each.
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, actualDelay);
        }

        if (executor != null) {
            if (scheduledTask != null) {
                // cancel(false) lets a check that is already running finish.
                scheduledTask.cancel(false);
            }
            scheduledTask = executor.schedule(refreshRunnable, actualDelay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sets a {@link RemovalListener} to be called when individual notifications are removed from the list (due to expiry).
     *
     * @param callback the callback to call. Can be null.
     */
    @androidx.annotation.VisibleForTesting
    public void setRemovalListener(RemovalListener callback) {
        removalListener = callback;
    }

    /**
     * Starts the scheduler with the given Looper. If notifications has already been set, it will schedule a removal check.
     *
     * @param looper The Looper to use for scheduling tasks.
     */
    public void start(Looper looper) {
        handler = new Handler(looper);
        // Notifications may arrive before start, so their expiry is scheduled as soon as a handler
        // exists.
        scheduleNext(findEarliestNotification());
    }

    /**
     * Updates the managed notifications with the received notifications and the backend status notification.
     *
     * @param push_notifications the received notifications.
     * @param be_status_notification the received backend status notification.
     */
    public void updateNotifications(@Nullable List<FulongNotificationJson> push_notifications, @Nullable FulongNotificationJson be_status_notification) {
        //New notifications received, parsing received notifications into a list
        List<Notification2> new_notifications = Notification2.fromJsonList(push_notifications);
        Notification2 be_status = Notification2.fromJson(be_status_notification);

        // Both inputs unparsable or absent leaves the current notifications, observers and
        // schedule untouched.
        if (new_notifications == null && be_status == null) {
            return;
        }
        if (new_notifications == null) { new_notifications = new ArrayList<Notification2>(); }

        // The backend status is added only if no pushed notification has the same id, so the
        // pushed copy wins.
        if (be_status != null) {
            boolean found = false;
            for (Notification2 n2 : new_notifications) {
                if (n2.isSameId(be_status)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                new_notifications.add(be_status);
            }
        }

        boolean shouldUpdate;
        // An empty result, e.g. an empty push list with no backend status, clears every managed
        // notification.
        if (new_notifications.isEmpty()) {
            notifications.clear();
            shouldUpdate = true;
        } else {
            shouldUpdate = false;
            // upsert notifications
            for (Notification2 n2_new : new_notifications) {
                int id = n2_new.getId();
                Notification2 n2_exist = notifications.get(id);
                if (n2_exist == null) {
                    if (n2_new.isExpired()) {
                        continue; // skip expired
                    }
                    notifications.put(id, n2_new);
                } else if (n2_exist.isExpired()){
                    // The expired entry is dropped, and the new one with this id takes its place
                    // unless it has expired too.
                    if (n2_new.isExpired()) {
                        notifications.remove(id); // remove expired
                    } else {
                        notifications.put(id, n2_new);
                    }
                } else if (n2_exist.equals(n2_new)) {
                    continue; // skip same
                } else {
                    // The read flag is carried over so a changed copy of a read notification stays
                    // read.
                    n2_new.setRead(n2_exist.isRead());
                    notifications.put(id, n2_new);
                }

                // Reached for every insert, removal or replacement; skipped entries leave the flag
                // unchanged.
                shouldUpdate = true;
            }
        }

        if (shouldUpdate) {
            notifyObservers();
            scheduleNext(findEarliestNotification());
        }
    }

    /**
     * Sets the executor. If it is not null, the next removal check is scheduled on it.
     *
     * @param executor The executor to use. Can be null.
     */
    public void setExecutor(ScheduledExecutorService executor) {
        this.executor = executor;
        if (executor != null) {
            scheduleNext(findEarliestNotification());
        }
    }

    /**
     * Notifies the observers that the given notification has been updated.
     *
     * @param notification the updated notification. Nothing is done if it is null.
     */
    public void onNotificationUpdated(@Nullable Notification2 notification) {
        if (notification == null) { return; }
        notifyObservers();
    }

    /**
     * Adds a new observer for this observable. If {@code observer} is not null and there are
     * already notifications, then this also calls {@link Observer2#onChanged} for the
     * new observer.
     */
    @Override
    public void addObserver(Observer2 observer) {
        super.addObserver(observer);

        // A late observer is told at once when there is already something to show; the value
        // passed is null.
        if (!notifications.isEmpty() && observer != null) { observer.onChanged(this, null); }
    }

    /**Clear the notifications and scheduled tasks, then notify the observers.*/
    public void stop() {
        synchronized (notifications) {
            notifications.clear();
            // Observers are notified while the map is locked and before pending checks are
            // cancelled.
            notifyObservers();
        }

        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
        }
    }

    /**Return a list of the notifications that have not expired.*/
    @NonNull
    public List<Notification2> getActiveNotifications() {
        // Returns a new list in map order, not sorted by expiry.
        ArrayList<Notification2> notifications_filter = new ArrayList<>();

        synchronized (notifications) {
            for (Map.Entry<Integer, Notification2> entry : notifications.entrySet()) {
                Notification2 notification = entry.getValue();
                if (!notification.isExpired()) {
                    notifications_filter.add(notification);
                }
            }
        }

        return notifications_filter;
    }

    /**Return a list of the unread notifications that have not expired.*/
    @NonNull
    public List<Notification2> getVisibleNotifications() {
        ArrayList<Notification2> notifications_filter = new ArrayList<>();

        synchronized (notifications) {
            for (Map.Entry<Integer, Notification2> entry : notifications.entrySet()) {
                Notification2 notification = entry.getValue();
                // Visible means both unread and not yet expired.
                if (!notification.isRead() && !notification.isExpired()) {
                    notifications_filter.add(notification);
                }
            }
        }

        return notifications_filter;
    }
}
