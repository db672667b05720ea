package com.galsario.streamer.schedule;

import android.os.SystemClock;

import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongPolicyScheduleJson;
import com.galsario.fulong.json.FulongScheduleJson;
import com.galsario.streamer.schedule.db.ScheduleActionResult;
import com.galsario.streamer.schedule.db.ScheduleDatabase;
import com.galsario.streamer.schedule.db.ScheduleResultDao;
import com.galsario.streamer.utils.ServerPayloadUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reboot schedules and actions. A due one is parked as pending and the host warns the user
 * (ScheduleExecutor); when the warning ends the host asks preReboot, which confirms a schedule with
 * the server and records the action in schedule_result before the reboot. setup reports each
 * recorded action: done when the device has rebooted since (its uptime is below the recorded
 * one), failed otherwise.
 */
public class RebootHandler extends BaseScheduler {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private final ScheduleManager.ScheduleHost host;
    private final ScheduleResultDao dao;
    /** Due schedules and actions by their key ("schedule" or "action" plus the action id). */
    private final Map<String, Object> pending = new ConcurrentHashMap<>();

    RebootHandler(ScheduleManager.ScheduleHost host, ScheduleDatabase database) {
        this.host = host;
        this.dao = database.getScheduleResultDao();
    }

    @Override
    Runnable createTask(Object data) {
        return new ScheduleExecutor.ScheduleExecutorBuilder(data)
                .withCondition(host)
                .withWorker(this)
                .build();
    }

    void putPending(String key, Object data) {
        pending.put(key, data);
    }

    @Override
    void startSchedule(ScheduleService service, FulongPolicyScheduleJson schedule) {
        super.startSchedule(service, schedule);
        executor.execute(() -> {
            for (ScheduleActionResult result : dao.findByType(ScheduleManager.TYPE_REBOOT)) {
                boolean rebooted = SystemClock.elapsedRealtime() < result.systemUptime;
                LOG.info("reboot action {} rebooted:{}", result.actionId, rebooted);
                scheduleService.reportScheduleStart(result.actionId, result.schedule,
                        rebooted ? ScheduleService.RESULT_SUCCESS : ScheduleService.RESULT_FAILURE,
                        result.actionLogId, result.flActionType);
                dao.delete(result);
            }
        });
    }

    /**
     * Blocks for the confirm request. The callback hears true when the reboot may go on (its
     * action is recorded), false when nothing is pending under the key or the server withdrew it.
     */
    void preReboot(String key, ScheduleManager.ScheduleCallback callback) {
        Object data = pending.remove(key);
        FulongActionJson action = null;
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date());
        if (data instanceof FulongScheduleJson) {
            FulongScheduleJson schedule = (FulongScheduleJson) data;
            action = scheduleService.confirmSchedule(schedule.getActionId(),
                    ServerPayloadUtils.formatDateTime(schedule.getSetting()));
            timestamp = ServerPayloadUtils.formatDateTimeWithZone(schedule.getSetting());
        } else if (data instanceof FulongActionJson) {
            action = (FulongActionJson) data;
        }
        if (action == null) {
            LOG.info("no reboot to run for {}", key);
            callback.onResult(false);
            return;
        }
        ScheduleActionResult result = new ScheduleActionResult();
        result.actionId = action.getActionId();
        result.flActionType = action.getActionType();
        result.actionType = ScheduleManager.TYPE_REBOOT;
        result.schedule = timestamp;
        result.runTime = System.currentTimeMillis();
        result.actionLogId = action.getActionLogId();
        result.systemUptime = SystemClock.elapsedRealtime();
        dao.insert(result);
        callback.onResult(true);
    }

    /**
     * Drops the pending reboot under the key. remove (the reboot failed) also drops its record and
     * reports the failure; otherwise (stopped by the user) a pending action is reported cancelled.
     */
    void cancelReboot(String key, boolean remove) {
        Object data = pending.remove(key);
        if (remove) {
            executor.execute(() -> {
                for (ScheduleActionResult result : dao.findByType(ScheduleManager.TYPE_REBOOT)) {
                    if (key.equals(ScheduleExecutor.KEY_SCHEDULE + result.actionId)
                            || key.equals(ScheduleExecutor.KEY_ACTION + result.actionId)) {
                        scheduleService.reportScheduleStart(result.actionId, result.schedule,
                                ScheduleService.RESULT_FAILURE, result.actionLogId, result.flActionType);
                        dao.delete(result);
                    }
                }
            });
        } else if (data instanceof FulongActionJson) {
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date());
            scheduleService.reportActionLog((FulongActionJson) data, timestamp, ScheduleService.RESULT_CANCELLED, false);
        }
    }
}
