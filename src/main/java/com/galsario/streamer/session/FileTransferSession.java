/*
 * Tracks transfer outcomes for one session: start resets the counters, each transfer log reported
 * through onLog updates them, and getTrackingItems turns them into three tracking entries once at
 * least one log has arrived since the last start.
 */
package com.galsario.streamer.session;

import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.service.SessionFileTransferLog;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.tracking.SessionEntry;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferSession extends BaseSession implements SessionFileTransferLog.TransferLogListener, BaseSession.TrackingSource {
    private static final Logger LOGGER = LoggerFactory.getLogger("ST-SRS");

    private int successCount;
    private int failureCount;
    /**
     * Stays false until the first onLog after start, which keeps getTrackingItems empty for a
     * session that never logged a transfer.
     */
    private boolean hasStats;

    public FileTransferSession(StreamerGlobal streamerGlobal, SessionController.SessionCallback callback, SessionInfo info) {
        super(streamerGlobal, callback, info);
    }

    @Override
    public void start() {
        super.start();
        LOGGER.trace("");
        // Reset on every start so a restarted session does not carry counts from an earlier run.
        hasStats = false;
        successCount = 0;
        failureCount = 0;
    }

    @Override
    public void onLog(SessionFileTransferLog sessionFileTransferLog) {
        hasStats = true;

        // Only logs with a true result change a counter: uploads add to successCount and any other
        // direction adds to failureCount, while a false result still sets hasStats.
        if (sessionFileTransferLog.result) {
            if (sessionFileTransferLog.upload) {
                successCount++;
            } else {
                failureCount++;
            }
        }
    }

    @Override
    public List<SessionEntry.SessionItem> getTrackingItems() {
        List<SessionEntry.SessionItem> items = new ArrayList<>();

        // All three entries are emitted together or none at all.
        if (hasStats) {
            items.add(new SessionEntry.SessionEnabledEntry(7, true));
            items.add(new SessionEntry.SessionCountEntry(8, successCount));
            items.add(new SessionEntry.SessionCountEntry(9, failureCount));
        }
        return items;
    }

    @Override
    public void finish(SessionController.StopReason reason) {
        super.finish(reason);
        LOGGER.trace("reason:{}", reason);
    }
}
