/*
 * Uploads a profile's pending alert events in one request and records which ones the server
 * logged. run returns early when the daily API quota is used up or nothing is pending. Otherwise
 * it builds the request from each event plus the device id and the unsolved count, and sends it
 * through AlertTaskRunner. On success it counts the call against the quota and hands the server's
 * alert log ids to buildSolveRecords; on failure nothing is recorded.
 */
package com.galsario.streamer.alert;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongSystemAlertJson;
import com.galsario.fulong.json.FulongSystemAlertParamJson;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadSystemAlertsTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Alert");

    private final AlertRepository repo;
    private final AlertTaskRunner service;
    private final FulongContext context;
    private final AlertQuota settings;
    private final String profileId;

    public UploadSystemAlertsTask(
            AlertRepository repo,
            AlertTaskRunner service,
            FulongContext context,
            AlertQuota settings,
            String profileId) {
        this.repo = repo;
        this.service = service;
        this.context = context;
        this.settings = settings;
        this.profileId = profileId;
    }

    /**
     * Produces one record per pending event. An event whose id appears in the response gets that
     * alert log id and shouldSolve false; an event absent from it gets a null id and shouldSolve
     * true. Matched response entries are removed, so each is used for at most one event and the
     * caller's list is modified. Example: events A and B with a response holding only A's id give
     * (A, its log id, false) and (B, null, true).
     */
    private void buildSolveRecords(List<AlertEvent> pendingEvents, List<FulongSystemAlertJson.AlertLogID> response) {
        // 关联 event id -> alertLogID
        List<AlertLogClearRecord> results = new ArrayList<>(pendingEvents.size());
        for (AlertEvent event : pendingEvents) {
            String alertLogId = null;
            boolean shouldSolve = true;
            for (int i = response.size() - 1; i >= 0; i--) {
                FulongSystemAlertJson.AlertLogID alertLogID = response.get(i);
                if (event.id.equals(alertLogID.getId())) {
                    alertLogId = alertLogID.getAlertLogID();
                    shouldSolve = false;
                    response.remove(i);
                    break;
                }
            }
            AlertLogClearRecord record = new AlertLogClearRecord(event.id, alertLogId, shouldSolve);
            results.add(record);
        }
        repo.updateSolveRecords(results);
    }

    @Override
    public void run() {
        if (!settings.isApiAllowed()) {
            return;
        }

        // load data
        List<AlertEvent> pendingEvents = repo.loadPendingEvents(profileId);
        if (pendingEvents == null || pendingEvents.isEmpty()) {
            LOG.debug("no alert to report.");
            return;
        }

        // build request
        FulongSystemAlertParamJson json = new FulongSystemAlertParamJson();
        List<FulongSystemAlertParamJson.Alert> alerts = new ArrayList<>();
        for (AlertEvent event : pendingEvents) {
            alerts.add(AlertEvent.toParamAlert(event));
        }
        json.setAlerts(alerts);
        json.setDevUUID(context.getDevUuid());
        // The profile's count of unsolved entries is sent alongside the new alerts.
        json.setUnsolvedEx(repo.countUnsolved(profileId));

        // request upload
        AlertTaskRunner.SystemAlertResult result = service.runSystemAlertTask(context, json);

        // resolve api response
        if (result.success) {
            // Only a successful upload increments the daily API count; a failed one leaves both
            // the quota and the repository untouched.
            settings.recordApi();
            buildSolveRecords(pendingEvents, result.alertLogIds);
        }
    }
}
