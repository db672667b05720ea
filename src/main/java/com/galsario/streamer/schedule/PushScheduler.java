/*
 * Schedules file-push work. The constructor makes a "push_file" folder under the app's external
 * files directory. setup stores the ScheduleService and applies a saved schedule. createTask wraps
 * each schedule or action object in a ScheduleTask that downloads into that folder. setup has to
 * run before createTask, because the task builder reads scheduleService then.
 */
package com.galsario.streamer.schedule;

import android.content.Context;

import com.galsario.fulong.json.FulongPolicyScheduleJson;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushScheduler extends BaseScheduler {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    private final ScheduleManager.ScheduleHost condition;
    private final File pushDir;
    private final ScheduleManager.PackageChecker checker;

    public PushScheduler(Context context, ScheduleManager.ScheduleHost condition, ScheduleManager.PackageChecker checker) {
        LOG.trace("");
        this.condition = condition;
        this.checker = checker;
        pushDir = new File(context.getExternalFilesDir(null), "push_file");
        if (!pushDir.exists()) {
            pushDir.mkdir();
        }
    }

    @Override
    Runnable createTask(Object data) {
        // The builder throws IllegalArgumentException if scheduleService is still null, which is
        // the case until setup has run.
        ScheduleTask task = new ScheduleTask.ScheduleTaskBuilder(data)
                .withService(scheduleService)
                .withDownloadDir(pushDir)
                .withCondition(condition)
                .withChecker(checker)
                .build();
        return task;
    }

    @Override
    void setup(ScheduleService flService, FulongPolicyScheduleJson schedule) {
        scheduleService = flService;
        applySchedule(schedule);
    }

}
