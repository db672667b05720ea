package com.galsario.streamer.schedule;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongPolicyScheduleJson;
import com.galsario.fulong.json.FulongScheduleJson;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the per-type schedulers. Applying a policy arms one timer per valid schedule (a cron
 * rule arms again after each run, a date runs once); a due schedule, and an action run now, go to
 * the task createTask builds, on a pool thread.
 */
abstract class BaseScheduler {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    protected ScheduleService scheduleService;
    protected volatile ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler timer = new Handler(Looper.getMainLooper());
    /** Bumped by each applySchedule, so timers of an earlier policy do not arm again. */
    private int generation;

    abstract Runnable createTask(Object data);

    /** Called once for each schedule of an applied policy; nothing by default. */
    protected void preDownload(ScheduleManager.ScheduleSpec spec, FulongScheduleJson schedule) {
    }

    /** Sets the scheduler up again after a shutdown, with a new pool. */
    void setup(ScheduleService service, FulongPolicyScheduleJson schedule) {
        if (executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
        startSchedule(service, schedule);
    }

    void startSchedule(ScheduleService service, FulongPolicyScheduleJson schedule) {
        scheduleService = service;
        applySchedule(schedule);
    }

    /** Replaces the armed schedules with those of the policy; null clears them. */
    synchronized void applySchedule(FulongPolicyScheduleJson policy) {
        generation++;
        timer.removeCallbacksAndMessages(this);
        if (policy == null || policy.getSchedules() == null) {
            return;
        }
        for (FulongScheduleJson schedule : policy.getSchedules()) {
            ScheduleManager.ScheduleSpec spec = ScheduleManager.ScheduleSpec.parse(schedule.getSetting());
            if (spec.invalid) {
                continue;
            }
            preDownload(spec, schedule);
            arm(spec, schedule, generation);
        }
    }

    private synchronized void arm(ScheduleManager.ScheduleSpec spec, FulongScheduleJson schedule, int gen) {
        Date next = spec.next(new Date());
        if (gen != generation || next == null) {
            return;
        }
        LOG.info("schedule {} next at {}", schedule.getActionId(), next);
        timer.postAtTime(() -> {
            executor.execute(createTask(schedule));
            if (!spec.hasDate) {
                arm(spec, schedule, gen);
            }
        }, this, SystemClock.uptimeMillis() + Math.max(0, next.getTime() - System.currentTimeMillis()));
    }

    void execute(FulongActionJson action) {
        executor.execute(createTask(action));
    }

    synchronized void shutdown() {
        generation++;
        timer.removeCallbacksAndMessages(this);
        executor.shutdown();
    }
}
