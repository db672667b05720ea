/*
 * Runs the remote solve and system-alert tasks synchronously: each task is wrapped in a SyncTask
 * and the calling thread blocks on awaitResult, and a result code of 2 counts as success. Callers
 * must therefore run these off any thread that must not block.
 */
package com.galsario.streamer.alert;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongAlertSolveParamJson;
import com.galsario.fulong.json.FulongSystemAlertJson;
import com.galsario.fulong.json.FulongSystemAlertParamJson;
import com.galsario.fulong.task.SyncTask;
import com.galsario.fulong.task.srs.SolveAlertTask;
import com.galsario.fulong.task.srs.SystemAlertTask;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertTaskRunner {
    private static final Logger log = LoggerFactory.getLogger("ST-Alert");

    /**
     * Success flag plus the alert log ids from the response; the ids are null when the task
     * produced no response.
     */
    public static class SystemAlertResult {
        public final boolean success;
        public final List<FulongSystemAlertJson.AlertLogID> alertLogIds;

        public SystemAlertResult(boolean isSuccess, List<FulongSystemAlertJson.AlertLogID> alertLogIDs) {
            this.success = isSuccess;
            this.alertLogIds = alertLogIDs;
        }
    }

    /**
     * Invoke solve API, return true when the task result is 2
     */
    public boolean runSolveTask(FulongContext context, FulongAlertSolveParamJson param) {
        SolveAlertTask task = new SolveAlertTask(context, param);
        SyncTask syncTask = new SyncTask(task);
        try {
            int result = syncTask.awaitResult();
            log.trace("solved alert task result:{}", result);
            return result == 2;
        } catch (InterruptedException e) {
            log.warn("solved alert task is interrupted - {}", e.getMessage());
        }
        return false;
    }

    /**
     * Invoke system alert API, return the result with the alert log ids of the response
     */
    public SystemAlertResult runSystemAlertTask(FulongContext context, FulongSystemAlertParamJson param) {
        SyncTask syncTask = new SyncTask(new SystemAlertTask(context, param));
        List<FulongSystemAlertJson.AlertLogID> alertLogIds = null;
        try {
            int result = syncTask.awaitResult();

            // The response is read whatever the result code, so ids can be returned alongside a
            // failed result.
            if (((SystemAlertTask) syncTask.getTask()).getResponse() != null) {
                alertLogIds = ((SystemAlertTask) syncTask.getTask()).getResponse().getIds();
            }

            log.trace("system alert task result:{}", result);
            return new SystemAlertResult(result == 2, alertLogIds);
        } catch (InterruptedException e) {
            log.warn("system alert task is interrupted! - {}", e.getMessage());
        }
        // Reached only after an interrupt; the ids are still null here, because awaitResult throws
        // before the response is read.
        return new SystemAlertResult(false, alertLogIds);
    }
}
