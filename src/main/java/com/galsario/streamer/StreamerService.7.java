package com.galsario.streamer;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteCallbackList;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.common.collect.y8;
import com.galsario.fulong.GsonHolder;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongAlertProfileJson;
import com.galsario.fulong.json.FulongPolicyScheduleJson;
import com.galsario.fulong.json.FulongPolicySystemAlert;
import com.galsario.fulong.json.FulongReportInventory;
import com.galsario.media.audio.AudioSink;
import com.galsario.media.video.VideoEncoder;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.addon.OverlayProvider;
import com.galsario.streamer.addon.AddonProvider;
import com.galsario.streamer.addon.AddonStatus;
import com.galsario.streamer.addon.AddonType;
import com.galsario.streamer.addon.ContentFileSystem;
import com.galsario.streamer.device.AudioCapture;
import com.galsario.streamer.device.BlockingFrameSink;
import com.galsario.streamer.device.FileSystem;
import com.galsario.streamer.device.ForwardingFileSystem;
import com.galsario.streamer.device.InputController;
import com.galsario.streamer.device.InputSink;
import com.galsario.streamer.device.StreamControl;
import com.galsario.streamer.device.VideoSource;
import com.galsario.streamer.device.VideoSurfaceController;
import com.galsario.streamer.json.RelayItemJson;
import com.galsario.streamer.json.RelayResponseBean;
import com.galsario.streamer.portal.AuthInfo;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.PortalClient;
import com.galsario.streamer.portal.PortalListener;
import com.galsario.streamer.service.ActionReceiver;
import com.galsario.streamer.service.ChatHistoryBinder;
import com.galsario.streamer.service.ConnectionConfig;
import com.galsario.streamer.service.ConnectionManager;
import com.galsario.streamer.service.DeviceInfo;
import com.galsario.streamer.service.IdleMonitor;
import com.galsario.streamer.service.JitteredBackoff;
import com.galsario.streamer.service.LogoutController;
import com.galsario.streamer.service.PathManagerBuilder;
import com.galsario.streamer.service.RetryScheduler;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.ServiceListener;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.SessionMapper;
import com.galsario.streamer.service.SessionPathRegistry;
import com.galsario.streamer.service.SetupCallback;
import com.galsario.streamer.service.StreamerCallback;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.streamer.service.WakeLockManager;
import com.galsario.streamer.service.ZoneInfo;
import com.galsario.streamer.session.BaseSession;
import com.galsario.streamer.session.SessionCmpt;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.session.SessionManager;
import com.galsario.streamer.session.StreamerSession;
import com.galsario.streamer.tracking.SessionEntry;
import com.galsario.streamer.tracking.TrackingCodeMapper;
import com.galsario.streamer.utils.NetworkUtils;
import com.galsario.streamer.utils.Tracker;
import util2.StringUtils;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamerService extends Service implements StreamerCallback, StreamerControl, PortalListener {

    public static final int CONFIG_VERSION = 3;

    public static final int FLAG_QUIT = 4;

    public static final int MSG_CODE_C = 10;

    private static final String KEY_TOKEN_NAME = "KEY_SERVICE_TOKEN";

    public interface RemoteCallback extends IInterface {
        int RESULT_SUCCESS = 0;
        int RESULT_FAILURE = -1;

        void onServiceStatus(ServiceInfo2 info);

        void onSessionInfo(SessionInfo info);
    }

    public interface NotificationFactory {
        Notification createNotification(Context context, int groupId, String email);
    }

    public interface ForegroundNotificationFactory {
        Notification createNotification(Context context, LogoffReason reason);
    }

    public interface CapabilityCheck {
        boolean accept(int capability);
    }

    public interface InfoListener {
        void onInfo(String code, String desc, String security);

        void onStatus(int status);
    }

    public enum LogoffReason {
        FORCE_LOGOFF,
        IDLE_TIMEOUT
    }

    public enum SessionStatus {
        STATUS_SESSION_STOP,
        STATUS_SESSION_START,
        STATUS_SESSION_PAUSED
    }

    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    public static final String ACTION_VOICE_UPDATE_PLAYER =
            "com.galsario.streamer.action.VOICE_UPDATE_PLAYER";

    /**
     * The bounds are given in seconds: 1 minute (60) and 60 minutes (3600).
     */
    private final RetryScheduler.Backoff retryPolicy = new JitteredBackoff(TimeUnit.MINUTES.toSeconds(1),
            TimeUnit.MINUTES.toSeconds(60), 60);
    private final NotificationScheduler eventBus = new NotificationScheduler();
    private final SessionConfig connectionState = new SessionConfig();

    private final com.galsario.streamer.device.SizeSelector deviceInfo =
            new com.galsario.streamer.device.SizeSelector();

    private final SessionEndpoints audioState = new SessionEndpoints();
    private boolean autoStart = true;
    private boolean hevcSupported = false;
    private RmmInfo rmmInfo;

    // Context info
    private androidx.core.app.s0_2 notificationManager;
    private StreamerSettings settings;
    private StreamerGlobal streamerGlobal;

    // Managers of components
    private ServiceListener connectionManager;
    private com.galsario.streamer.firebase.FcmRegistrar fcmManager;
    private ProviderManager deviceManager;
    private com.galsario.streamer.addon.AudioRecordProvider screenCaptureAddon;
    private com.galsario.streamer.addon.MediaProjectionProvider addonRegistry;
    private com.galsario.streamer.addon.ZebraAddon addonFactory;
    private com.galsario.streamer.addon.FileProvider2 addonHost;
    private OverlayProvider addonLoader;
    private ServiceSessionHost sessionManager;
    private ChatHistoryBinder chatHistoryBinder;
    private ConnectionManager connectionHelper;
    private com.galsario.media.video.CodecSpecBuilder videoEncoder;
    private LogoutController logoutController;
    private com.galsario.streamer.inventory.InventoryManager inventoryManager;
    private com.galsario.streamer.schedule.ScheduleManager scheduleManager;
    private com.galsario.streamer.alert.AlertManager alertManager;
    private com.galsario.streamer.update.UpdateManager updateManager;
    private SetupCallback chatManager;
    private com.galsario.streamer.overlay.SessionOverlayListener overlayManager;
    private com.galsario.streamer.clipboard.ClipSessionHandler clipboardManager;
    private PathManagerBuilder pathManagerBuilder;
    WeakReference<ForwardingFileSystem> fileSystemRef;

    // Provider stuffs
    private VideoEncoderFactory encoderFactory;

    // session idle handler
    private IdleMonitor fulongObserver;

    private List<ActionReceiver> clientList;
    private volatile Handler workerHandler;

    private ListenerBroadcaster callbackHolder;

    private FulongContext fulongClient;
    private PortalClient portalClient;
    private DeployClient portalSession;
    private AuthInfo launchState;

    @Override
    public void sendAction(FulongActionJson actionJson) {
        scheduleManager.runAction(3, actionJson);
    }

    @Override
    public void setSessionUrl(long uid, String url) {
        // Only SessionCmpt sessions take a URL. Other session types and unknown uids are ignored.
        SessionController sessionClient = sessionManager.get(uid);
        if (sessionClient instanceof SessionCmpt) {
            ((SessionCmpt) sessionClient).loadUrl(url);
        }
    }

    @Override
    public void reportInventory(List<FulongReportInventory> inventoryList) {
        // The fields are read once into locals. When a token is present, it goes into a rebuilt
        // copy of the context rather than the shared one. Without auth info or a token,
        // fulongClient is passed as it is, which may be null.
        FulongContext fulongContext = fulongClient;
        AuthInfo authInfo = launchState;
        if (authInfo != null && fulongContext != null) {
            if (authInfo.token != null) {
                FulongContext ctx = FulongContext.builder(fulongContext)
                        .setToken(StringUtils.decode(launchState.token))
                        .build();
                fulongContext = ctx;
            }
        }
        inventoryManager.enqueueReports(inventoryList, fulongContext);
    }

    @Override
    public void changeUuid() {
        LOG.info("Command change UUID");
        // Dropping any queued message 9 before sending means repeated calls leave a single pending
        // UUID change.
        workerHandler.removeMessages(9);
        workerHandler.sendEmptyMessage(9);
    }

    @Override
    public void applyPolicy(FulongPolicyScheduleJson schedule) {
        scheduleManager.addSchedule(2, schedule);
    }

    @Override
    public void refreshPolicy() {
        applyReason(SessionController.StopReason.REASON_POLICY);
    }

    @Override
    public void applyPolicyNow(FulongPolicyScheduleJson schedule) {
        // Same call as applyPolicy except for the first argument, 3 instead of 2.
        scheduleManager.addSchedule(3, schedule);
    }

    @Override
    public void updateAlert(FulongPolicySystemAlert alertSettings,
                            FulongAlertProfileJson profiles) {
        // A local copy keeps the null check and the call on the same object. With no manager the
        // update is dropped.
        com.galsario.streamer.alert.AlertManager manager = alertManager;
        if (manager != null) {
            manager.updateAlertSettings(alertSettings, profiles);
        }
    }

    /**
     * Fans RemoteCallback events out to every registered listener on the handler's thread. Null
     * callbacks are ignored on both register and unregister.
     */
    private static class ListenerBroadcaster implements RemoteCallback {
        private final Handler handler;
        private final RemoteCallbackList<RemoteCallback> listeners = new RemoteCallbackList<>();
        private Runnable pendingServiceStatus;
        private Runnable pendingSessionInfo;

        public ListenerBroadcaster(Handler handler) {
            this.handler = handler;
        }

        private void unregisterListener(RemoteCallback callback) {
            if (callback != null) {
                listeners.unregister(callback);
            }
        }

        private void registerListener(RemoteCallback callback) {
            if (callback != null) {
                listeners.register(callback);
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        /**
         * Coalesces status updates. A newer call cancels the earlier broadcast if it is still
         * queued, so listeners reached from other threads only get the latest ServiceInfo2. On the
         * handler's own thread the broadcast runs at once and nothing is queued.
         */
        @Override
        public void onServiceStatus(ServiceInfo2 info) {
            if (pendingServiceStatus != null) {
                handler.removeCallbacks(pendingServiceStatus);
            }
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // beginBroadcast and finishBroadcast must stay paired. RemoteCallbackList
                    // refuses to start a new broadcast while one is still open.
                    int n = listeners.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        RemoteCallback cb = listeners.getBroadcastItem(i);
                        cb.onServiceStatus(info);
                    }
                    listeners.finishBroadcast();
                }
            };
            if (Thread.currentThread() == handler.getLooper().getThread()) {
                r.run();
            } else {
                pendingServiceStatus = r;
                handler.post(pendingServiceStatus);
            }
        }

        /**
         * Same coalescing as onServiceStatus. It uses its own pending slot, so a queued status
         * broadcast and a queued session broadcast never cancel each other.
         */
        @Override
        public void onSessionInfo(SessionInfo info) {
            if (pendingSessionInfo != null) {
                handler.removeCallbacks(pendingSessionInfo);
            }
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    int n = listeners.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        RemoteCallback cb = listeners.getBroadcastItem(i);
                        cb.onSessionInfo(info);
                    }
                    listeners.finishBroadcast();
                }
            };
            if (Thread.currentThread() == handler.getLooper().getThread()) {
                r.run();
            } else {
                pendingSessionInfo = r;
                handler.post(pendingSessionInfo);
            }
        }
    }

    private static class VideoEncoderFactory implements VideoEncoder.EncoderFactory {
        private VideoEncoder.Quality quality;

        public VideoEncoderFactory setQuality(int quality) {
            LOG.trace("quality:{}", quality);
            // The int is an ordinal into VideoEncoder.Quality, so the order of the enum constants
            // is part of the contract. A value outside 0..values().length-1 throws
            // ArrayIndexOutOfBoundsException.
            this.quality = VideoEncoder.Quality.values()[quality];
            return this;
        }

        @Override
        public VideoEncoder create() {
            return new VideoEncoder()
                    .setQuality(quality);
        }
    }

    /**
     * Applies new force_auth and auth code values to connectionState and queues the follow-up
     * worker messages only for values that changed.
     */
    private class ForceAuthUpdater implements Runnable {
        private int forceAuth;
        private String authCode;

        ForceAuthUpdater setForceAuth(int v) {
            forceAuth = v;
            return this;
        }

        ForceAuthUpdater setAuthCode(String v) {
            authCode = v;
            return this;
        }

        /**
         * Message 21 is queued again when a new non-empty auth code differs from the stored one,
         * or when force_auth changed. Removing it first keeps at most one copy pending. MSG_CODE_C
         * follows only a force_auth change. A null or empty code never clears the stored code.
         */
        @Override
        public void run() {
            boolean forceAuthChanged = false;
            if (connectionState.forceAuth != forceAuth) {
                connectionState.forceAuth = forceAuth;
                forceAuthChanged = true;
                LOG.info("force_auth changed to {}", connectionState.forceAuth);
            }
            if (!TextUtils.isEmpty(authCode) && !authCode.equals(connectionState.userSecurityCode)) {
                connectionState.userSecurityCode = authCode;
                workerHandler.removeMessages(21);
                workerHandler.obtainMessage(21)
                        .sendToTarget();
            } else if (forceAuthChanged) {
                workerHandler.removeMessages(21);
                workerHandler.obtainMessage(21)
                        .sendToTarget();
            }

            if (forceAuthChanged) {
                workerHandler.removeMessages(MSG_CODE_C);
                workerHandler.sendEmptyMessage(MSG_CODE_C);
            }
        }
    }

    public static class RmmInfo {
        public String code;
        public String servInfo;
        public String security;

        public AccountInfo account;

        public RmmInfo(String code, String servInfo, String security) {
            this(code, servInfo, security, null);
        }

        public RmmInfo(String code, String servInfo, String security, AccountInfo account) {
            this.code = code;
            this.servInfo = servInfo;
            this.security = security;
            this.account = account;
        }

        /**
         * TextUtils.equals accepts null on both sides, so a null code matches a null target.
         */
        public boolean matchesCode(String target) {
            return TextUtils.equals(code, target);
        }

        @Override
        public @NonNull String toString() {
            return "RmmInfo{" +
                    "code=" + code +
                    ", serv_info='" + servInfo + '\'' +
                    ", security='" + security + '\'' +
                    ", account='" + account + '\'' +
                    '}';
        }
    }

    /**
     * Session manager owned by the service. It also receives StreamerGlobal callbacks for relays,
     * ports, session updates, files, audio capture and input.
     */
    private class ServiceSessionHost extends SessionManager
            implements StreamerGlobal.Callback {
        private VideoSource currentVideoSource;

        private final Map<Long, VideoSurfaceController> videoSurfaces = new HashMap<>();
        private final y8<Long, AudioSinkEntry> audioSinkEntries = com.google.common.collect.s_2.I();
        private final Map<Long, InputController> pendintInputs = new HashMap<>();

        private AudioCapture.AudioCaptureFactory deviceFactory2;
        private StreamControl.Factory connectorFactory;

        public ServiceSessionHost(Handler handler) {
            super(handler);
            // Default connector factory: each call builds a new BlockingFrameSink.
            connectorFactory = BlockingFrameSink::new;
        }

        private void requestStoragePermission() {
            getStreamerApp().requestPermission(ServiceContext.PermissionType.PERM_EXTERNAL_STORAGE, null);
        }

        private boolean isFeatureEnabled() {
            // Setting 5 must hold a Boolean. The cast unboxes it and throws NullPointerException
            // when the value is null.
            return (Boolean) settings.get(5);
        }

        /**
         * Id of the session waiting for a permission answer. Only one can be pending, and setting
         * a new id replaces the old one.
         */
        private Long pendingAuthId = null;

        private void setPendingId(Long sessionId) {
            if (!Objects.equals(pendingAuthId, sessionId)) {
                pendingAuthId = sessionId;
            }
        }

        /**
         * Synchronized so that a result goes to exactly one pending id, and that id is cleared in
         * the same step. A result with nothing pending is logged and dropped.
         */
        private void resolvePermission(int authResult) {
            synchronized (this) {
                if (pendingAuthId != null) {
                    setAuthResult(pendingAuthId, authResult);
                    setPendingId(null);
                } else {
                    LOG.warn("ignore permission result {} for no pending", authResult);
                }
            }
        }

        private class AudioSinkEntry {
            AudioCapture device;
            AudioSink audioSink;
            StreamerGlobal.ChannelType channel;
        }

        /**
         * Every start and status change is forwarded to remote listeners before the service reacts
         * to it.
         */
        private final SessionController.SessionCallback sessionCallback = new SessionController.SessionCallback() {
            @Override
            public void onStarted(long id, SessionInfo info) {
                callbackHolder.onSessionInfo(info);
            }

            @Override
            public void onStatusChanged(long id, SessionStatus status, SessionInfo info) {
                callbackHolder.onSessionInfo(info);
                int appType = ((ServiceContext) StreamerService.this.getApplicationContext()).getAppType();
                switch (status) {
                    case STATUS_SESSION_START:
                        connectionManager.onSessionStart(info);

                        if (fulongObserver != null) {
                            fulongObserver.stopMonitoring();
                        }
                        // Only desktop sessions are handed to the overlay, and only when an
                        // overlay manager exists.
                        if (info.sessionType == SessionInfo.SessionType.DESKTOP) {
                            if (overlayManager != null)
                                overlayManager.onSessionAdded((StreamerSession) sessionManager.get(info.sessionId));
                        }
                        break;
                    case STATUS_SESSION_STOP:
                        connectionManager.onSessionStop(info);

                        // The idle monitor was stopped when a session started. It restarts only
                        // once no remaining session reports itself active.
                        if (fulongObserver != null) {
                            boolean activeExists = false;
                            for (SessionController entry : sessionManager.getAllSessions()) {
                                if (entry.getInfo().isActive()) {
                                    activeExists = true;
                                    break;
                                }
                            }
                            if (!activeExists) {
                                // no active session left
                                fulongObserver.start();
                            }
                        }

                        SessionController sessionClient = sessionManager.get(info.sessionId);

                        // Overlay and chat cleanup is skipped when the app type is 13. Tracking
                        // below runs for every stopped session.
                        if (info.sessionType == SessionInfo.SessionType.DESKTOP && appType != 13) {
                            if (overlayManager != null) {
                                overlayManager.onSessionRemoved((StreamerSession) sessionClient);
                            }
                            if (chatManager != null) {
                                chatManager.onDesktopSessionStop();
                            }
                        }

                        // Setting 23 must hold an Integer. The cast unboxes it and throws
                        // NullPointerException when the value is null.
                        int userId = (Integer) settings.get(23);
                        // Duration is SystemClock.uptimeMillis() minus info.startTime, so
                        // startTime must come from the same uptime clock. toSeconds truncates, so
                        // 95,999 ms is recorded as 95 s.
                        SessionEntry.SessionEntryBuilder sessionEntryBuilder = new SessionEntry.SessionEntryBuilder()
                                .setDbName(Build.BRAND)
                                .setDmName(Build.MODEL)
                                .setStatus(TrackingCodeMapper.toStreamerCode(userId))
                                .setStopCode(TrackingCodeMapper.toSessionTypeCode(info.sessionType,
                                        getStreamerApp().getAppType() == 13))
                                .setDuration(TimeUnit.MILLISECONDS.toSeconds(SystemClock.uptimeMillis() - info.startTime))
                                .setDrValue(TrackingCodeMapper.toDisconnectCode(info.stopReason));
                        if (sessionClient instanceof BaseSession.TrackingSource) {
                            final BaseSession.TrackingSource tracker = (BaseSession.TrackingSource) sessionClient;
                            for (SessionEntry.SessionItem sessionItem : tracker.getTrackingItems()) {
                                sessionEntryBuilder.addItem(sessionItem);
                            }
                        }
                        // Each provider lookup has its own try block. A failure resolving one
                        // provider still lets the other items be added and the entry be tracked.
                        try {
                            // input provider
                            AddonProvider addon = deviceManager.getProviderByKind(2);
                            if (addon != null) {
                                sessionEntryBuilder.addItem(new SessionEntry.SessionKindEntry(
                                        TrackingCodeMapper.toKindCode(addon.getInfo().type)));
                                if (addon.getInfo().type == AddonType.OVERLAY) {
                                    sessionEntryBuilder.addItem(new SessionEntry.SessionEnabledEntry(4, true));
                                }
                            }
                        } catch (Exception e) {
                            LOG.warn("Failed to resolve input provider - {}", e.getMessage());
                        }
                        try {
                            // video provider
                            AddonProvider addon = deviceManager.getProviderByKind(1);
                            if (addon != null) {
                                switch (addon.getInfo().type) {
                                    case MEDIA_PROJECTION:
                                    case ZEBRA:
                                        sessionEntryBuilder.addItem(new SessionEntry.SessionTypeEntry(2));
                                        break;
                                    case KNOX:
                                        sessionEntryBuilder.addItem(new SessionEntry.SessionTypeEntry(3));
                                        break;
                                    case PLATFORM:
                                        sessionEntryBuilder.addItem(new SessionEntry.SessionTypeEntry(1));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            LOG.warn("Failed to resolve video provider - {}", e.getMessage());
                        }
                        Tracker.track(sessionEntryBuilder.build());
                        break;
                    case STATUS_SESSION_PAUSED:
                        connectionManager.onSessionUpdate(info);
                        break;
                    default:
                        break;
                }
            }
        };

        @Override
        public @androidx.annotation.WorkerThread
        void onRelayResponseContent2(String content) {
            if (TextUtils.isEmpty(content)) {
                return;
            }
            RelayResponseBean responseBean;
            try {
                responseBean = GsonHolder.getGson().fromJson(content,
                        RelayResponseBean.class);
            } catch (com.google.gson.n_2 e) {
                responseBean = null;
            }
            // Malformed JSON, or any missing level of the response, returns without touching the
            // relays. A list that is present but empty still calls setRelays with no zones.
            if (responseBean == null) return;
            RelayResponseBean.ZonalData zonalData = responseBean.getZonalData();
            if (zonalData == null) return;
            List<RelayItemJson> relayList = zonalData.getZonal();
            if (relayList == null) return;
            List<ZoneInfo> zones = new ArrayList<>();
            for (RelayItemJson item : relayList) {
                zones.add(ZoneInfo.fromRelayItem(item));
            }
            if (connectionHelper != null) {
                connectionHelper.setRelays(zones);
            }
        }

        @Override
        public @androidx.annotation.WorkerThread
        void onSessionStop2(long sessionId, SessionController.StopReason stopReason) {
            LOG.trace("id:{} reason:{}", sessionId, stopReason);
            // Unknown ids are ignored. The session is stopped before it is removed from the
            // connection helper. Desktop sessions also drop their clipboard entry and notify the
            // app.
            SessionController sessionClient = get(sessionId);
            if (sessionClient != null) {
                sessionClient.stop(stopReason);
                connectionHelper.removeSession(sessionId);
                if (SessionInfo.SessionType.DESKTOP == sessionClient.getInfo().sessionType) {
                    clipboardManager.removeSession(String.valueOf(sessionId));
                    getStreamerApp().onDesktopSessionClosed();
                }
            }
        }

        @Override
        public void onInetConnectorReady2(int port) {
            LOG.debug("Inet Connector listen on port:{}", port);
            // Devices are republished only when the port actually changes, and only if the
            // connection helper exists.
            if (connectionState.srsPort != port) {
                connectionState.srsPort = port;
                LOG.info("Reset the Inet port to {}", port);
                if (connectionHelper != null)
                    connectionHelper.setDevices(connectionState.srsPort, NetworkUtils.getAddresses());
            }
        }

        @Override
        public @androidx.annotation.WorkerThread
        void onSessionInfoUpdate(long id, @NonNull DeviceInfo info) {
            SessionController sessionClient = get(id);
            // The connection helper and listeners are told only when update() reports that
            // something changed.
            if (sessionClient != null && sessionClient.update(info)) {
                connectionHelper.updateSession(id, SessionMapper.toSessionItem(sessionClient.getInfo()));
                connectionManager.onSessionInfoChanged(sessionClient.getInfo());
            }
        }

        @Override
        public @androidx.annotation.WorkerThread
        void onRelayReady(int cat) {
            // cat is an ordinal of ConnectionConfig.Category. An out-of-range value throws before
            // anything is logged or forwarded.
            ConnectionConfig.Category category = ConnectionConfig.Category.values()[cat];
            LOG.debug("Relay ready category:{}", category);
            if (connectionHelper != null) {
                connectionHelper.setRelayReady(category);
            }
        }

        @Override
        public FileSystem createFileManager(long sessionId) {
            LOG.trace("sessionId:{}", sessionId);
            FileSystem fileManager = deviceManager.createFileSystem();
            LOG.trace("create fileManager:{}", fileManager);
            AddonProvider fileProvider = deviceManager.getProvider(AddonType.FILE);
            // With no file system, a permission request is made only when a file provider exists
            // and reports not granted. A missing provider or a null status makes no request.
            if (fileManager == null) {
                AddonStatus status;
                if (fileProvider != null) {
                    status = fileProvider.getStatus();
                } else {
                    status = null;
                }
                if (status != null && !status.isGranted()) {
                    onRequestPermission2(sessionId, 1, null);
                }
            } else if (fileProvider instanceof com.galsario.streamer.addon.FileProvider2) {
                Integer storageType = ((com.galsario.streamer.addon.FileProvider2) fileProvider).getStorageType();
                if (storageType != null) {
                    pathManagerBuilder.setStorageType(storageType);
                }
            }
            // The same builder is reused on every call, so a storage type set by an earlier
            // session stays in place unless a later call overwrites it.
            SessionPathRegistry pathManager = pathManagerBuilder.setFileEnabled(fileManager != null)
                    .setContentMode(fileManager instanceof ContentFileSystem).build();
            LOG.trace("create pathManager:{}", pathManager);
            StreamerService.this.setManager(pathManager);
            // The forwarding wrapper is created even when fileManager is null. The service holds
            // it only weakly, so the caller's reference decides how long it lives.
            fileSystemRef = new WeakReference<>(new ForwardingFileSystem(fileManager));
            return fileSystemRef.get();
        }

        @Override
        protected void notifyAuthResult(long id, int result) {
            streamerGlobal.setSessionAuthResult(id, result);
        }

        @Override
        public void setAudioCaptureFactory(AudioCapture.AudioCaptureFactory factory) {
            deviceFactory2 = factory;
        }

        @Override
        public InputSink createInputSink(long id, InputController dispatcher) {
            LOG.trace("id:{} dispatcher:{}", id, dispatcher);
            SessionController sessionClient = get(id);
            if (sessionClient instanceof StreamerSession) {
                ((StreamerSession) sessionClient).setInputDispatcher(dispatcher);
            }
            // When no session with this id is registered yet, the dispatcher is kept by id in
            // pendintInputs instead.
            if (sessionClient == null) {
                pendintInputs.put(id, dispatcher);
            }
            return new InputSink.Forwarding(dispatcher) {
                // autoStart is set before waking, so only the first input after it was cleared
                // wakes the device.
                private void wakeDevice() {
                    if (!StreamerService.this.autoStart) {
                        StreamerService.this.autoStart = true;
                        LOG.info("Bring up device");
                        WakeLockManager.wakeUp(StreamerService.this);
                    }
                }

                @Override
                public void onPointer(int device, int action, int x, int y, int index) {
                    super.onPointer(device, action, x, y, index);
                    // Pointer and mouse events wake the device only for actions 0 and 2. Key
                    // events wake it for every action.
                    if (action == 0 || action == 2) {
                        wakeDevice();
                    }
                }

                @Override
                public void onMouse(int device, int action, int x, int y) {
                    super.onMouse(device, action, x, y);
                    if (action == 0 || action == 2) {
                        wakeDevice();
                    }
                }

                @Override
                public void onKey(int device, int action, int value) {
                    super.onKey(device, action, value);
                    wakeDevice();
                }
            };
        }

        /**
         * Unknown ids and sessions that are not StreamerSession ignore the action.
         */
        public void dispatchAction(long sessionId, int actionType, int action) {
            SessionController sessionClient = sessionManager.get(sessionId);
            if (sessionClient instanceof StreamerSession) {
                ((StreamerSession) sessionClient).onAction(actionType, action);
            }
        }
    }
}
