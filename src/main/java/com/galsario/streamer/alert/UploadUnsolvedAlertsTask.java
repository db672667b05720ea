/*
 * Reports a profile's unsolved alert entries to the server as back-to-normal items, then deletes
 * them locally once the server accepts them. run does nothing when the daily API quota is reached
 * or no entries exist. Otherwise each entry contributes its alert id, alert log id, resolution
 * timestamp and result to one request. Only a successful call is counted against the quota and
 * triggers deletion, so after a failure the entries remain in the repository.
 */
package com.galsario.streamer.alert;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongAlertSolveParamJson;
import com.galsario.streamer.alert.db.AlertEventEntity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadUnsolvedAlertsTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Alert");

    private final AlertRepository repo;
    private final AlertTaskRunner service;
    private final FulongContext context;
    private final AlertQuota settings;
    private final String profileId;

    public UploadUnsolvedAlertsTask(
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

    @Override
    public void run() {
        if (!settings.isApiAllowed()) {
            return;
        }
        List<AlertEventEntity> unsolvedEvents = repo.loadUnsolvedEntities(profileId);
        if (unsolvedEvents == null || unsolvedEvents.isEmpty()) {
            return;
        }
        FulongAlertSolveParamJson json = new FulongAlertSolveParamJson();
        json.setDevUuid(context.getDevUuid());
        List<FulongAlertSolveParamJson.Bk2normalDTO> bk2normalDTOS = new ArrayList<>(unsolvedEvents.size());
        for (AlertEventEntity event : unsolvedEvents) {
            FulongAlertSolveParamJson.Bk2normalDTO bk2normalDTO = new FulongAlertSolveParamJson.Bk2normalDTO();
            bk2normalDTO.setAlertId(event.alertId);
            bk2normalDTO.setAlertLogId(event.alertLogId);
            // The entry's resolution timestamp, not its creation timestamp, is sent as the item's
            // timestamp.
            bk2normalDTO.setTimestamp(event.okTimestamp);
            bk2normalDTO.setResult(event.result);
            bk2normalDTOS.add(bk2normalDTO);
        }
        json.setBk2normal(bk2normalDTOS);

        boolean success = service.runSolveTask(context, json);
        LOG.trace("upload unsolved event result:{}", success);
        if (success) {
            settings.recordApi();
            // Passes exactly the entries loaded at the start of this run, the same ones just
            // reported.
            repo.deleteUnsolved(unsolvedEvents);
        }
    }
}
