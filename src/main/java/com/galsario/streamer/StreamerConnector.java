/*
 * Binds to StreamerService on construction and forwards UI requests to the StreamerControl
 * obtained from its local binder. Start, stop, pause and account requests made before the binding
 * completes are remembered in pending flags and replayed in onStreamerConnected; once bound they
 * go straight through. The inner ConnectionHandler is both the ServiceConnection and the service's
 * remote callback, and it posts status and session updates onto the handler's looper, so info and
 * maxIdleMillis change on that thread. release() detaches the callback and unbinds.
 */
package com.galsario.streamer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.streamer.addon.AddonStatus;
import com.galsario.streamer.addon.AddonType;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.session.SessionManager;
import com.galsario.streamer.session.voip.VoiceCallController;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Establish connection to {@link StreamerService} and route the operation to
 * {@link StreamerControl}
 */
@androidx.annotation.UiThread
public class StreamerConnector {
    static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    private final static ServiceInfo2 DEFAULT_INFO = new ServiceInfo2.ServiceInfoBuilder().build();

    private final Handler                 handler;
    private final Context                 appContext;
    private final ConnectionHandler       connectionHandler      = new ConnectionHandler();
    /**
     * Never null: holds DEFAULT_INFO until the service reports and again after a disconnect.
     */
    private       ServiceInfo2            info                   = DEFAULT_INFO;
    private       StreamerControl         streamer;
    private       SessionManager          sessionManager;
    /**
     * Grows while sessions stay active and is reset to 0 by startStreamer and when the last
     * started session stops.
     */
    private long                  maxIdleMillis;
    /**
     * account and portalOption are held only while pendingAccountSet is true and are cleared once
     * delivered.
     */
    private com.galsario.streamer.portal.AuthOption portalOption;
    private com.galsario.streamer.account.AccountInfo   account;
    /**
     * Each pending flag stays true until the matching call reaches a bound service.
     */
    private boolean               pendingStart           = false;
    private boolean               pendingStop            = false;
    private boolean               pendingAccountSet      = false;
    private boolean               pendingPause           = false;

    public StreamerConnector(Context context) {
        // The calling thread needs a Looper, since the handler built on it receives every posted
        // service callback.
        this(context, Looper.myLooper());
    }

    public StreamerConnector(Context context, Looper looper) {
        LOG.trace("this:{}", this);

        handler = new Handler(looper);
        appContext = context;

        Intent intent = new Intent(context, StreamerService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the connection arrives later
        // through ConnectionHandler.
        context.bindService(intent, connectionHandler, Context.BIND_AUTO_CREATE);
    }

    public void requestStop() {
        LOG.trace("");
        pendingStop = true;
        // When unbound the request is only recorded and is replayed by onStreamerConnected.
        if (streamer != null) {
            streamer.stop();
            pendingStop = false;
        }
    }

    public final void startStreamer() {
        pendingStart = true;
        // Starting the streamer restarts idle tracking from zero.
        maxIdleMillis = 0L;
        if (streamer != null) {
            streamer.start();
            pendingStart = false;
        }
    }

    public final void stopSession(long sessionId) {
        LOG.trace("id:{}", sessionId);

        // Without a bound session manager the request is dropped, not deferred.
        if (sessionManager != null) {
            sessionManager.stopSession(sessionId, SessionController.StopReason.REASON_UI);
        }
    }

    public com.galsario.streamer.log.LogUploader getLog() {
        if (streamer != null)
            return streamer.getLog();

        return null;
    }

    /**
     * Pause the streamer on next available chance
     */
    public void pauseAll() {
        LOG.trace("");
        pendingPause = true;
        if (streamer != null) {
            streamer.pause();
            pendingPause = false;
        }
    }

    public boolean hasActiveSession() {
        if (sessionManager == null) return false;
        return sessionManager.hasActiveSession();
    }

    @androidx.annotation.CallSuper
    public void release() {
        LOG.trace("this:{}", this);
        // unbindService throws IllegalArgumentException when nothing is bound, e.g. on a second
        // release; that is logged instead of propagated.
        try {
            if (streamer != null) {
                streamer.removeCallback(connectionHandler);
            }
            appContext.unbindService(connectionHandler);
        } catch (IllegalArgumentException e) {
            LOG.warn("Failed to disconnect from service\n", e);
        }
        streamer = null;
    }

    public void setAccount(com.galsario.streamer.account.AccountInfo tokenInfo) {
        LOG.trace("");
        pendingAccountSet = true;
        account = tokenInfo;
        // This form sends no portal option; if unbound, onStreamerConnected replays it through
        // setAccountWithPortal with that null option.
        portalOption = null;
        if (streamer != null) {
            streamer.setAccount(account, portalOption);
            pendingAccountSet = false;
            account = null;
            portalOption = null;
        }
    }

    /**
     * Set an account including info for portal check to {@link StreamerService}
     * 
     * @see StreamerControl#setAccount(com.galsario.streamer.account.AccountInfo, com.galsario.streamer.portal.AuthOption)
     */
    public void setAccountWithPortal(com.galsario.streamer.account.AccountInfo account, @Nullable com.galsario.streamer.portal.AuthOption option) {
        LOG.trace("");
        pendingAccountSet = true;
        this.account = account;
        portalOption = option;
        // After the hand-off the stored references are cleared, so a later connect does not replay
        // them.
        if (streamer != null) {
            streamer.setAccount(account, option);
            pendingAccountSet = false;
            this.account = null;
            portalOption = null;
        }
    }

    public AddonStatus findAddon(AddonType type) {
        // Returns the first addon whose type matches, or null when none does.
        for (AddonStatus addon : info.addons) {
            if (addon.description.type == type) {
                return addon;
            }
        }
        return null;
    }

    /**
     * Get addons in a list
     */
    @Nullable
    public AddonStatus[] getAddons() {
        // Checks KNOX, ZEBRA, PLATFORM, ROOT and ACCESSIBILITY in that order; a ready addon is
        // always listed, a non-ready one only under its type's conditions. addon_injectEvent
        // collects hasInjectEvent from ready addons, and if any is true ACCESSIBILITY is left out,
        // e.g. a ready KNOX addon that injects events hides it. The result is an empty array, not
        // null, when nothing qualifies.
        AddonStatus addon;
        List<AddonStatus> out = new ArrayList<>();

        boolean addon_injectEvent = false;
        addon = findAddon(AddonType.KNOX);

        if (addon != null) {
            if (addon.isReady()) {
                addon.hasVideo(); // not used but keep for reference
                addon_injectEvent |= addon.hasInjectEvent();
                out.add(addon);
            } else {
                if (addon.description.isAvailable()) {
                    out.add(addon);
                }
            }
        }

        addon = findAddon(AddonType.ZEBRA);

        if (addon != null) {
            if (addon.isReady()) {
                addon.hasVideo(); // not used but keep for reference
                addon_injectEvent |= addon.hasInjectEvent();
                out.add(addon);
            } else if (addon.description.isAvailable()) {
                out.add(addon);
            }
        }

        // A PLATFORM addon that is not ready is listed only when it is available and names a
        // non-empty package.
        addon = findAddon(AddonType.PLATFORM);

        if (addon != null) {
            if (addon.isReady()) {
                addon.hasVideo(); // not used but keep for reference
                addon_injectEvent |= addon.hasInjectEvent();
                out.add(addon);
            } else if (addon.description.isAvailable() && !TextUtils.isEmpty(addon.description.packageName))
                out.add(addon);
        }

        // A ROOT addon that is not ready is listed when it is available and either has no target
        // package or isNotReady() reports true.
        addon = findAddon(AddonType.ROOT);

        if (addon != null) {
            if (addon.isReady()) {
                addon.hasVideo(); // not used but keep for reference
                addon_injectEvent |= addon.hasInjectEvent();
                out.add(addon);
            } else if (addon.description.isAvailable() && (!addon.hasTargetPackage() || addon.isNotReady())) {
                out.add(addon);
            }
        }

        //Addon accessibility is listed only when no other addon injects events
        addon = findAddon(AddonType.ACCESSIBILITY);

        if (addon != null) {
            if (!addon_injectEvent && addon.description.isAvailable()) {
                out.add(addon);
            }
        }

        return out.toArray(new AddonStatus[0]);
    }

    @NonNull
    public ServiceInfo2 getServiceInfo() {
        return info;
    }

    public SessionController getSession(long sessionId) {
        if (sessionManager == null) return null;
        return sessionManager.get(sessionId);
    }

    /**
     * Get the number of milliseconds from the moment when the active session is last time active
     * <p>
     * The value is expected to increase while any active session exists, and is
     * set back to 0 when the streamer starts or no started session remains
     *
     * @return max milliseconds the active session last time active, i.e., the user may have last input
     */
    public long getMaxIdleMillis() {
        // Returns 0 while unbound or with no sessions, without resetting the stored maximum.
        if (sessionManager == null) return 0;
        List<SessionController> sessionList = sessionManager.getSessions();
        if (sessionList == null || sessionList.size() == 0) return 0;
        for (SessionController session : sessionList) {
            SessionInfo sessionInfo = session.getInfo();
            if (sessionInfo.isActive()) {
                // The stored value only grows. A session started at uptime 10,000 with now at
                // 25,000 gives 15,000, but a stored 20,000 is kept. SessionInfo records no input
                // time, so its startTime (uptimeMillis clock) stands for the last activity.
                maxIdleMillis = Math.max(SystemClock.uptimeMillis() - sessionInfo.startTime, maxIdleMillis);
            }
        }
        return maxIdleMillis;
    }

    public List<SessionInfo> getSessionInfos() {
        // Null when unbound or no sessions exist, but an empty list when sessions exist and none
        // is active.
        if (sessionManager == null) return null;
        List<SessionController> sessionList = sessionManager.getSessions();
        if (sessionList == null || sessionList.size() == 0) return null;
        List<SessionInfo> list = new ArrayList<>();
        for (SessionController session : sessionList) {
            SessionInfo sessionInfo = session.getInfo();
            if (sessionInfo.isActive()) {
                list.add(sessionInfo);
            }
        }
        return list;
    }

    public List<SessionController> getSessions() {
        if (sessionManager == null) return null;
        List<SessionController> list = sessionManager.getSessions();
        // An empty list from the manager is reported as null, so callers test only for null.
        if (list == null || list.size() == 0) return null;
        return list;
    }

    public VoiceCallController getVoip() {
        if (sessionManager == null) return null;
        return sessionManager.getVoipManager();
    }

    public boolean isBound() {
        // True from onServiceConnected until release or a service disconnect.
        return streamer != null;
    }

    /**
     * @param name {@link ComponentName} of the connected service
     * @see StreamerService
     */
    @androidx.annotation.UiThread
    public void onStreamerConnected(ComponentName name, StreamerControl streamerControl) {
        LOG.trace("this:{}", this);
        // Replays in fixed order: stop, account, start, pause; with both stop and start pending,
        // the service receives stop before start. Each replay clears its flag because streamer is
        // now set.
        if (pendingStop) {
            requestStop();
        }
        if (pendingAccountSet) {
            setAccountWithPortal(account, portalOption);
        }
        if (pendingStart) {
            startStreamer();
        }
        if (pendingPause) {
            pauseAll();
        }
    }

    /**
     * @param name {@link ComponentName} of the disconnected service
     * @see StreamerService
     */
    @androidx.annotation.UiThread
    public void onStreamerDisconnected(ComponentName name) {
        LOG.trace("this:{}", this);
    }

    /**
     * Does nothing here; it runs on the handler thread right after info has been replaced.
     */
    @androidx.annotation.UiThread
    public void onInfoChanged(ServiceInfo2 info) {
    }

    @androidx.annotation.UiThread
    public void onSessionChanged(SessionInfo info) {
        if (info == null) {
            return;
        }
        // When a session stops, maxIdleMillis resets only if no session is still in the START
        // state; with two sessions where one stops and the other runs, the count is 1 and the
        // value is kept.
        if (info.sessionState == StreamerService.SessionStatus.STATUS_SESSION_STOP) {
            List<SessionController> sessionList = sessionManager.getSessions();
            int inuseCount = 0;
            if (sessionList != null) {
                for (SessionController session : sessionList) {
                    SessionInfo sessionInfo = session.getInfo();
                    if (sessionInfo.sessionState == StreamerService.SessionStatus.STATUS_SESSION_START) {
                        inuseCount++;
                    }
                }
            }
            if (inuseCount == 0) {
                maxIdleMillis = 0;
            }
        }
    }

    public final void setSessionMute(long sessionId, boolean flag, StreamerGlobal.ChannelType dstSideVol) {
        // Dropped, not deferred, while unbound.
        if (streamer != null) {
            streamer.setMuteWithChannel(sessionId, flag, dstSideVol);
        }
    }

    private final class ConnectionHandler implements ServiceConnection, StreamerService.RemoteCallback {
        /**
         * asBinder always returns this same Binder instance.
         */
        private final Binder binder = new Binder();

        @Override
        public IBinder asBinder() {
            return binder;
        }

        @Override
        public void onServiceStatus(final ServiceInfo2 info) {
            // Service callbacks may arrive on another thread; posting keeps the info update and
            // onInfoChanged on the looper thread and in arrival order.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    StreamerConnector.this.info = info;
                    StreamerConnector.this.onInfoChanged(info);
                }
            });
        }

        @Override
        public void onSessionInfo(final SessionInfo info) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    StreamerConnector.this.onSessionChanged(info);
                }
            });
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LOG.trace("");

            // The cast works only for the in-process LocalBinder returned by StreamerService.
            streamer = ((StreamerService.LocalBinder) service).get();
            // The observer is registered before info is read, so later changes still arrive
            // through onServiceStatus.
            streamer.addCallback(this);
            info = streamer.getInfo();
            sessionManager = streamer.getSessionManager();

            // streamer, info and sessionManager are all set before the pending requests are
            // replayed.
            onStreamerConnected(name, streamer);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LOG.trace("");
            // Info falls back to the default before subclasses hear of the disconnect. The binding
            // itself is kept, so if the service runs again, onServiceConnected fires again and
            // replays any pending requests.
            info = DEFAULT_INFO;
            onStreamerDisconnected(name);
            if (streamer != null) {
                streamer.removeCallback(connectionHandler);
                streamer = null;
            }
        }
    }
}
