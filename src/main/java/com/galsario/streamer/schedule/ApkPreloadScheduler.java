/*
 * Creates APK install tasks whose downloads go to an apk folder under the app's external files
 * directory. createTask builds a full install task, and for a schedule preDownload starts a
 * background download-only task so the file is already cached when the real run begins.
 * startSchedule must be called first: both paths pass the inherited scheduleService to the
 * builder, which rejects null.
 */
package com.galsario.streamer.schedule;

import android.content.Context;

import com.galsario.fulong.json.FulongPolicyScheduleJson;
import com.galsario.fulong.json.FulongScheduleJson;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApkPreloadScheduler extends BaseScheduler {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private final File apkDir;
    private final ScheduleManager.ScheduleHost condition;
    private final ScheduleManager.PackageChecker checker;

    public ApkPreloadScheduler(Context context, ScheduleManager.ScheduleHost condition,
                               ScheduleManager.PackageChecker checker) {
        this.condition = condition;
        this.checker = checker;
        // mkdir creates only the last level, so the parent directory must already exist.
        this.apkDir = new File(context.getExternalFilesDir(null), "apk");
        if (!apkDir.exists()) {
            apkDir.mkdir();
        }
    }

    @Override
    Runnable createTask(Object data) {
        return new ApkInstallTask.ApkInstallTaskBuilder(data)
                .setService(scheduleService)
                .setDownloadDir(apkDir)
                .setCondition(condition)
                .setChecker(checker)
                .build();
    }

    @Override
    protected void preDownload(ScheduleManager.ScheduleSpec spec, FulongScheduleJson schedule) {
        LOG.trace("id:{},setting:{}", schedule.getActionId(), schedule.getSetting());

        // A separate thread named sche keeps the download off the caller; any exception is only
        // logged.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Skip the pre-download when the scheduled time is less than ten minutes away
                    if (spec.hasDate) {
                        Date now = new Date();
                        // The pre-download is skipped when fewer than 600000 ms remain. A date
                        // nine minutes ahead gives 540000 and is skipped, as is any past date,
                        // whose difference is negative.
                        if ((spec.date.getTime() - now.getTime()) < 1000 * 60 * 10) {
                            return;
                        }
                    }
                    // Built from the schedule, so it still confirms with the server before
                    // downloading into the cache that the later install run checks.
                    ApkInstallTask task = new ApkInstallTask.ApkInstallTaskBuilder(schedule)
                            .setService(scheduleService)
                            .setDownloadDir(apkDir)
                            .setChecker(checker)
                            .setCondition(condition)
                            .setJustDownload(true)
                            .build();
                    task.run();
                } catch (Exception e) {
                    LOG.error("preDownload error!", e);
                }
            }
        }, "sche");
        thread.start();
    }

    @Override
    void startSchedule(ScheduleService service, FulongPolicyScheduleJson scheduleJson) {
        // Must run before applySchedule so that tasks created from it receive a non-null service.
        this.scheduleService = service;
        applySchedule(scheduleJson);
    }
}
