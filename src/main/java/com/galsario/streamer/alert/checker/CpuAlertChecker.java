/*
 * Raises cpu-usage alerts. Each bound profile item becomes a CpuAlertTask holding a percent
 * threshold and a duration in milliseconds. A handler on the alert looper samples CPU load every
 * ten seconds and passes it to each task. Threshold logic lives in UsageThresholdRule; the task
 * turns its state changes into stored records, saving a new event when an alert opens and result 1
 * with an ok time when it closes. Resetting stops sampling, saves result 101 for any open event
 * and drops all tasks.
 */
package com.galsario.streamer.alert.checker;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.galsario.fulong.json.FulongAlertProfileJson;
import com.galsario.streamer.alert.AlertEvent;
import com.galsario.streamer.alert.AlertRepository;
import com.galsario.streamer.alert.AlertRule;
import com.galsario.streamer.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpuAlertChecker extends AlertRule implements Handler.Callback {
    private static final Logger log = LoggerFactory.getLogger("ST-Alert");

    /**
     * Used as the handler message code, not as a delay; the first tick is sent 100 ms after
     * binding.
     */
    private static final int TICK_MS = 100;
    private static final int CHECK_INTERVAL_MS = 10 * 1_000;

    private final AlertRepository eventRepo;
    private final Handler handler;
    private final Map<String, CpuAlertTask> tasks;

    @Override
    protected String getType() {
        return "cpu";
    }

    public CpuAlertChecker(AlertRepository eventRepo, Looper looper) {
        this.eventRepo = eventRepo;
        this.tasks = new HashMap<>();
        this.handler = new Handler(looper, this);
    }

    @Override
    public void bind(String profileId, String alertId, FulongAlertProfileJson.Item item) {
        log.trace("");

        super.bind(profileId, alertId, item);

        // If parsing or the event lookup throws, this alert is skipped and no task is added for
        // it.
        try {
            float over = CommonUtils.parsePercent(item.getOver());
            long duration = item.getTime();
            log.trace("over:{}, for:{}", over, duration);

            // A stored event for this alert id means the alert was already open, so the task
            // starts overloaded and can close that event later. The item time is in seconds: a
            // time of 60 becomes a duration of 60000 ms.
            AlertEvent event = eventRepo.findEvent(alertId);
            CpuAlertTask task = new CpuAlertTask(eventRepo, getType(), profileId, alertId, over, duration * 1_000, event);
            this.tasks.put(alertId, task);
        } catch (Exception ignore) {
        }

        // Pending ticks are removed first, so repeated bind calls restart the single tick loop
        // instead of running loops in parallel.
        if (tasks.size() > 0) {
            handler.removeMessages(TICK_MS);
            handler.sendEmptyMessageDelayed(TICK_MS, 100);
        }
    }

    @Override
    public void onReset() {
        log.trace("");

        super.onReset();
        // Cancelling the pending tick stops the sampling loop; each task then saves result 101 for
        // its open event before the map is cleared.
        handler.removeMessages(TICK_MS);
        for (String alertId : tasks.keySet()) {
            CpuAlertTask task = tasks.get(alertId);
            if (task != null) {
                task.reset();
            }
        }
        tasks.clear();
    }

    private float readCpuLoad() {
        // The reading is divided by 100, so a value of 85 becomes 0.85.
        return CpuLoadReader.read() / 100.0f;
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Other message codes are left to the handler by returning false.
        if (msg.what != TICK_MS) {
            return false;
        }

        for (String alertId : tasks.keySet()) {
            CpuAlertTask task = tasks.get(alertId);
            if (task != null) {
                // The load is read once per task, so each task gets its own sample.
                task.onUsage(readCpuLoad());
            }
        }
        // Reschedules itself every ten seconds; the loop runs until onReset removes the pending
        // message.
        handler.sendEmptyMessageDelayed(TICK_MS, CHECK_INTERVAL_MS);
        return true;
    }

    /**
     * This helper class represents one cpu usage checking task.
     * <p>
     * When AlertEvent is passed in, the task starts in the overloaded state with that event.
     */
    static class CpuAlertTask extends UsageThresholdRule {
        /**
         * The open event for this alert, or null while usage is normal.
         */
        private AlertEvent alertEvent;

        public CpuAlertTask(AlertRepository eventRepo,
                            String type,
                            String profileId,
                            String alertId,
                            float over,
                            long duration,
                            AlertEvent event
                           ) {
            super(eventRepo, type, profileId, alertId, over, duration);
            if (event != null) {
                this.alertEvent = event;
                // Sets the inherited state directly, so the base rule treats the alert as already
                // open and no new event is saved.
                this.state = 1;
            }
        }

        @Override
        protected void onStateChanged(boolean close) {
            if (close) {
                if (alertEvent != null) {
                    alertEvent.setOkTimestamp(CommonUtils.localToUtc(null));
                    alertEvent.setResult(1);
                    repo.saveResult(alertEvent.toResult());
                } else {
                    log.warn("event had been release!");
                }
                this.alertEvent = null;
            } else {
                this.alertEvent = new AlertEvent(profileId, alertId, type);
                repo.saveEvent(alertEvent);
            }
        }

        @Override
        public void reset() {
            if (alertEvent != null) {
                alertEvent.setResult(101);
                repo.saveResult(alertEvent.toResult());
                alertEvent = null;
            }
        }
    }
}
