package com.galsario.streamer.schedule;

import android.content.Context;

import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongScheduleJson;
import com.galsario.fulong.service.DownloadService;
import com.galsario.streamer.device.FileStore;
import com.galsario.streamer.utils.ServerPayloadUtils;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shell-script schedules and actions: confirms a schedule, downloads the script, checks its
 * SHA-256, runs it in the shell device's session and reports when its end mark comes back.
 */
public class ShellHandler extends BaseScheduler {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Shell");

    private final Context context;
    private final ScheduleManager.ScheduleHost host;
    private final ScheduleManager.PackageChecker checker;

    ShellHandler(Context context, ScheduleManager.ScheduleHost host, ScheduleManager.PackageChecker checker) {
        this.context = context;
        this.host = host;
        this.checker = checker;
    }

    @Override
    Runnable createTask(Object data) {
        return () -> {
            FulongActionJson action;
            String timestamp;
            if (data instanceof FulongScheduleJson) {
                FulongScheduleJson schedule = (FulongScheduleJson) data;
                action = scheduleService.confirmSchedule(schedule.getActionId(),
                        ServerPayloadUtils.formatDateTime(schedule.getSetting()));
                timestamp = ServerPayloadUtils.formatDateTimeWithZone(schedule.getSetting());
            } else {
                action = (FulongActionJson) data;
                timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date());
            }
            if (action == null) {
                LOG.info("confirm-schedule result is null, task will stop");
                return;
            }
            boolean ok = false;
            try {
                ok = runScript(action);
            } catch (Exception e) {
                LOG.error("run shell action error!", e);
            }
            scheduleService.reportActionDone(action, timestamp,
                    ok ? ScheduleService.RESULT_SUCCESS : ScheduleService.RESULT_FAILURE, false);
        };
    }

    private boolean runScript(FulongActionJson action) throws Exception {
        FileStore shell = host.getDeviceManager().getFileStore();
        if (shell == null) {
            LOG.warn("no shell device");
            return false;
        }
        File script = File.createTempFile("shell", ".sh", context.getCacheDir());
        try {
            DownloadService.TaskInfo info = new DownloadService.TaskInfo.Builder(new URL(action.getCommandUrl()), script)
                    .setConnectTimeout(15000)
                    .setReadTimeout(30000)
                    .build();
            if (!scheduleService.downloadWithRetry(info, Math.max(1, action.getDownloadRetry()), 0)
                    || !checker.verifyChecksum(action.getChecksum(), script)) {
                return false;
            }
            // The shell echoes what it is sent, so the end mark is split in the command.
            String mark = "done: " + action.getActionId();
            CountDownLatch done = new CountDownLatch(1);
            ShellSession session = new ShellSession(shell);
            session.setListener(new Scheduler.Listener() {
                @Override
                public void onStart(String name) {
                }

                @Override
                public void onProgress(String name, int percent) {
                }

                @Override
                public void onFinish(String line) {
                    LOG.debug("shell: {}", line);
                    if (line.contains(mark)) {
                        done.countDown();
                    }
                }
            });
            session.start();
            session.cancelTask(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8)
                    + "\necho \"done:\" " + action.getActionId() + "\n");
            boolean finished = done.await(5, TimeUnit.MINUTES);
            session.stop();
            return finished;
        } finally {
            script.delete();
        }
    }
}
