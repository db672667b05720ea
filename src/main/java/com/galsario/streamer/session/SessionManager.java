/*
 * Keeps the live session controllers keyed by id and fans control requests out to them. Stop,
 * pause, resume, mute and voice sizing are wrapped in a Runnable that runs immediately on the
 * handler's looper thread and is posted to the handler from any other thread, so they may complete
 * after the call returns. Frame-rate settings are stored here and pushed only to StreamerSession
 * instances, and authorization ids wait in a lock-guarded pending list until a result arrives.
 */
package com.galsario.streamer.session;

import android.os.Build;
import android.os.Handler;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.device.AudioCapture;
import com.galsario.streamer.service.SetupCallback;
import com.galsario.streamer.session.voip.VoiceCallController;
import com.galsario.streamer.session.voip.VoiceCallViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionManager implements SessionManagerApi {

    private static final Logger LOGGER = LoggerFactory.getLogger("ST-Session");

    private final VoiceCallController voipManager = new VoiceCallViewModel();

    /**
     * ConcurrentHashMap lets the runnables iterate while sessions are added or removed from other
     * threads without ConcurrentModificationException; iteration order is unspecified.
     */
    private final ConcurrentHashMap<Long, SessionController> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, AudioCapture> devices = new HashMap<>();
    private final Handler handler;
    /**
     * Guarded by synchronizing on the list itself in addPendingAuth and setAuthResult; each id is
     * stored boxed and appears at most once.
     */
    private final List<Long> pendingAuthIds = new ArrayList<>();
    private int fps = 30;
    private Integer maxFps;
    /**
     * Becomes true when an add brings the map to exactly two entries and false only when the map
     * empties, so going from two sessions to one leaves it true.
     */
    private boolean multiSession = false;
    private AudioCapture.AudioCaptureFactory deviceFactory;

    public SessionManager(Handler handler) {
        this.handler = handler;
    }

    /**
     * Hook with an empty body here; setAuthResult calls it while holding the pendingAuthIds lock,
     * only for pending ids, and before the id is removed.
     */
    protected void onAuthResult(long id, int result) {

    }


    public void setSessionSize(final long id, final int width, final int height,
                               final SetupCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Only voice-call holders react: they receive the width and height first, then
                // their client, if any, is attached to the voice manager.
                SessionController holder = sessions.get(id);
                if (holder instanceof VoiceCallHolder) {
                    ((VoiceCallHolder) holder).onVoiceAction(width, height);
                    VoiceCallClient client = ((VoiceCallHolder) holder).get();
                    if (client != null) {
                        voipManager.attach(client);
                    }
                }
            }
        };

        // Runs inline on the handler thread and posts otherwise, so the map lookup always happens
        // on the handler thread; the other lifecycle methods use the same dispatch.
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public VoiceCallController getVoipManager() {
        return voipManager;
    }

    @Override
    public final List<SessionController> getSessions() {
        // Returns a copy, so callers may change the list without touching the map.
        return new ArrayList<>(sessions.values());
    }

    /**
     * Matches on the logId in each session's info, not on the map key; a null logId never matches.
     */
    public SessionController findSession(final long id) {
        SessionController controller = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            controller = findSessionBy(new Predicate<SessionController>() {
                @Override
                public boolean test(SessionController session) {
                    return Long.valueOf(id).equals(session.getInfo().logId);
                }
            }).orElse(null);
        } else {
            // Below Android N the stream path is unavailable, so this loop scans a copy of the
            // values and stops at the first match.
            for (SessionController session : new ArrayList<>(sessions.values())) {
                if (Long.valueOf(id).equals(session.getInfo().logId)) {
                    controller = session;
                    break;
                }
            }
        }
        return controller;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public Optional<SessionController> findSessionBy(Predicate<SessionController> predicate) {
        // With several matches, which one comes first depends on the map's unspecified iteration
        // order.
        return sessions.values().stream().filter(predicate).findFirst();
    }

    public int getFps() {
        return fps;
    }

    public Integer getMaxFps() {
        return maxFps;
    }

    public void updateFps(final int fps) {
        LOGGER.trace("fps:{}, mSessionMap size:{}", fps, sessions.size());

        boolean handled = false;
        // Only StreamerSession instances receive the new rate, and the stored fps read by getFps
        // is left unchanged; setFps updates that.
        for (Map.Entry<Long, SessionController> entry : sessions.entrySet()) {
            SessionController session = entry.getValue();
            if (session instanceof StreamerSession) {
                ((StreamerSession) session).updateFps(fps);
                handled = true;
            }
        }
        if (!handled) {
            LOGGER.warn("no valid session to handle of FPS change event");
        }
    }

    public void setAudioCaptureFactory(AudioCapture.AudioCaptureFactory deviceFactory) {
        this.deviceFactory = deviceFactory;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setMaxFps(Integer maxFps) {
        // nothing to do when the value is unchanged (both null or equal)
        if ((maxFps == null || maxFps.equals(this.maxFps)) &&
                (this.maxFps == null || this.maxFps.equals(maxFps))) {
            return;
        }
        // Reached only on a change: stored 30 with new 30, or stored null with new null, returned
        // above, while stored 30 with new null, or the reverse, gets here and pushes the new
        // value, null included.
        this.maxFps = maxFps;
        boolean handled = false;
        for (Map.Entry<Long, SessionController> entry : sessions.entrySet()) {
            SessionController session = entry.getValue();
            if (session instanceof StreamerSession) {
                ((StreamerSession) session).updateMaxFps(maxFps);
                handled = true;
            }
        }
        if (!handled) {
            LOGGER.warn("no valid session to handle of setMaxFPS");
        }
    }

    @Override
    public final void setAuthResult(final long id, final int result) {
        LOGGER.trace("id:{} result:{}", id, result);
        synchronized (pendingAuthIds) {
            // The cast makes the Object overloads explicit so the id is matched by value; ids not
            // registered through addPendingAuth are logged and ignored.
            if (!pendingAuthIds.contains((Long) id)) {
                LOGGER.warn("Skip setAuthRequestResult result, due to can't find pending id for such id({})", id);
                return;
            }
            // The hook runs inside the lock and before removal, so a second result for the same id
            // arriving meanwhile waits and is then ignored.
            onAuthResult(id, result);
            pendingAuthIds.remove((Long) id);
            LOGGER.info("[Removed] pendingAuthArray size:{}", pendingAuthIds.size());
        }
    }

    @Override
    public boolean isEmpty() {
        return this.sessions.isEmpty();
    }

    /**
     * True while any session is started or paused.
     */
    public boolean hasActiveSession() {
        for (SessionController session : sessions.values()) {
            // Sessions without info count as inactive.
            if (session.getInfo() != null && session.getInfo().isActive()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final SessionController get(long id) {
        return sessions.get(id);
    }

    @Override
    public final void addSession(long id, @NonNull SessionController session) {
        LOGGER.trace("id:{} session:{}", id, session);
        // Putting an existing id replaces its controller without changing the size, so
        // multiSession is not affected.
        sessions.put(id, session);
        if (sessions.size() == 2) {
            multiSession = true;
        }
    }

    @Override
    public final void remove(long id) {
        LOGGER.trace("id:{}", id);
        // Removing an unknown id does nothing; multiSession resets only when the last session
        // goes.
        sessions.remove(id);
        if (sessions.isEmpty()) {
            multiSession = false;
        }
    }

    @AnyThread
    @Override
    public final void start() {
        // Only logs; no session is created or started here.
        LOGGER.trace("");
    }

    @AnyThread
    @Override
    public final void stopAll(final SessionController.StopReason reason) {
        LOGGER.trace("reason:{}", reason);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean handled = false;
                // The iterator is weakly consistent, so removals made during the stop calls do not
                // break the loop; handled stays false only when the map was empty.
                for (Iterator<Map.Entry<Long, SessionController>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Long, SessionController> entry = it.next();
                    SessionController session = entry.getValue();
                    if (session != null) {
                        session.stop(reason);
                        handled = true;
                    }
                }
                if (!handled) {
                    LOGGER.warn("no valid session to handle of session stop");
                }
            }
        };

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    @AnyThread
    @Override
    public final void stopSession(long id, final SessionController.StopReason reason) {
        LOGGER.trace("id:{} reason:{}", id, reason);

        final long fId = id;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Unknown ids are ignored, and because the lookup happens when the runnable runs,
                // a session removed before a posted runnable executes is skipped.
                SessionController holder = sessions.get(fId);
                if (holder != null) {
                    holder.stop(reason);
                }
            }
        };

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    @AnyThread
    @Override
    public final void resumeSession(final long id) {
        LOGGER.trace("id:{}", id);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SessionController session = sessions.get(id);
                if (session != null) {
                    session.resumeIfPaused();
                }
            }
        };

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    @AnyThread
    @Override
    public final void resumeAll() {
        LOGGER.trace("");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean handled = false;
                // Same weakly consistent walk as stopAll, applied to resume; the warning fires
                // only for an empty map.
                for (Iterator<Map.Entry<Long, SessionController>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Long, SessionController> entry = it.next();
                    SessionController session = entry.getValue();
                    if (session != null) {
                        session.resumeIfPaused();
                        handled = true;
                    }
                }
                if (!handled) {
                    LOGGER.warn("no valid session to handle of session resume");
                }
            }
        };

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    @AnyThread
    @Override
    public final void pauseSession(final long id) {
        LOGGER.trace("id:{}", id);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SessionController session = sessions.get(id);
                if (session != null) {
                    session.pauseIfRunning();
                }
            }
        };

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    @AnyThread
    @Override
    public final void pauseAll() {
        LOGGER.trace("");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean handled = false;
                // Mirrors resumeAll with pauseIfRunning in place of resumeIfPaused.
                for (Iterator<Map.Entry<Long, SessionController>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Long, SessionController> entry = it.next();
                    SessionController session = entry.getValue();
                    if (session != null) {
                        session.pauseIfRunning();
                        handled = true;
                    }
                }
                if (!handled) {
                    LOGGER.warn("no valid session to handle of session pause");
                }
            }
        };

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public boolean isMultiSession() {
        return multiSession;
    }

    @Override
    public void setMuted(final long id, final boolean muted, final StreamerGlobal.ChannelType channel) {
        LOGGER.trace("id:{} mute:{} ch:{}", id, muted, channel);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SessionController session = sessions.get(id);
                // Unknown ids and sessions that are not StreamerSession instances leave mute state
                // untouched.
                if (session instanceof StreamerSession) {
                    ((StreamerSession) session).setChannelMuted(muted, channel);
                }
            }
        };

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void addPendingAuth(long id) {
        synchronized (pendingAuthIds) {
            // Adding an id that is already pending leaves the list unchanged and logs nothing.
            if (!pendingAuthIds.contains((Long) id)) {
                pendingAuthIds.add((Long) id);
                LOGGER.info("[Add] pendingAuthArray size:{}", pendingAuthIds.size());
            }
        }
    }

    @AnyThread
    @Override
    public final void onSessionReleased(long id) {
        // Only logs; the session map is not changed here.
        LOGGER.trace("id:{}", id);

    }
}
