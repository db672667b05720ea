/*
 * Storage contract for alert events: saving and finding events, loading pending ones for upload,
 * recording resolution results, and reading, counting and deleting a profile's unsolved entries.
 */
package com.galsario.streamer.alert;

import com.galsario.streamer.alert.db.AlertEventEntity;

import java.util.List;

public interface AlertRepository {

    void saveResult(AlertOkRecord result);

    AlertEvent findEvent(String id);
    List<AlertEvent> loadPendingEvents(String profileId);
    boolean saveEvent(AlertEvent event);
    void markSolved(String profileId);
    List<AlertEventEntity> loadUnsolvedEntities(String profileId);
    void updateSolveRecords(List<AlertLogClearRecord> records);
    int countUnsolved(String profileId);
    void deleteUnsolved(List<AlertEventEntity> events);

    void deleteAll();

}
