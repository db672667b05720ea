/*
 * Raises and clears memory-usage alerts by sampling system RAM on the given looper every ten
 * seconds. Each bind turns a profile item into a MemoryTask keyed by alertId, holding an
 * over-threshold and a duration, and restarts the polling loop 100 ms later. A task opens an
 * AlertEvent when its threshold rule trips and closes it with result 1 on recovery. onReset closes
 * any still open with result 101.
 */
package com.galsario.streamer.alert.checker;

import android.app.ActivityManager;
import android.content.Context;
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

public class MemoryChecker extends AlertRule implements Handler.Callback {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Alert");

    private static final int CHECK_MSG_WHAT = 100;
    private static final int CHECK_INTERVAL_MS = 10 * 1000;

    private final Context         context;
    private final AlertRepository repository;
    private final Handler         handler;

    private final Map<String, MemoryTask> tasks;

    public MemoryChecker(Context context, AlertRepository repository, Looper looper) {
        this.context = context;
        this.repository = repository;
        this.tasks = new HashMap<>();
        this.handler = new Handler(looper, this);
    }

    /**
     * Used fraction of physical memory is (totalMem - availMem) / totalMem, so 4 GB total with 1
     * GB available gives 0.75.
     */
    private float computeMemoryUsage() {
        // 获得MemoryInfo对象
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 获得系统可用内存，保存在MemoryInfo对象上
        activityManager.getMemoryInfo(memoryInfo);
        return (memoryInfo.totalMem - memoryInfo.availMem) * 1.0f /memoryInfo.totalMem;
    }

    @Override
    protected String getType() {
        return "memory";
    }

    @Override
    public void bind(String profileId, String alertId, FulongAlertProfileJson.Item item) {
        LOG.trace("");

        super.bind(profileId, alertId, item);

        try {
            final float usage = CommonUtils.parsePercent(item.getOver());
            // A missing time unboxes to a NullPointerException, which is caught below, so the item
            // adds no task. Seconds become milliseconds, so 30 gives 30000.
            final Long durationSec = item.getTime();
            final long durationMS  = durationSec * 1000;

            LOG.trace("over:{}, for:{}", usage, durationSec);
            // A stored event for this alertId is handed to the task so the task can close it
            // later.
            final AlertEvent event = repository.findEvent(alertId);
            final MemoryTask task = new MemoryTask(repository, getType(), profileId, alertId, usage, durationMS, event);
            tasks.put(alertId, task);
        } catch (Exception ignored) {
            // ignore
        }

        // Polling restarts whenever any task exists, even if this bind failed. Clearing pending
        // messages first keeps repeated binds from running parallel loops.
        if (tasks.size() > 0) {
            handler.removeMessages(CHECK_MSG_WHAT);
            handler.sendEmptyMessageDelayed(CHECK_MSG_WHAT, 100L);
        }
    }

    @Override
    public void onReset() {
        LOG.trace("");
        super.onReset();
        // Polling stops before the tasks are reset and cleared, so no pending tick fires
        // afterwards.
        handler.removeMessages(CHECK_MSG_WHAT);
        for(String key : tasks.keySet()) {
            final MemoryTask task = tasks.get(key);
            if (task != null) {
                // Closes the task's open event, if it has one, with result 101.
                task.reset();
            }
        }

        tasks.clear();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (msg.what == CHECK_MSG_WHAT) {
            for(String key : tasks.keySet()) {
                final MemoryTask task = tasks.get(key);
                if (task != null) {
                    // Memory is sampled once per task, so each task gets its own fresh reading.
                    task.onUsage(computeMemoryUsage());
                }
            }

            // Reschedules unconditionally; only onReset ends the loop.
            handler.sendEmptyMessageDelayed(CHECK_MSG_WHAT, CHECK_INTERVAL_MS);
            return true;
        }

        return false;
    }

    static class MemoryTask extends UsageThresholdRule {
        private AlertEvent event;

        public MemoryTask(AlertRepository repository, String type, String profileId, String alertId, float usage, long durationMS, AlertEvent event) {
            super(repository, type, profileId, alertId, usage, durationMS);

            // An adopted stored event sets the inherited state to 1; otherwise state keeps its
            // initial value.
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
