/*
 * Keeps one streaming session's state as a SessionInfo snapshot that is replaced as a whole on
 * every change, and passes lifecycle commands on to StreamerGlobal. Each change builds a new
 * SessionInfo through SessionInfo.Builder and hands it to updateInfo. Its true/false result
 * decides whether SessionCallback hears about the change, so an unchanged state never produces a
 * repeat notification. setStatus is the single path between the start, paused and stop states. A
 * TaskFactory, null until setFactory is called, builds the SRS event tasks that subclasses such as
 * ChatSession launch.
 */
package com.galsario.streamer.session;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.srs.SrsEventApi;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ResponseCapturingTask;
import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.StreamerService;
import com.galsario.streamer.service.DeviceInfo;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.tracking.SessionEntry;

import tracing.TraceMethod;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base session class providing the common behaviour shared by sub-classes
 */
public class BaseSession implements SessionController {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Session");

    /**
     * Listener for status and tracking changes; it may be null, and then every notification is
     * skipped.
     */
    private final SessionCallback callback;
    protected final StreamerGlobal streamer;

    protected SessionInfo info;
    protected SessionPeer permission;

    /**
     * sessionInfo must not be null, because the initial permission is read from its peer here.
     */
    protected BaseSession(StreamerGlobal streamer, SessionCallback callback, SessionInfo sessionInfo) {
        this.streamer = streamer;
        this.callback = callback;
        this.info = sessionInfo;

        this.permission = sessionInfo.peer;
    }

    /**
     * Swaps the snapshot only when Objects.equals reports a difference, so the return value tells
     * callers whether anything really changed. For example, an applyDetails result equal to the
     * current info returns false and no callback fires. What counts as equal is decided by
     * SessionInfo.equals.
     */
    protected boolean updateInfo(@NonNull SessionInfo newInfo) {
        if(!Objects.equals(this.info, newInfo)) {
            this.info = newInfo;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Receives a URL pushed to the session; ChatSession implements it to report its chat log.
     */
    public interface UrlListener {
        void onUrl(String url);
    }

    protected void setStatus(StreamerService.SessionStatus status) {
        // Requesting the current state does nothing: there is no log line and no callback.
        if (info.sessionState == status) {
            return;
        }

        boolean updated;
        switch (status) {
            case STATUS_SESSION_START:
                // Coming out of PAUSED uses started(), while any other earlier state uses
                // startedNow(), so the two paths build the started snapshot differently.
                if (info.sessionState == StreamerService.SessionStatus.STATUS_SESSION_PAUSED) {
                    updated = updateInfo(SessionInfo.Builder.from(info).started());
                } else {
                    updated = updateInfo(SessionInfo.Builder.from(info).startedNow());
                }
                break;
            case STATUS_SESSION_PAUSED:
                updated = updateInfo(SessionInfo.Builder.from(info).paused());
                break;
            case STATUS_SESSION_STOP:
                updated = updateInfo(SessionInfo.Builder.from(info).stopped());
                break;
            // Any other status leaves info untouched and reports no change, though it still
            // reaches the info log below.
            default:
                LOG.warn("unknown state:{}", status);
                updated = false;
                break;
        }
        LOG.info("setStatus to {}", status);
        // The callback receives the new snapshot, because updateInfo has already replaced info.
        if (updated && callback != null) {
            callback.onStatusChanged(info.sessionId, status, info);
        }
    }

    @Override
    public SessionInfo getInfo() {
        return info;
    }

    @Override
    public boolean updateTracking(DeviceInfo deviceInfo) {
        // Applies the device details to a copy of the current info. onStarted fires only when this
        // changes the snapshot, so passing the same DeviceInfo twice notifies once.
        boolean updated = updateInfo(SessionInfo.Builder
                .from(info)
                .applyDetails(deviceInfo)
                .build());

        if (updated && callback != null) {
            callback.onStarted(info.sessionId, info);
        }
        return updated;
    }

    @Override
    public void release() {

    }

    @Override
    public void stop(StopReason reason) {
        LOG.trace("id:{} reason:{}", info.sessionId, reason);

        // The streamer session is stopped before the local state changes.
        streamer.stopSession(info.sessionId, reason);
        // The reason is written only while it is still REASON_UNKNOWN, so the first recorded
        // reason wins. For example, stop(REASON_UI) followed by finish(REASON_REMOTE) keeps
        // REASON_UI.
        if (info.stopReason == StopReason.REASON_UNKNOWN) {
            updateInfo(SessionInfo.Builder
                    .from(info)
                    .setStopReason(reason)
                    .build());
        }
        // Runs after the reason update, so onStatusChanged receives info that already carries the
        // stop reason.
        setStatus(StreamerService.SessionStatus.STATUS_SESSION_STOP);
    }

    @Override
    public void start() {
        LOG.trace("");
        setStatus(StreamerService.SessionStatus.STATUS_SESSION_START);
    }

    @Override
    public void setLogId(long l) {
        LOG.trace("id:{} logId:{}", info.sessionId, l);

        // The log id goes both to the streamer and into the snapshot; no callback fires for this
        // change.
        streamer.setSessionLogId(info.sessionId, l);
        updateInfo(SessionInfo.Builder
                .from(info)
                .setLogId(l)
                .build());
    }

    @Override
    public void restart() {
        LOG.trace("");
        setStatus(StreamerService.SessionStatus.STATUS_SESSION_START);
    }

    @Override
    public void resumeIfPaused() {
        LOG.trace("id:{}", info.sessionId);
        // Only a paused session is resumed; in any other state the streamer is not contacted.
        if (info.sessionState != StreamerService.SessionStatus.STATUS_SESSION_PAUSED) {
            return;
        }

        streamer.resumeSession(info.sessionId);
        // The state is still PAUSED here, so setStatus takes its started() branch.
        setStatus(StreamerService.SessionStatus.STATUS_SESSION_START);
    }

    @Override
    public void setPermission(SessionPeer peer) {
        // Replaces the peer taken from SessionInfo in the constructor; the info snapshot itself is
        // not changed.
        this.permission = peer;
    }

    @Override
    public void finish(StopReason reason) {
        LOG.trace("reason:{}", reason);
        // Same reason and status bookkeeping as stop, but without calling streamer.stopSession.
        if (info.stopReason == StopReason.REASON_UNKNOWN) {
            updateInfo(SessionInfo.Builder
                    .from(info)
                    .setStopReason(reason)
                    .build());
        }
        setStatus(StreamerService.SessionStatus.STATUS_SESSION_STOP);
    }

    @Override
    public void pause() {
        LOG.trace("");

        // Changes only the local state. Unlike pauseIfRunning, it does not call
        // streamer.pauseSession, and the only state check is setStatus's same-state check.
        setStatus(StreamerService.SessionStatus.STATUS_SESSION_PAUSED);
    }

    @Override
    public void pauseIfRunning() {
        LOG.trace("id:{}", info.sessionId);
        // Only a started session is paused; paused or stopped sessions return without touching the
        // streamer.
        if (info.sessionState != StreamerService.SessionStatus.STATUS_SESSION_START) {
            return;
        }
        streamer.pauseSession(info.sessionId);
        setStatus(StreamerService.SessionStatus.STATUS_SESSION_PAUSED);
    }

    /**
     * Builds FulongTask instances for session events; an implementation may return null, so
     * callers check the result before calling start().
     */
    public interface TaskFactory {
        @TraceMethod
        FulongTask createStartTask(SessionInfo info, Long logId, boolean requested);

        @TraceMethod
        FulongTask createCommandTask(SessionInfo info, Long logId, String command, boolean requested);

        @TraceMethod
        FulongTask createDurationTask(SessionInfo info, Long logId, long duration, int permission);

        @TraceMethod
        FulongTask createResultTask(SessionInfo info, Long logId, boolean result);
    }

    /**
     * Null until setFactory is called; subclasses read it through getFactory.
     */
    private TaskFactory factory;

    /**
     * Returns this so the call can be chained after construction.
     */
    public BaseSession setFactory(TaskFactory factory) {
        this.factory = factory;
        return this;
    }

    public TaskFactory getFactory() {
        return factory;
    }

    /**
     * Wraps each SrsEventApi event in a ResponseCapturingTask; every method returns null when
     * logId is null, before any event is built.
     */
    public static class DefaultTaskFactory implements TaskFactory {
        private static final int TYPE_ONE = 1;
        private static final int TYPE_ZERO = 0;
        private static final int TYPE_ONE_ALT = TYPE_ONE;
        private static final int TYPE_ZERO_ALT = TYPE_ZERO;

        private final FulongContext context;

        DefaultTaskFactory(FulongContext context) {
            this.context = context;
        }

        @Override
        public FulongTask createStartTask(SessionInfo info, Long logId, boolean requested) {
            if (logId == null) {
                return null;
            }
            // The type is the fixed literal 3, and the value is 1 when requested and 0 otherwise;
            // the result is always SUCCESS.
            return new ResponseCapturingTask(context, new SrsEventApi.Builder(context)
                    .setLogId(String.valueOf(logId))
                    .setCategory(String.valueOf(info.category))
                    .setType(String.valueOf(3))
                    .setValue(String.valueOf(requested ? 1 : 0))
                    .setResult(SrsEventApi.Result.SUCCESS)
                    .setPeerUuid(info.peerUuid)
                    .setDeviceUuid(context.getDevUuid())
                    .build());
        }

        @Override
        public FulongTask createCommandTask(SessionInfo info, Long logId, String command, boolean requested) {
            if (logId == null) {
                return null;
            }
            // Same shape as the start event, with type 2 and the command text added.
            return new ResponseCapturingTask(context, new SrsEventApi.Builder(context)
                    .setLogId(String.valueOf(logId))
                    .setCommand(command)
                    .setType(String.valueOf(2))
                    .setCategory(String.valueOf(info.category))
                    .setValue(String.valueOf(requested ? 1 : 0))
                    .setResult(SrsEventApi.Result.SUCCESS)
                    .setPeerUuid(info.peerUuid)
                    .setDeviceUuid(context.getDevUuid())
                    .build());
        }

        @Override
        public FulongTask createDurationTask(SessionInfo info, Long logId, long duration, int permission) {
            if (logId == null) {
                return null;
            }
            // The type carries the permission argument, so 1 becomes "1". Uptime is in whole
            // seconds since the context's start time: uptimeMillis 130900 with a start of 5000
            // gives 125.
            return new ResponseCapturingTask(context, new SrsEventApi.Builder(context)
                    .setCategory(String.valueOf(39))
                    .setType(String.valueOf(permission))
                    .setValue(String.valueOf(2))
                    .setResult(SrsEventApi.Result.SUCCESS)
                    .setPeerUuid(info.peerUuid)
                    .setDeviceUuid(context.getDevUuid())
                    .setLogId(Long.toString(logId))
                    .setDuration(String.valueOf(duration))
                    .setUptime((SystemClock.uptimeMillis() - context.getStartTime()) / 1000L)
                    .build());
        }

        @Override
        public FulongTask createResultTask(SessionInfo info, Long logId, boolean result) {
            if (logId == null) {
                return null;
            }
            // Maps the boolean outcome to SUCCESS or FAILURE; uptime uses the same whole-second
            // arithmetic as the duration task.
            return new ResponseCapturingTask(
                    context,
                    new SrsEventApi.Builder(context)
                            .setUptime((SystemClock.uptimeMillis() - context.getStartTime()) / 1000L)
                            .setDeviceUuid(context.getDevUuid())
                            .setValue(String.valueOf(2))
                            .setResult(result ? SrsEventApi.Result.SUCCESS : SrsEventApi.Result.FAILURE)
                            .setCategory(String.valueOf(36))
                            .setPeerUuid(info.peerUuid)
                            .setLogId(Long.toString(logId))
                            .setType("")
                            .build()
            );
        }
    }

    public interface TrackingSource {
        List<SessionEntry.SessionItem> getTrackingItems();
    }
}
