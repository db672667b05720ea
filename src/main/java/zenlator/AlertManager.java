/*
 * Stores and reads alert events per profile through an AlertEventDao, with an AlertQuota gating
 * saves. saveEvent asks the quota whether an event is allowed; if the profile's unlogged events
 * have reached the queue maximum, it writes clear records for the entries from position max-1
 * onward, then inserts the new event and reports it to the quota. loadPendingEvents and saveEvent
 * synchronize on this instance, so they never interleave with each other; the remaining methods
 * pass straight through to the DAO.
 */
package zenlator;

import com.galsario.streamer.alert.AlertEvent;
import com.galsario.streamer.alert.AlertQuota;
import com.galsario.streamer.alert.AlertRepository;
import com.galsario.streamer.alert.AlertClearRecord;
import com.galsario.streamer.alert.AlertLogClearRecord;
import com.galsario.streamer.alert.AlertOkRecord;
import com.galsario.streamer.alert.db.AlertEventDao;
import com.galsario.streamer.alert.db.AlertEventEntity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tracing.TraceMethod;

public class AlertManager implements AlertRepository {
    private static final Logger logger = LoggerFactory.getLogger("ST-Alert");

    private final AlertEventDao eventDao;
    private final AlertQuota settings;

    public AlertManager(AlertEventDao dao, AlertQuota settings) {
        this.eventDao = dao;
        this.settings = settings;
    }

    @Override
    public AlertEvent findEvent(final String alertId) {
        List<AlertEventEntity> events = eventDao.findUnclearedByAlertId(alertId);
        // More than one uncleared event for an id only logs a warning, and the first entity the
        // DAO returned is wrapped; a null or empty result yields null.
        if (events != null && events.size() > 0) {
            if (events.size() > 1) {
                logger.warn("unclosed events are more than 1!");
            }
            return new AlertEvent(events.get(0));
        }
        return null;
    }

    @Override
    public int countUnsolved(final String profileId) {
        return eventDao.countPendingByProfileId(profileId);
    }

    @Override
    public List<AlertEventEntity> loadUnsolvedEntities(final String profileId) {
        logger.trace("");
        return eventDao.findOkByProfileId(profileId);
    }

    @TraceMethod
    @Override
    public synchronized List<AlertEvent> loadPendingEvents(String profileId) {
        logger.trace("");

        List<AlertEventEntity> entities = eventDao.findUnloggedByProfileId(profileId);
        if (entities != null && !entities.isEmpty()) {
            List<AlertEvent> result = new ArrayList<>(entities.size());
            for (AlertEventEntity e : entities) {
                result.add(new AlertEvent(e));
            }
            return result;
        } else {
            // Returns null, not an empty list, when nothing is pending, so callers must check for
            // null.
            return null;
        }
    }

    @Override
    public void markSolved(final String profileId) {
        eventDao.deleteOthersByProfileId(profileId);
    }

    @Override
    public void deleteUnsolved(final List<AlertEventEntity> unsolved) {
        // A null or empty list skips the DAO call.
        if (unsolved != null && unsolved.size() > 0) {
            eventDao.deleteEvents(unsolved);
        }
    }

    @Override
    public void updateSolveRecords(final List<AlertLogClearRecord> records) {
        if (records != null && records.size() > 0) {
            eventDao.insertAll(records);
        }
    }

    @Override
    public synchronized boolean saveEvent(AlertEvent ev) {
        logger.trace("");

        // When the quota refuses, nothing is written and false is returned.
        if (!settings.isEventAllowed()) {
            return false;
        }

        int max = settings.getQueueMax();

        List<AlertEventEntity> unlogged = eventDao.findUnloggedByProfileId(ev.profileId);
        if (unlogged != null && unlogged.size() >= max) {
            // Worked example: with max 5 and 7 unlogged entries, subList(4, 7) takes entries 4, 5
            // and 6, so three clear records flagged true are written in one batch.
            List<AlertEventEntity> del = unlogged.subList(max-1, unlogged.size());
            final List<AlertClearRecord> records = new ArrayList<>(del.size());
            for (AlertEventEntity e : del) {
                records.add(new AlertClearRecord(e.id, true));
            }
            eventDao.insertBatch(records);
        }

        eventDao.insertEvent(AlertEvent.toEntity(ev));

        // Reached only after the insert returns, so a refused save or an insert that throws is
        // never counted against the quota.
        settings.recordEvent();
        return true;
    }

    @Override
    public void saveResult(AlertOkRecord record) {
        eventDao.insertLog(record);
    }

    @Override
    public void deleteAll() {
        eventDao.clearAll();
    }
}
