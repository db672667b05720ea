/*
 * Performs the server calls for schedule tasks: result reports, schedule confirmation, and file
 * transfers with retries. Each report method returns early when the host has no client; otherwise
 * it starts an asynchronous task whose completion reaches only the shared listener, so callers
 * learn nothing of the outcome. confirmSchedule instead blocks for the answer. The transfer
 * helpers lazily create one download service and one upload service, which later calls reuse.
 */
package com.galsario.streamer.schedule;

import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongReportStatusParamJson;
import com.galsario.fulong.json.FulongScheduleResultParamJson;
import com.galsario.fulong.service.DownloadService;
import com.galsario.fulong.service.UploadService;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ReportStatusTask;
import com.galsario.fulong.task.SyncTask;
import com.galsario.fulong.task.srs.ConfirmScheduleTask;
import com.galsario.fulong.task.srs.ScheduleResultTask;
import com.galsario.streamer.utils.ServerPayloadUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleService {

    private final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    /**
     * Created on first use; the locks guard only their creation.
     */
    private UploadService uploadService;
    private DownloadService downloadService;
    private final Object downloadLock = new Object();
    private final Object uploadLock = new Object();

    /**
     * Result codes sent as the report's result. ApkInstallTask maps installer success to
     * RESULT_SUCCESS and any other installer outcome to RESULT_FAILURE.
     */
    static final int RESULT_SUCCESS = 1;
    static final int RESULT_FAILURE = 0;
    static final int RESULT_DOWNLOAD_FAILED = -1;
    static final int RESULT_CHECKSUM_FAILED = -2;
    static final int RESULT_INVALID = -4;
    static final int RESULT_CANCELLED = -5;

    private final ScheduleManager.ScheduleHost condition;

    ScheduleService(ScheduleManager.ScheduleHost condition) {
        this.condition = condition;
    }

    void reportSession(String sessionId) {
        if (condition.getFulongClient() == null) {
            LOG.error("fl context not ready");
            return;
        }
        FulongReportStatusParamJson param = new ServerPayloadUtils.ReportStatusBuilder()
                .withDevUuid(condition.getFulongClient().getDevUuid())
                .withEmail(condition.getFulongClient().getEmail())
                .addCredentialCheckStatus(sessionId)
                .build();
        new ReportStatusTask.Builder(condition.getFulongClient(), param)
                .build()
                .startWithListener(taskListener);
    }

    /**
     * Sends the action's result with status "8" and whether a log was uploaded; message and detail
     * are sent empty.
     */
    void reportActionLog(FulongActionJson action, String timestamp, int resultCode, boolean logUrl) {
        if (condition.getFulongClient() == null) {
            LOG.error("fl context not ready");
            return;
        }
        new ScheduleResultTask.Builder(condition.getFulongClient())
                .setActionId(action.getActionId())
                .setActionType(action.getActionType())
                .setStatus("8")
                .setResult(resultCode)
                .setSchedule(timestamp)
                .setActionLogId(action.getActionLogId())
                .setHasLog(logUrl)
                .setMessage("")
                .setDetail("")
                .build()
                .startWithListener(taskListener);
    }

    /**
     * Same as reportActionLog, but with status "11" and the per-file download results attached in
     * the data object.
     */
    void reportScheduleResult(FulongActionJson action, String timestamp, int resultCode,
                              boolean logUrl, List<FulongScheduleResultParamJson.DataObject.DownloadResult> downloadResults) {
        if (condition.getFulongClient() == null) {
            LOG.error("fl context not ready");
            return;
        }
        FulongScheduleResultParamJson.DataObject dataObject = new FulongScheduleResultParamJson.DataObject();
        dataObject.downloadResults = downloadResults;
        new ScheduleResultTask.Builder(condition.getFulongClient())
                .setActionId(action.getActionId())
                .setActionType(action.getActionType())
                .setStatus("11")
                .setResult(resultCode)
                .setSchedule(timestamp)
                .setActionLogId(action.getActionLogId())
                .setHasLog(logUrl)
                .setMessage("")
                .setDetail("")
                .setData(dataObject)
                .build()
                .startWithListener(taskListener);
    }

    /**
     * Reports a schedule start with status "1" from plain ids, with no log flag, message or
     * detail.
     */
    void reportScheduleStart(String id, String timestamp, int resultCode, String actionLogId, int actionType) {
        if (condition.getFulongClient() == null) {
            LOG.error("fl context not ready");
            return;
        }
        new ScheduleResultTask.Builder(condition.getFulongClient())
                .setActionType(actionType)
                .setActionId(id)
                .setStatus("1")
                .setResult(resultCode)
                .setSchedule(timestamp)
                .setActionLogId(actionLogId)
                .build()
                .startWithListener(taskListener);
    }

    /**
     * Variant of reportActionLog that sends status "14".
     */
    void reportActionDone(FulongActionJson action, String timestamp, int resultCode, boolean logUrl) {
        if (condition.getFulongClient() == null) {
            LOG.error("fl context not ready");
            return;
        }
        new ScheduleResultTask.Builder(condition.getFulongClient())
                .setActionId(action.getActionId())
                .setActionType(action.getActionType())
                .setStatus("14")
                .setResult(resultCode)
                .setSchedule(timestamp)
                .setActionLogId(action.getActionLogId())
                .setHasLog(logUrl)
                .setMessage("")
                .setDetail("")
                .build()
                .startWithListener(taskListener);
    }

    /**
     * Blocks the caller until the server answers; returns null when there is no client.
     */
    FulongActionJson confirmSchedule(String actionId, String timestamp) {
        if (condition.getFulongClient() == null) {
            LOG.error("fl context not ready");
            return null;
        }

        ConfirmScheduleTask task = new ConfirmScheduleTask.Builder(condition.getFulongClient())
                .setActionId(actionId)
                .setTimestamp(timestamp)
                .build();
        SyncTask sync = new SyncTask(task);
        try {
            // On interrupt the wait ends early, and the method still returns whatever action the
            // task holds.
            sync.awaitResult();
        } catch (InterruptedException e) {
            LOG.error("confirm schedule task was interrupted");
        }
        return task.getAction();
    }


    /**
     * Makes at least one attempt, because retry counts attempts: retry 0 and retry 1 both give
     * one. With retry 3 and spaceSec 10, repeated failures run attempt, sleep 10 s, attempt, sleep
     * 10 s, attempt, then return false; no sleep follows the last attempt. Negative arguments
     * throw, but only after the service has been created.
     */
    boolean downloadWithRetry(DownloadService.TaskInfo info, int retry, int spaceSec) {
        synchronized (downloadLock) {
            if (downloadService == null) {
                downloadService = new DownloadService();
            }
        }
        if (retry < 0 || spaceSec < 0) {
            throw new IllegalArgumentException("retry" + retry + " or spaceSec" + spaceSec + "is negative number");
        }

        boolean ok;
        do {
            ok = downloadService.downloadSync(info);
            --retry;
            if (!ok && retry > 0 && spaceSec > 0) {
                try {
                    // An interrupted sleep is ignored and the next attempt goes ahead.
                    Thread.sleep(spaceSec * 1000L);
                } catch (InterruptedException ignored) {
                }
            }
        } while (retry > 0 && !ok);
        return ok;
    }

    /**
     * Same attempt and pause rules as downloadWithRetry, using the upload service instead.
     */
    boolean uploadWithRetry(UploadService.TaskInfo info, int retry, int spaceSec) {
        synchronized (uploadLock) {
            if (uploadService == null) {
                uploadService = new UploadService();
            }
        }
        if (retry < 0 || spaceSec < 0) {
            throw new IllegalArgumentException("retry" + retry + " or spaceSec" + spaceSec + "is negative number");
        }

        boolean ok;
        do {
            ok = uploadService.uploadSync(info);
            --retry;
            if (!ok && retry > 0 && spaceSec > 0) {
                try {
                    Thread.sleep(spaceSec * 1000L);
                } catch (InterruptedException ignored) {
                }
            }
        } while (retry > 0 && !ok);
        return ok;
    }

    /**
     * Receives every report task's callback; intermediate callbacks are ignored and final ones are
     * only logged at trace level.
     */
    private final FulongTask.TaskCallback taskListener = new FulongTask.TaskCallback() {
        @Override
        public void onTaskFinished(FulongTask fulongTask, int result, boolean isFinish) {
            if (!isFinish) {
                return;
            }
            LOG.trace("task:{}, result:{}, isFinish:{}", fulongTask, result, isFinish);
        }
    };
}
