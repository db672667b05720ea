/*
 * Raises and clears disk-space alerts by polling drive paths on the given looper. Each bind builds
 * a FreeDiskTask keyed by alertId and restarts a loop that first fires after 100 ms and then every
 * five minutes, feeding each task the used fraction of its path. A task saves a new AlertEvent
 * when its threshold trips and closes it with result 1 on recovery. onReset closes any still open
 * with result 101 and drops all tasks.
 */
package com.galsario.streamer.alert.checker;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;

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

public class FreeDiskChecker extends AlertRule implements Handler.Callback {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Alert");

    private static final int CHECK_MSG_WHAT = 100;
    private static final int RECHECK_DELAY_MS = 5 * 60 * 1000;

    private final AlertRepository repository;
    private final Handler         handler;

    /**
     * Keyed by alertId, so binding the same alertId again replaces the earlier task without
     * resetting it.
     */
    private final Map<String, FreeDiskTask> tasks;

    public FreeDiskChecker(AlertRepository repository, Looper looper) {
        this.repository = repository;
        this.tasks = new HashMap<>();
        this.handler = new Handler(looper, this);
    }

    /**
     * Used fraction is (total - available) / total, so 100 GB total with 25 GB available gives
     * 0.75. Any exception, such as a path StatFs cannot read, reports 0.
     */
    private float computeUsage(String path) {
        final float usage;
        try {
            final StatFs statFs = new StatFs(path);
            final long   total  = statFs.getTotalBytes();
            final long   free   = statFs.getAvailableBytes();
            usage = (total - free) * 1.0f / total;
        } catch (Exception ignored) {
            return 0f;
        }

        return usage;
    }

    @Override
    protected String getType() {
        return "free_disk";
    }


    @Override
    public void bind(String profileId, String alertId, FulongAlertProfileJson.Item item) {
        LOG.trace("");

        super.bind(profileId, alertId, item);

        try {
            // The disk rule has no configured duration, so a fixed 1 ms is passed to the threshold
            // base.
            final long  durationMS = 1L;
            // The item gives a free-space floor, which is turned into a used-space ceiling: a
            // parsed value of 0.2 becomes a threshold of 0.8.
            final float usage      = 1f - CommonUtils.parsePercent(item.getUnder());
            final String path      = item.getDrive();

            LOG.trace("under:{}, path:{}", usage, path);
            // A stored event for this alertId is handed to the task so the task can close it
            // later.
            final AlertEvent event = repository.findEvent(alertId);
            FreeDiskTask task = new FreeDiskTask(repository, getType(), profileId, alertId, usage, durationMS, path, event);
            tasks.put(alertId, task);
        } catch (Exception ignored) {
            // ignore
        }

        // A failed parse adds no task, but polling still restarts if earlier binds left tasks.
        // Removing pending messages first keeps repeated binds from stacking parallel loops.
        if (tasks.size() > 0) {
            handler.removeMessages(CHECK_MSG_WHAT);
            handler.sendEmptyMessageDelayed(CHECK_MSG_WHAT, 100L);
        }
    }

    @Override
    public void onReset() {
        super.onReset();

        LOG.trace("");

        handler.removeMessages(CHECK_MSG_WHAT);

        for(String key : tasks.keySet()) {
            final FreeDiskTask task = tasks.get(key);
            if (task != null) {
                task.reset();
            }
        }

        tasks.clear();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (msg.what == CHECK_MSG_WHAT) {
            for(String key : tasks.keySet()) {
                final FreeDiskTask task = tasks.get(key);
                if (task != null) {
                    // Each task measures its own path, so tasks on different drives get separate
                    // readings.
                    task.onUsage(computeUsage(task.path));
                }
            }

            // Always reschedules; the loop stops only when onReset removes the pending message.
            handler.sendEmptyMessageDelayed(CHECK_MSG_WHAT, RECHECK_DELAY_MS);
            return true;
        }

        return false;
    }

    static class FreeDiskTask extends UsageThresholdRule {
        private final String path;
        private AlertEvent event;

        public FreeDiskTask(AlertRepository repository, String type, String profileId, String alertId, float usage, long durationMS, String path, AlertEvent event) {
            super(repository, type, profileId, alertId, usage, durationMS);
            this.path = path;
            // A stored event is adopted and the inherited state set to 1; with none, state keeps
            // its initial value.
            if (event != null) {
                this.event = event;
                state = 1;
            }

        }

        @Override
        protected void onStateChanged(boolean close) {
            if (close) {
                if (this.event != null) {
                    this.event.setOkTimestamp(CommonUtils.localToUtc(null));
                    this.event.setResult(1);
                    repo.saveResult(this.event.toResult());
                } else {
                    LOG.warn("event had been release!");
                }
                this.event = null;
            } else {
                event = new AlertEvent(profileId, alertId, type);
                repo.saveEvent(event);
            }
        }

        @Override
        public void reset() {
            if (this.event != null) {
                this.event.setResult(101);
                repo.saveResult(this.event.toResult());
                this.event = null;
            }
        }
    }
}
