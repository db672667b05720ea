package com.galsario.streamer;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.text.TextUtils;
import android.util.Pair;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.galsario.fulong.Capability;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongBackendInfoJson;
import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.fulong.json.FulongPolicyScheduleJson;
import com.galsario.fulong.json.FulongPolicysJson;
import com.galsario.media.video.CodecSpecBuilder;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.addon.AddonStatus;
import com.galsario.streamer.addon.AddonType;
import com.galsario.streamer.addon.OverlayProvider;
import com.galsario.streamer.alert.AlertManager;
import com.galsario.streamer.clipboard.ClipSessionHandler;
import com.galsario.streamer.firebase.FcmRegistrar;
import com.galsario.streamer.overlay.SessionOverlayListener;
import com.galsario.streamer.portal.AuthInfo;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.GlobalLookup;
import com.galsario.streamer.portal.PortalClient;
import com.galsario.streamer.portal.PortalListener;
import com.galsario.streamer.portal.lookup.FqdnBean;
import com.galsario.streamer.portal.lookup.ServerAddressFactory;
import com.galsario.streamer.rmm.RmmBinder;
import com.galsario.streamer.rmm.SOSProviderImpl;
import com.galsario.streamer.rmm.StartHandler;
import com.galsario.streamer.rmm.StreamerProviderImpl;
import com.galsario.streamer.schedule.ScheduleManager;
import com.galsario.streamer.service.ActionReceiver;
import com.galsario.streamer.service.AppLauncher;
import com.galsario.streamer.service.ChatHistoryBinder;
import com.galsario.streamer.service.ConnectionConfig;
import com.galsario.streamer.service.PolicyState;
import com.galsario.streamer.service.PolicyStore;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.ServiceListener;
import com.galsario.streamer.service.SessionCallback;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.SetupCallback;
import com.galsario.streamer.service.SrsSessionManager;
import com.galsario.streamer.service.StreamerCallback;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.streamer.service.TokenProvider;
import com.galsario.streamer.service.WakeLockManager;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.session.SessionManagerApi;
import com.galsario.streamer.session.SessionPermission;
import com.galsario.streamer.tracking.EventEntry;
import com.galsario.streamer.tracking.TrackingCodeMapper;
import com.galsario.streamer.update.UpdateManager;
import com.galsario.streamer.utils.NetworkUtils;
import com.galsario.streamer.utils.Tracker;
import java.security.cert.X509Certificate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that implements the streamer, control and portal callbacks. Many changes are posted to
 * workerHandler or sent to it as numbered messages, so they run in order on one worker thread.
 */
public class StreamerService extends Service implements StreamerCallback, StreamerControl, PortalListener {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    public static final String ACTION_PERMISSION_ACCEPT = "com.galsario.streamer.action.PERMISSION_ACCEPT";
    public static final String ACTION_CLEAR_GATEWAY = "com.galsario.streamer.action.CLEAR_GATEWAY";

    /**
     * The flags are distinct bits and can be OR'ed: FLAG_RETRY is 1, FLAG_FORCE is 2, FLAG_QUIT is
     * 4, so FLAG_FORCE | FLAG_QUIT is 6.
     */
    public static final int FLAG_RETRY = 1;
    public static final int FLAG_FORCE = 1 << 1;
    public static final int FLAG_QUIT  = 1 << 2;

    public static class RmmInfo {
        public String code;
        public String servInfo;
        public String security;
        public AccountInfo account;

        public RmmInfo(String code, String serv_info, String security) {
            this(code, serv_info, security, null);
        }

        public RmmInfo(String code, String serv_info, String security, AccountInfo account) {
            this.code = code;
            this.servInfo = serv_info;
            this.security = security;
            this.account = account;
        }

        /**
         * TextUtils.equals treats two nulls as equal, so a null code matches a null argument.
         */
        public boolean matchesCode(String other) {
            return TextUtils.equals(code, other);
        }

        @NonNull
        @Override
        public String toString() {
            return "RmmInfo{" +
                    "code=" + code +
                    ", serv_info='" + servInfo + '\'' +
                    ", security='" + security + '\'' +
                    ", account='" + account + '\'' +
                    '}';
        }
    }

    public interface RemoteCallback extends IInterface {
        int RESULT_OK = 0;
        int RESULT_FAILED = -1;

        void onServiceStatus(ServiceInfo2 info);

        void onSessionInfo(SessionInfo info);
    }

    /**
     * Worker message id. It is removed before being sent, so at most one is queued.
     */
    public static final int MSG_CODE_C = 10;
    public interface CapabilityCheck {
        boolean accept(int capabilityId);
    }

    private RmmInfo rmmInfo;
    private AuthInfo launchState;
    private FulongContext fulongClient;
    private PortalClient portalSession;
    private DeployClient portalClient;
    private ServiceListener serviceListener;
    private ServiceSessionHost sessionManager;
    private com.galsario.streamer.service.SessionController connectionHelper;
    private SetupCallback connectionFactory;
    private StreamerSettings settings;
    private volatile Handler workerHandler;
    private volatile HandlerThread workerThread;
    private WakeLockManager wakeLockManager;
    private androidx.core.app.s0_2 notificationManager;
    private OverlayProvider addonLoader;
    private ClipSessionHandler clipboardManager;
    private List<ActionReceiver> clientList;
    private SessionCallback chatManager;
    private ChatHistoryBinder chatHistoryBinder;
    private ScheduleManager scheduleManager;
    private UpdateManager updateManager;
    private AlertManager alertManager;
    private SessionOverlayListener overlayManager;
    private FcmRegistrar fcmManager;
    private SrsSessionManager cardController;
    private StreamerGlobal streamerGlobal;

    private CodecSpecBuilder videoEncoder;
    private VideoEncoderFactory encoderFactory;

    private StreamerCallback.AccessType associationType;
    private String pendingToken;

    private final NotificationScheduler eventBus = new NotificationScheduler();
    private final SessionConfig connectionState = new SessionConfig();
    private final SessionEndpoints audioState = new SessionEndpoints();
    private final ServiceInfo2.ServiceInfoBuilder stateBuilder = new ServiceInfo2.ServiceInfoBuilder();
    /**
     * currentState is a snapshot of stateBuilder. It lags the builder until it is rebuilt, for
     * example in addCallback.
     */
    private ServiceInfo2 currentState = stateBuilder.build();

    private boolean hasActiveSession = false;
    private boolean autoStart = true;
    private boolean hevcSupported = false;
    private boolean allowStart = true;

    private ListenerBroadcaster callbackHolder;
    private final LocalBinder binder = new LocalBinder(this);

    /**
     * A null or unknown action gets the local binder. The SOS, RMM and API actions get a new
     * provider object on every call.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return binder;
        }
        switch (action) {
            case "ACTION_BIND_CHAT_HISTORY":
                return chatHistoryBinder;
            case "com.galsario.sos.api.BIND":
                SOSProviderImpl impl = new SOSProviderImpl(getApplicationContext(), this);
                // The start handler is set only when the application context implements
                // StartHandler.
                if (getApplicationContext() instanceof StartHandler) {
                    impl.setStartHandler((StartHandler) getApplicationContext());
                }
                return impl;
            case "com.galsario.streamer.rmm.BIND2":
                return new RmmBinder(getApplicationContext(), this, getStreamerApp());
            case "com.galsario.streamer.api.BIND":
                return new StreamerProviderImpl(getApplicationContext(), this, getStreamerApp());
            default:
                return binder;
        }
    }

    @Override
    public void onTokenChanged(StreamerCallback.AccessType type, String newToken, TokenProvider.TokenParam param) {
        // Non-empty tokens are logged as "***". A null or empty token is logged as it is.
        LOG.trace("type:{} newToken:{} param:<{}>", type, TextUtils.isEmpty(newToken) ? newToken : "***", param);
        // A CUSTOM token only updates customToken and leaves the published state alone.
        if (StreamerCallback.AccessType.CUSTOM.equals(type)) {
            connectionState.customToken = newToken;
        } else {
            // cardController is told only for service desk or card tokens, and only when param is
            // present and the token is non-empty.
            if ((StreamerCallback.AccessType.SERVICE_DESK.equals(type) || StreamerCallback.AccessType.CARD.equals(type))
                    && param != null && !TextUtils.isEmpty(newToken)) {
                // Flags become 1 or 0: flags 4 gives 1, and 0 or a negative value gives 0.
                cardController.onTokenUpdated(param.name, param.code, param.flags > 0 ? 1 : 0);
            }
            stateBuilder.setToken(newToken);
            stateBuilder.setTokenId(String.valueOf(param.id));
            refreshState();
            connectionState.accessToken = newToken;
        }
        // Runs for both branches, so a custom token and an access token are each pushed at once.
        applyServerConfig(connectionState);
    }

    @Override
    public void pauseCapture(long sessionId, boolean pause) {
        streamerGlobal.sendArCaptureStatus(sessionId, !pause);
    }

    /**
     * A null code is ignored. With an account, a changed gateway address forces a logout. Without
     * one, the region check below applies.
     */
    public void setRmmMode(final String code, final String info, final String security, final AccountInfo account) {
        if (code == null) {
            return;
        }
        if (account != null) {
            // The address is compared only while logged in. A different address drops rmmInfo and
            // stops the server with a forced logout.
            if (isLoggedIn() && !TextUtils.equals(account.address, launchState.address)) {
                LOG.warn("Gateway address changed, force logout");
                rmmInfo = null;
                stopServer(false, true);
            }
        } else {
            // RMM mode works in the US region only
            GlobalLookup globalLookup = getStreamerApp().getGlobalLookup();
            FqdnBean fqdnRegion = globalLookup.getRegion();
            if (fqdnRegion != null && !"US".equalsIgnoreCase(fqdnRegion.getRegionCode())) {
                LOG.warn("Current works in non-US region, force logout and switch to US region for RMM mode");
                globalLookup.clear2();
                stopServer(false, true);
            }
        }

        // Posted to the worker so connectionState and rmmInfo change in order with other worker
        // messages.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                int forceAuth = new ForceAuthFlags()
                        .updateForceAuth(true, security)
                        .getFlags();

                boolean securityCodeChanged = false;
                // A change in force-auth is tracked so that the same code is applied again when
                // only the security value changed.
                if (connectionState.forceAuth != forceAuth) {
                    securityCodeChanged = true;
                    connectionState.forceAuth = forceAuth;
                    LOG.info("force_auth changed to {}", forceAuth);
                }

                connectionState.rmmSecurityCode = security;
                connectionState.rmmForceAuth = forceAuth;

                if (isLoggedIn()) {
                    RmmInfo newRmmInfo = new RmmInfo(code, info, security);
                    // Logged in with the same code and unchanged force-auth: nothing to do. When
                    // logged in, the new RmmInfo holds no account.
                    if (rmmInfo != null && rmmInfo.matchesCode(code) && !securityCodeChanged) {
                        LOG.trace("had already set the RMM mode");
                        return;
                    }
                    rmmInfo = newRmmInfo;
                    workerHandler.removeMessages(MSG_CODE_C);
                    workerHandler.sendEmptyMessage(MSG_CODE_C);
                } else {
                    // Not logged in: any portal client is logged out first. Then rmmInfo keeps the
                    // account, and message 31 is queued once.
                    if (portalClient != null) {
                        portalClient.logout();
                    }

                    rmmInfo = new RmmInfo(code, info, security, account);
                    workerHandler.removeMessages(31);
                    workerHandler.obtainMessage(31).sendToTarget();
                }
            }
        });
    }

    @Override
    public void addCallback(RemoteCallback listener) {
        // A new listener gets a freshly built state and the info of every non-null session right
        // after it registers.
        callbackHolder.registerListener(listener);
        currentState = stateBuilder.build();
        listener.onServiceStatus(currentState);
        for (SessionController session : sessionManager.getAllSessions()) {
            if (session == null) {
                continue;
            }
            listener.onSessionInfo(session.getInfo());
        }
    }

    /**
     * Stores the password and pushes the config. Any pending message 7 is cancelled. A new one is
     * scheduled only for timeout > 0 and a non-empty code. Timeout is in seconds: 30 gives 30000
     * ms.
     */
    public void setRmmPassword(@Nullable String code, int timeout) {
        connectionState.rmmPassword = code;
        applyServerConfig(connectionState);

        workerHandler.removeMessages(7);

        if (timeout > 0 && !TextUtils.isEmpty(code)) {
            workerHandler.sendEmptyMessageDelayed(7, timeout * 1000L);
            LOG.info("RMM activate OTP for {}s", timeout);
        }
    }

    @Override
    public void removeCallback(RemoteCallback listener) {
        callbackHolder.unregisterListener(listener);
    }

    /**
     * Message 4 carries quitApp in arg1 and forceLogout in arg2, each as 1 or 0. An earlier queued
     * stop is dropped, so the latest call wins.
     */
    public void stopServer(boolean quitApp, boolean forceLogout) {
        LOG.trace("");
        workerHandler.removeMessages(4);
        final int forceFlag = forceLogout ? 1 : 0;
        workerHandler.obtainMessage(
                4,
                quitApp ? 1 : 0,
                forceFlag
        ).sendToTarget();
    }

    @Override
    public void onPolicyUpdated(String policyId, String policyMd5, String policyData) {
        PolicyStore policyStore = getStreamerApp().getPolicyStore();
        if (policyStore != null) {
            policyStore.setPolicyId(policyId);
            policyStore.setPolicyMd5(policyMd5);
            policyStore.setPolicyData(policyData);
            PolicyState policyState = getStreamerApp().getPolicyState();
            if (policyState != null) {
                if (!policyState.isPending() || !policyState.isValid()) {
                    sessionManager.applyPolicy(policyStore.getPolicy());
                }
            } else {
                sessionManager.applyPolicy(policyStore.getPolicy());
            }
        }
        sendBroadcast(new Intent("ACTION_SETTINGS_RELOADED"));
    }

    public String getDeviceId() {
        return getStreamerApp().getDeviceManager().getDevice().getId();
    }

    @Override
    public NotificationScheduler getNotificationScheduler() {
        return eventBus;
    }

    @Override
    public void onInfraGenChanged(int infraGen) {
        GlobalLookup globalLookup = getStreamerApp().getGlobalLookup();
        if (globalLookup != null) {
            int oldInfraGen = globalLookup.getInfraGen();
            // compareInfraGen gives (changed, generation). A change is stored and queues message 3
            // once. Otherwise the value is kept as pending.
            Pair pair = ServerAddressFactory.compareInfraGen(oldInfraGen, infraGen);
            LOG.info("InfraGen new:{} old:{} change:{} result:{}", infraGen, oldInfraGen,
                    pair.first, pair.second);
            if ((Boolean) pair.first) {
                globalLookup.setInfraGen((Integer) pair.second);
                workerHandler.removeMessages(3);
                workerHandler.sendEmptyMessage(3);
            } else {
                globalLookup.setPendingInfraGen((Integer) pair.second);
            }
        }
    }

    @Override
    public void onFileTransferPolicy(long sessionId, boolean enabled) {
        // The flag is set on the caller's thread and applied on the worker thread.
        connectionState.fileTransferEnabled = enabled;
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                streamerGlobal.applyPolicy(PolicyItem.SRS_POLICY_FILE_TRANSFER, connectionState);
            }
        });
    }

    /**
     * Returns null when the current snapshot has no addon of that type.
     */
    public AddonStatus getAddonStatus(AddonType kind) {
        for (AddonStatus status : currentState.addons) {
            if (status.info.type == kind) {
                return status;
            }
        }
        return null;
    }

    @Override
    public void onNotifications(List<FulongNotificationJson> version, FulongNotificationJson backendStatus) {
        eventBus.updateNotifications(version, backendStatus);
    }

    @Override
    public ServiceInfo2 getServiceInfo() {
        return currentState;
    }

    @Override
    public void requestRefresh() {
        // Removing the message first keeps at most one refresh queued.
        workerHandler.removeMessages(11);
        workerHandler.sendEmptyMessage(11);
    }

    @Override
    public void onCommand(ConnectionConfig config) {
        AccountInfo currentAccount = currentState.account;
        ConnectionConfig configWithRegion;
        // The account's region and certificate check override the config. Verify is the inverse of
        // ignoreCert.
        if (currentAccount != null) {
            configWithRegion = new ConnectionConfig.Builder(config)
                    .setRegion(currentAccount.region)
                    .setVerify(!currentAccount.ignoreCert)
                    .build();
        } else {
            configWithRegion = config;
        }
        // The proxy starts only when an enforce URL is set.
        if (!TextUtils.isEmpty(configWithRegion.getSrsEnforceUrl())) {
            streamerGlobal.startProxy();
        }
        streamerGlobal.configRelayConnector(configWithRegion);
        // The relay key is stored and pushed only for COMMAND configs.
        if (configWithRegion.getCategory() == ConnectionConfig.Category.COMMAND) {
            connectionState.srsRelayKey = configWithRegion.getLicenseKey();
            applyServerConfig(connectionState);
        }
    }

    @Override
    public void onPolicySchedule(FulongPolicyScheduleJson policy) {
        // Policy schedules and policy actions both use source 4. Scheduled actions use 2, and
        // immediate actions use 1.
        scheduleManager.addSchedule(4, policy);
    }

    @Override
    public void pauseVideoEncoder(long sessionId, boolean pause) {
        // The status sent is "enabled", so pause=true sends false.
        streamerGlobal.sendArVideoEncoderStatus(sessionId, !pause);
    }

    @Override
    public void onPolicyAction(FulongActionJson action) {
        scheduleManager.addAction(4, action);
    }

    @Override
    public void onLaunchRequest() {
        LOG.trace("");
        AppLauncher.launch(getApplicationContext());
    }

    @Override
    public void onScheduledAction(FulongActionJson action) {
        scheduleManager.addAction(2, action);
    }

    @Override
    public void setSessionLogId(final long sessionId, final long logId) {
        SessionController controller = sessionManager.get(sessionId);
        if (controller != null) {
            controller.setLogId(logId);
        }
    }

    @Override
    public void setMuteWithChannel(long sessionId, boolean mute, StreamerGlobal.ChannelType channel) {
        // Mute always applies to the session. The mic status is also sent only for the voice
        // channel in mode 13, as !mute.
        sessionManager.setMuted(sessionId, mute, channel);
        int mode = ((ServiceContext) getApplicationContext()).getMode();
        if (StreamerGlobal.ChannelType.VOICE.equals(channel) && mode == 13) {
            streamerGlobal.sendArMicStatus(sessionId, !mute);
        }
    }

    @Override
    public SessionManagerApi getSessionManager() {
        return sessionManager;
    }

    @Override
    public void onPolicies(FulongPolicysJson policys) {
        // A null policy set or backend info leaves the endpoints and flags unchanged.
        if (policys == null) {
            return;
        }
        FulongBackendInfoJson backendInfo = policys.getBackendInfo();
        if (backendInfo == null) {
            return;
        }
        Capability endpoint = backendInfo.getSrsCapability();
        audioState.setEndpoints(endpoint, backendInfo.getSrcCapability());

        boolean hasToken = endpoint.isSupported(115);
        // Only this flag pushes the config when it changes. The keystroke and remote-control flags
        // below are stored without calling applyServerConfig.
        if (connectionState.csrAspBackend != hasToken) {
            connectionState.csrAspBackend = hasToken;
            applyServerConfig(connectionState);
        }

        boolean hasKeyStroke = endpoint.isSupported(81);
        if (connectionState.enablePolicyKeyStroke != hasKeyStroke) {
            connectionState.enablePolicyKeyStroke = hasKeyStroke;
        }

        boolean hasRemoteControl = endpoint.isSupported(113);
        if (connectionState.enablePolicyRemoteControl != hasRemoteControl) {
            connectionState.enablePolicyRemoteControl = hasRemoteControl;
        }
    }

    @Override
    public void onSessionPermission(final long sessionId, final String permission) {
        // The permission string is parsed once. The controller gets it right away on this thread,
        // while the worker applies it to streamerGlobal later.
        SessionPermission sessionPermission = new SessionPermission(permission);
        final boolean keyStroke = sessionPermission.isAllowed(2);
        final boolean file = sessionPermission.isAllowed(0);
        final boolean clipboard = sessionPermission.isAllowed(1);
        final boolean fileUpload = sessionPermission.isAllowed(16);
        final boolean fileDownload = sessionPermission.isAllowed(17);
        final boolean clipboardUpload = sessionPermission.isAllowed(18);
        final boolean clipboardDownload = sessionPermission.isAllowed(19);
        LOG.trace("keyStroke:{} file:{} fileUpload:{} fileDownload:{} clipboard:{} clipboardUpload:{} clipboardDownload:{}",
                keyStroke, file, fileUpload, fileDownload, clipboard, clipboardUpload, clipboardDownload);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                streamerGlobal.applySessionPolicy(sessionId, file, clipboard, fileUpload, fileDownload,
                        clipboardUpload, clipboardDownload, keyStroke);
                streamerGlobal.setSessionPolicy(sessionId, permission);
            }
        });
        SessionController controller = sessionManager.get(sessionId);
        if (controller != null) {
            controller.setPermission(sessionPermission);
        }
    }

    @Override
    public void onDelayedPolicy(final long sessionId, int timeout) {
        // Stops the session for policy after timeout seconds: 60 gives 60000 ms. sessionManager is
        // checked when the task runs.
        workerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sessionManager != null) {
                    sessionManager.stopSession(sessionId, SessionController.StopReason.REASON_POLICY);
                }
            }
        }, timeout * 1000L);
    }

    @Override
    public void onDeviceNameChanged(String newDevName) {
        settings.set(0, newDevName);
        // The setting read here must hold an Integer, because it is unboxed for the tracking
        // device type.
        int appMode = (Integer) settings.get(23);
        Tracker.track(new EventEntry.Builder().setEvent(2, "Policy").setBrand(Build.BRAND)
                .setModel(Build.MODEL).setDeviceType(TrackingCodeMapper.toDeviceType(appMode)).build());
    }

    @Override
    public void onPolicyEnabled(boolean enable) {
        // Config is pushed only on a real change.
        if (connectionState.policyEnabled != enable) {
            connectionState.policyEnabled = enable;
            applyServerConfig(connectionState);
        }
    }

    @Override
    public void reset() {
        hasActiveSession = true;
    }

    @Override
    public void onRedeployCommand(String code) {
        LOG.trace("code:{}", code);
        // The command is ignored while any session is active.
        for (SessionController controller : sessionManager.getAllSessions()) {
            if (controller == null || !controller.getInfo().isActive()) {
                continue;
            }
            LOG.info("In session now, ignore the redeploy command");
            return;
        }
        // Pending messages 8 and 3 are cancelled before deploying, even when portalSession is null
        // and no deploy follows.
        workerHandler.removeMessages(8);
        workerHandler.removeMessages(3);
        if (portalSession != null) {
            AccountInfo account = settings.loadAccount(StreamerSettings.ManagementMode.DEFAULT);
            PortalClient.DeployRequest request = new PortalClient.DeployRequest.Builder().setCode(code).build();
            portalSession.deploy(account, request, true, PortalClient.DeployReason.REDEPLOY_COMMAND, true);
        }
    }

    @Override
    public void onStateChanged(final ConnectStatus status) {
        LOG.trace("state:{}", status);
        switch (status) {
            case READY:
                // READY publishes the RMM state and clears the error with zeros.
                stateBuilder.setRmmMode(rmmInfo != null);
                stateBuilder.setRmmInfo(rmmInfo != null ? rmmInfo.servInfo : null);
                reportError(0, 0, 0);
                break;
            case ACCOUNT_INVALID:
                // An anonymous account retries login. Any other account stops the server for
                // policy without a forced logout.
                if (AccountInfo.isZeroAccount(fulongClient.getToken())) {
                    LOG.warn("Anonymous account suspended");
                    onLoginRetry(true);
                } else {
                    LOG.info("Force stop server by authentication failed");

                    applyReason(SessionController.StopReason.REASON_POLICY);
                    stopServer(false, false);
                }
                break;
            case CONNECT_FAILED:
                boolean isMobile = NetworkUtils.isNetworkConnected(getApplicationContext());
                int categoryCode;
                int errorCode;
                if (isMobile) {
                    categoryCode = 2;
                    errorCode = 3;
                } else {
                    categoryCode = 1;
                    errorCode = 2;
                }
                reportError(connectionHelper.getStatus(), categoryCode, errorCode);
                break;
            case CONNECT_TIMEOUT:
                final int category;
                final int error;
                isMobile = NetworkUtils.isNetworkConnected(getApplicationContext());
                if (isMobile) {
                    category = 4;
                    error = 3;
                } else {
                    category = 2;
                    error = 1;
                }
                reportError(connectionHelper.getStatus(), error, category);
                break;
            case CERTIFICATE_INVALID:
                // The same certificate event is not reported twice. The check compares against the
                // 0x7 reported below.
                if (currentState.errorDetail == 7) {
                    LOG.warn("Ignore duplicated cert invalid event");
                    break;
                }

                stateBuilder.setCertificates(connectionHelper.getCertificates());
                reportError(connectionHelper.getStatus(), 0x6, 0x7);
                if (currentState.certificates != null && currentState.account != null) {
                    LOG.warn("Untrusted certificate for <{}>", currentState.account.address);
                    for (X509Certificate item : currentState.certificates) {
                        LOG.warn(
                                "Untrusted certificates\n" +
                                        "serial:<{}>\n" +
                                        "subject:<{}>\n" +
                                        "issuer:<{}>\n" +
                                        "validation:<{} - {}>",
                                item.getSerialNumber(),
                                item.getSubjectX500Principal().getName(),
                                item.getIssuerX500Principal().getName(),
                                item.getNotBefore(),
                                item.getNotAfter()
                        );
                    }

                    // With ignoreCert set, the certificates are checked for the account address.
                    // On success, message 3 is queued once to reconnect.
                    if (currentState.account.ignoreCert) {
                        ServiceContext serviceContext = getStreamerApp();
                        if (serviceContext.verifyCertificate(currentState.account.address, currentState.certificates)) {
                            workerHandler.removeMessages(3);
                            workerHandler.sendEmptyMessage(3);
                        } else {
                            LOG.warn("Failed to auto ignore certificate");
                        }
                    }
                }
                break;
            case PROXY_AUTH:
                reportError(connectionHelper.getStatus(), 0x7, 0x3);
                break;
            case CC_INVALID:
                reportError(connectionHelper.getStatus(), 0xb, 0x0);
                break;
            default:
                break;
        }

        com.galsario.streamer.service.SessionController.SessionInfo info = connectionHelper.getSessionInfo();
        // For connection type 4, every status change reports the result to cardController and then
        // connects again.
        if (info != null && info.connectionType == 4) {
            cardController.onRequestResult(2, info.errorCode, status == ConnectStatus.CC_INVALID);
            connectionHelper.connect();
        }
        // A pending CARD association and its token are dropped on any status other than READY.
        if (associationType == StreamerCallback.AccessType.CARD && status != ConnectStatus.READY) {
            associationType = null;
            pendingToken = null;
        }
    }

    @Override
    public void onPolicyGoogleFcm(boolean policyFcm) {
        LOG.trace("onPolicyGoogleFcm:{}", policyFcm);
        boolean fcmSetting = (Boolean) settings.get(35);
        // FCM is enabled only when both the policy and the setting allow it.
        boolean enabled = policyFcm && fcmSetting;
        fcmManager.setEnabled(enabled);
    }

    @Override
    public void onImmediateAction(FulongActionJson action) {
        scheduleManager.addAction(1, action);
    }

    @Override
    public void onDeviceSchedule(FulongPolicyScheduleJson policy) {}

    @Override
    public void onShutdown() {
        LOG.warn("Shutdown not supported yet");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LOG.debug("newConfig=<{}>", newConfig);
        sessionManager.onOrientationChanged(newConfig.orientation);
    }

}
