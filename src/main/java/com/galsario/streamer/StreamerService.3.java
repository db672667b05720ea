package com.galsario.streamer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.common.base.Strings;
import com.galsario.fulong.FulongContext;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.account.TeamAccountInfo;
import com.galsario.streamer.addon.FileProvider2;
import com.galsario.streamer.addon.MediaProjectionProvider;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.addon.ZebraAddon;
import com.galsario.streamer.alert.AlertManager;
import com.galsario.streamer.clipboard.ClipSessionHandler;
import com.galsario.streamer.device.SizeSelector;
import com.galsario.streamer.firebase.FcmReceiver;
import com.galsario.streamer.firebase.FcmRegistrar;
import com.galsario.streamer.inventory.InventoryManager;
import com.galsario.streamer.openssl.CertificateHelper;
import com.galsario.streamer.openssl.X509Store;
import com.galsario.streamer.overlay.SessionOverlayListener;
import com.galsario.streamer.portal.AuthInfo;
import com.galsario.streamer.portal.AuthOption;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.JsonDeployConfigSource;
import com.galsario.streamer.portal.PortalClient;
import com.galsario.streamer.portal.PortalListener;
import com.galsario.streamer.schedule.ScheduleDevice;
import com.galsario.streamer.schedule.ScheduleManager;
import com.galsario.streamer.service.ActionReceiver;
import com.galsario.streamer.service.ConfigStore;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.ServiceHelper;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.ServiceListener;
import com.galsario.streamer.service.SessionController;
import com.galsario.streamer.service.SessionFactory;
import com.galsario.streamer.service.SessionPathRegistry;
import com.galsario.streamer.service.SetupCallback;
import com.galsario.streamer.service.SrsSessionManager;
import com.galsario.streamer.service.StreamerCallback;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.streamer.service.StreamerSettingsStore;
import com.galsario.streamer.update.UpdateManager;
import com.galsario.streamer.utils.AuthDigest.ProbeKeys;
import com.galsario.streamer.utils.AuthDigest.ProbeKeys.ProbeType;
import com.galsario.streamer.utils.AuthDigest.SharedAuthDigest;
import com.galsario.streamer.utils.CredentialUtils;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.streamer.utils.NetworkUtils;
import com.galsario.utils.clipboard.SystemClipboard;
import notification.NotificationChannels;
import notification.NotificationPoster;
import res.NotificationResources;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamerService extends Service implements StreamerCallback, StreamerControl, PortalListener {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    public static final int CONFIG_VERSION = 3;

    private boolean running;

    private SharedPreferences prefs;

    private static WeakReference<DeviceIdCallback> idListener;

    private AuthInfo launchState;
    private final SessionConfig connectionState = new SessionConfig();
    private final SizeSelector deviceInfo = new SizeSelector();
    private SessionFactory connectionFactory;
    private SessionController connectionHelper;
    private final ServiceInfo2.ServiceInfoBuilder stateBuilder = new ServiceInfo2.ServiceInfoBuilder();
    private ServiceInfo2 currentState = stateBuilder.build();
    private ListenerBroadcaster callbackHolder;
    private List<ActionReceiver> clientList;
    private ServiceListener connectionManager;
    private PortalClient portalClient;
    private DeployClient portalSession;
    private DeployClient.TeamInfo deployOption;

    private FcmRegistrar fcmManager;

    private StreamerSettings settings;
    private StreamerGlobal streamerGlobal;
    private FulongContext fulongClient;
    private SrsSessionManager cardController;

    private volatile HandlerThread workerThread;
    private volatile Handler workerHandler;

    private static final List<CapabilityCheck> codeFilters = new ArrayList<>();

    private boolean hevcSupported = false;

    private static NotificationFactory foregroundNotificationFactory;
    private static ForegroundNotificationFactory logoffNotificationFactory;

    private ScheduleManager scheduleManager;

    private ProviderManager deviceManager;

    private UpdateManager updateManager;

    private InventoryManager inventoryManager;

    private AlertManager alertManager;

    private ServiceSessionHost sessionManager;

    private SessionPathRegistry serviceManager;
    private MediaProjectionProvider addonRegistry;
    private ZebraAddon addonFactory;
    private ClipSessionHandler clipboardManager;
    private FileProvider2 addonHost;
    private RmmInfo rmmInfo;
    private boolean autoStart = true;
    private boolean allowStart = true;
    private SessionOverlayListener overlayManager;

    private StreamerCallback.AccessType associationType;
    private String pendingToken;
    private int associationCode = -1;

    private NotificationManagerCompat notificationManager;

    private ServiceHelper serviceHelper;
    private SetupCallback setupCallback;

    public interface DeviceIdCallback {
        void onIdTypeChanged(IdType type);

        enum IdType {
            SERIAL,
            IMEI
        }
    }

    public enum ServerStatus {
        STATUS_SERVER_UNINITED,
        STATUS_SERVER_INITED,
        STATUS_SERVER_LOGGING,
        STATUS_SERVER_STARTING,
        STATUS_SERVER_STARTED,
        STATUS_SERVER_STOPPING,
        STATUS_SERVER_STOP
    }

    public interface NotificationFactory {
        Notification createNotification(Context context, int notificationId, String title);
    }

    public interface ForegroundNotificationFactory {
        Notification createNotification(Context context, LogoffReason state);
    }

    public interface CapabilityCheck {
        boolean accept(int code);
    }

    public interface CallbackListener {
        void onRegistered(String srsHost, String srsPort, String uuid);

        void onStatusCode(int code);
    }

    public static void startRunService(Context context) {
        Intent intent = new Intent(context, StreamerService.class);
        intent.setAction("android.intent.action.RUN");
        // On Android O and later a background start must go through startForegroundService. That
        // call can throw a RuntimeException, for example when the platform refuses a foreground
        // start from the background. The error is logged and swallowed, so in that case the
        // service simply does not start.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            try {
                context.startForegroundService(intent);
            } catch (RuntimeException e) {
                LOG.warn("Failed to start service - {}", e.getMessage());
            }
        } else {
            context.startService(intent);
        }
    }

    public static void startWakeupService(Context context) {
        Intent intent = new Intent(context, StreamerService.class);
        intent.setAction("com.galsario.streamer.action.WAKEUP");
        // This uses the same start path as startRunService and has the same failure handling; only
        // the action differs.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            try {
                context.startForegroundService(intent);
            } catch (RuntimeException e) {
                LOG.warn("Failed to start service - {}", e.getMessage());
            }
        } else {
            context.startService(intent);
        }
    }

    public static void sendAppConfigChange(Context ctx) {
        LOG.trace("");
        Intent intent = new Intent("com.galsario.streamer.ACTION_APPCONFIG_CHANGE");
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static void sendMediaProjectionResult(Context context, int resultCode, Intent resultData) {
        Intent intent = new Intent("com.galsario.streamer.ACTION_MEDIA_PROJECTION");
        intent.putExtra("com.galsario.streamer.RESULT_CODE", resultCode);
        intent.putExtra("com.galsario.streamer.RESULT_DATA", resultData);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendZebraOverlay(Context context) {
        Intent intent = new Intent("com.galsario.streamer.ACTION_ZEBRA_OVERLAY");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void setStatusListener(DeviceIdCallback l) {
        // Only a weak reference is held, so the caller must keep its own strong reference or the
        // listener can be collected silently.
        idListener = new WeakReference<DeviceIdCallback>(l);
    }

    public static void setServiceNotificationFactory(ForegroundNotificationFactory notificationFactory) {
        logoffNotificationFactory = notificationFactory;
    }

    public static void setForegroundNotificationFactory(NotificationFactory notificationFactory) {
        foregroundNotificationFactory = notificationFactory;
    }

    public static void addResultListener(CapabilityCheck listener) {
        synchronized (codeFilters) {
            codeFilters.add(listener);
        }
    }

    /**
     * Every registered filter that accepts the code is removed, so each listener fires for at most
     * one matching result. A filter that throws counts as not accepting and stays registered.
     */
    private void dispatchResult(final int resultCode) {
        LOG.debug("Request resultCode:{}", resultCode);
        final List<CapabilityCheck> found = new ArrayList<>();
        synchronized (codeFilters) {
            for (CapabilityCheck filter : codeFilters) {
                try {
                    if (filter.accept(resultCode)) {
                        found.add(filter);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        codeFilters.removeAll(found);
        // The permission is resolved on the worker thread, not the caller's thread. workerHandler
        // must already exist here or this throws a NullPointerException.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                sessionManager.resolvePermission(resultCode);
            }
        });
    }

    private void setManager(@Nullable SessionPathRegistry manager) {
        // Passing the current manager again does nothing. The old manager is always detached
        // before the new one is attached, and null clears the slot without attaching anything.
        if (serviceManager != manager) {
            LOG.trace("manager:{}", manager);
            if (serviceManager != null) {
                serviceManager.detach();
            }
            serviceManager = manager;
            if (serviceManager != null) {
                serviceManager.attach();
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

        public boolean matchesCode(String code) {
            // TextUtils.equals treats two nulls as equal, so an RmmInfo with a null code matches a
            // null argument.
            return TextUtils.equals(this.code, code);
        }

        @Override
        @NonNull
        public String toString() {
            return "RmmInfo{" +
                    "code=" + code +
                    ", serv_info='" + servInfo + '\'' +
                    ", security='" + security + '\'' +
                    ", account='" + account + '\'' +
                    '}';
        }
    }

    private void applyServerConfig(SessionConfig sessionConfig) {
        // Digests are pushed to the session manager only once the server reports started. Earlier
        // calls are dropped, not queued.
        if (!currentState.isStarted()) {
            LOG.debug("Skip config session manager");
            return;
        }

        AccountInfo info = currentState.account;

        final byte[] authDigest;
        final byte[] securityDigest;
        final byte[] customDigest;
        final byte[] customPasswordDigest;
        final byte[] adHocDigest;
        // This is not final because the RMM-empty branch never assigns it. It relies on this null
        // initializer instead.
        byte[] oneTimeDigest = null;
        byte[] probeDigest;
        final byte[] rmmProbeDigest;
        String credential = null;

        boolean shareTokenEmpty = TextUtils.isEmpty(sessionConfig.sharingToken);
        boolean customTokenEmpty = TextUtils.isEmpty(sessionConfig.customToken);
        boolean rmmKeyEmpty = TextUtils.isEmpty(sessionConfig.rmmPassword);
        boolean sosStart = launchState != null && launchState.authType == PortalClient.AuthType.SOS;

        String relayKey = sessionConfig.srsRelayKey;
        // A credential is derived only when a sharing token or RMM password exists and a relay key
        // is present. If generation fails, credential stays null and the digests below are still
        // computed with a null credential.
        if (shareTokenEmpty && rmmKeyEmpty) {
            // Ignore credential generate
        } else if (!TextUtils.isEmpty(relayKey)) {
            try {
                credential = CredentialUtils.generateCredential(relayKey.getBytes());
                if (!TextUtils.isEmpty(credential)) {
                    // credentialReady only ever moves to true here, and listeners are refreshed
                    // only on that first transition.
                    if (!currentState.credentialReady) {
                        stateBuilder.setCredentialReady(true);
                        refreshState();
                    }
                }
            } catch (Exception e) {
                LOG.warn("Failed to generate credential - {}", e.getMessage());
            }
        } else {
            LOG.warn("no sharing credential");
        }

        if (!shareTokenEmpty) {
            // authDigest omits the user security code (null), while securityDigest below includes
            // it. Both use the same sharing token.
            authDigest = SharedAuthDigest.computeAuth(info.username, info.accountCode, null,
                    sessionConfig.forceAuth, credential, sessionConfig.sharingToken);
            securityDigest = SharedAuthDigest.computeAuth(info.username, info.accountCode, sessionConfig.userSecurityCode,
                    sessionConfig.forceAuth, credential, sessionConfig.sharingToken);

            // Team accounts probe with the team owner's name; any other account uses its own
            // username. info must be non-null whenever a token is set.
            String teamOwner = (info instanceof TeamAccountInfo) ? ((TeamAccountInfo) info).teamOwner : info.username;
            probeDigest = ProbeKeys.forType(ProbeType.PROBE_TYPE_MASK_SPID, teamOwner,
                    sessionConfig.sharingToken, relayKey);
            // An SOS launch replaces the SPID probe with an SOS probe built from the account
            // username.
            if (sosStart) {
                probeDigest = ProbeKeys.forType(ProbeType.PROBE_TYPE_MASK_SOS, info.username,
                        sessionConfig.sharingToken, relayKey);
            }
        } else {
            authDigest = null;
            securityDigest = null;
            probeDigest = null;
        }

        if (!customTokenEmpty) {
            customDigest = SharedAuthDigest.computeAuth(info.username, info.accountCode,
                    sessionConfig.userSecurityCode, sessionConfig.forceAuth, credential, sessionConfig.customToken);
            customPasswordDigest = SharedAuthDigest.computeAuth(info.username, info.accountCode, sessionConfig.userSecurityCode,
                    sessionConfig.forceAuth, credential, sessionConfig.customToken);
        } else {
            customDigest = null;
            customPasswordDigest = null;
        }

        if (!rmmKeyEmpty) {
            oneTimeDigest = SharedAuthDigest.computeAuth(info.username, info.accountCode,
                    sessionConfig.rmmSecurityCode, sessionConfig.rmmForceAuth, credential, sessionConfig.rmmPassword);
            adHocDigest = SharedAuthDigest.computeAuth(info.username, info.accountCode, null,
                    sessionConfig.rmmForceAuth, credential, sessionConfig.rmmPassword);
            rmmProbeDigest = ProbeKeys.forType(ProbeType.PROBE_TYPE_MASK_RMM, info.username,
                    sessionConfig.sharingToken, relayKey);
        } else {
            rmmProbeDigest = null;
            adHocDigest = null;
        }

        ServerOption serverOption = new ServerOption.Builder()
                .forceAuth(sessionConfig.forceAuth)
                .connectionType(sessionConfig.connectionType)
                .displayName(sessionConfig.displayName)
                .remoteSessionConcurrent(sessionConfig.remoteSessionConcurrent)
                .chatSessionConcurrent(sessionConfig.chatSessionConcurrent)
                .fileSessionConcurrent(sessionConfig.fileSessionConcurrent)
                .cmptSessionConcurrent(sessionConfig.cmptSessionConcurrent)
                .scUuid(sessionConfig.scUuid)
                .srsUuid(NetworkUtils.hexToBytes(sessionConfig.srsUuid))
                .relayDigest(securityDigest)
                .customDigest(customDigest)
                .rmmDigest(oneTimeDigest)
                .spidProbe(probeDigest)
                .rmmProbe(rmmProbeDigest)
                .authDigest(authDigest)
                .customRelayDigest(customPasswordDigest)
                .rmmRelayDigest(adHocDigest)
                .enablePolicyRelayRecord(sessionConfig.enablePolicyRelayRecord)
                .csrAspBackend(sessionConfig.csrAspBackend)
                .startAllowed(hevcSupported && allowStart)
                .build();
        streamerGlobal.configSessionManager(serverOption);
    }

    private void refreshState() {
        // The previous status is captured before the rebuild. Listeners get the full info only
        // when something in it changed, and onStatusChanged fires only when the status enum itself
        // changed.
        ServerStatus preState = currentState.state;
        ServiceInfo2 nextState = stateBuilder.build();
        if (!nextState.equals(currentState)) {
            currentState = nextState;
            callbackHolder.onServiceStatus(nextState);
        }
        if (preState != nextState.state) {
            connectionManager.onStatusChanged(nextState.state);
        }
    }

    private void scheduleReconnect(ProviderManager provider) {
        if (connectionHelper == null) {
            return;
        }
        // Reconnect is scheduled only when a controller exists and it accepts the provider set
        // passed in (providers 3, 5, 6 and 8).
        if (!connectionHelper.canStart(provider.hasProvider(3),
                provider.hasProvider(5),
                provider.hasProvider(6),
                provider.hasProvider(8))) {
            return;
        }
        // Pending copies are removed first, so repeated calls collapse into one message 10 after
        // 1000 ms and one message 13 after 2000 ms.
        workerHandler.removeMessages(10);
        workerHandler.sendEmptyMessageDelayed(10, 1000);
        workerHandler.removeMessages(13);
        workerHandler.sendEmptyMessageDelayed(13, 2000);
    }

    private ServiceContext getStreamerApp() {
        return (ServiceContext) getApplication();
    }

    private void resetUuid() {
        LOG.trace("");
        // The reported error is cleared and any session is dropped before the UUID is replaced.
        // Message 32 is then re-posted with any earlier pending copy removed.
        reportError(0, 0, 0);
        if (this.cardController != null) {
            this.cardController.clearSession();
        }
        String current = this.fulongClient != null ? this.fulongClient.getUuid() : null;
        String desired = DeviceInfo.getUniqueId(this);
        LOG.info("Use default UUID <{}> => <{}>", current, desired);
        getStreamerApp().getUuidStore().setUuid(desired);
        workerHandler.removeMessages(32);
        workerHandler.obtainMessage(32).sendToTarget();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkDeviceIdle() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm.isDeviceIdleMode()) {
            LOG.info("device idle");
        } else {
            LOG.info("device not idle");
            if (connectionHelper != null) {
                connectionHelper.setPaused(true);
            }
            // This runs only on the not-idle branch, so pending inventory tasks are never resumed
            // while the device is idle.
            inventoryManager.resumePendingTask();
        }
    }

    private void login(final AccountInfo info, final AuthOption auth) {
        LOG.trace("+ account:{}", info);
        // This is idempotent: a second login while already logged in returns before touching any
        // client or notification.
        if (isLoggedIn()) {
            LOG.trace("- already login");
            return;
        }
        String code = null;
        boolean codeAvailable = false;
        if (portalSession != null && portalSession.getStorage() != null) {
            code = portalSession.getStorage().loadCode();
            getStreamerApp().getPortalFactory().setDeployCode(code);
            // A stored deploy code is passed to the portal factory even when it is empty. Only a
            // non-empty code counts as available.
            codeAvailable = !TextUtils.isEmpty(code);
        }
        if (portalClient == null) {
            portalClient = getStreamerApp().getPortalFactory().createPortalClient(this.workerHandler.getLooper())
                    .create(getApplicationContext(), this);
        }

        AccountInfo accountInfo = info;
        // The RMM account is used only when no deploy code is stored. Otherwise the explicit or
        // default account is used.
        if (!codeAvailable && rmmInfo != null) {
            accountInfo = rmmInfo.account;
            if (rmmInfo.account == null) {
                accountInfo = settings.loadAccount(StreamerSettings.ManagementMode.RMM);
            }
        } else {
            if (accountInfo == null) {
                accountInfo = settings.loadAccount(StreamerSettings.ManagementMode.DEFAULT);
            }
            // Team fields from a valid deploy option override the account only when it is already
            // a TeamAccountInfo.
            if (deployOption != null && deployOption.isValid()
                    && accountInfo instanceof TeamAccountInfo) {
                accountInfo = new TeamAccountInfo.Builder(accountInfo)
                        .setTeamId(deployOption.id)
                        .setTeamCode(deployOption.code)
                        .setTeamName(deployOption.name)
                        .setTeamOwner(deployOption.owner)
                        .build();
            }
        }

        reportError(0, 0, 0);
        // When launch options are present, no portal login happens here. Only the auto-register
        // message 2 is posted, and only if autoRegDevice is set.
        if (launchState != null) {
            if (launchState.autoRegDevice) {
                workerHandler.removeMessages(2);
                workerHandler.obtainMessage(2).sendToTarget();
            }
        } else {
            stateBuilder.markLogging();
            refreshState();
            portalClient.loginWith(accountInfo, auth);
        }

        // The alert notification is always cancelled on this path, even when no status
        // notification is produced to replace it.
        this.notificationManager.cancel(NotificationResources.Id.SERVICE_ALERT);
        Notification noti = connectionManager.createNotification(NotificationResources.Id.SERVICE_STATUS);
        if (noti != null) {
            NotificationPoster.post(this, NotificationResources.Id.SERVICE_STATUS, noti, NotificationChannels.STATUS, false);
        }

        LOG.trace("-");
    }

    private void logPowerSaveMode() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm.isPowerSaveMode()) {
            LOG.info("power saving mode ON");
        } else {
            LOG.info("power saving mode OFF");
        }
    }

    private void applyProxySettings() {
        LOG.trace("");
        try {
            String host = System.getProperty("http.proxyHost");
            int port = Integer.parseInt(System.getProperty("http.proxyPort", "-1"));
            if (!Strings.isNullOrEmpty(host) && port > 0 && port < 65535) {
                LOG.info("Proxy apply {}:{}", host, port);
                streamerGlobal.configHttpProxy(host, port, null, null);
            } else {
                streamerGlobal.configHttpProxy(null, -1, null, null);
            }
        } catch (Exception e) {
            LOG.warn("Failed to parse proxy property {}:{} - {}", System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort", "-1"), e.getMessage());
        }

    }

    private void wakeOnPhoneRinging() {
        LOG.info("Server wakeup by phone ringing");
        if (connectionHelper != null) {
            connectionHelper.setPaused(true);
            connectionHelper.reportStatus(connectionState.srsPort, NetworkUtils.getAddresses());
        }
    }

    private void suspendWake() {
        this.autoStart = false;
    }

    private void resumeWake() {
        if (connectionHelper != null) {
            connectionHelper.setPaused(true);
        }
        this.autoStart = true;
    }

    private void startServer() {
        LOG.trace("+");

        // Calling this again while started is a no-op.
        if (currentState.isStarted()) {
            LOG.trace("- server started");
            return;
        }
        // When the service is not yet inited, running is set and the method returns without
        // starting anything.
        if (!currentState.isInited()) {
            this.running = true;
            LOG.trace("- server not inited");
            return;
        }

        if (portalSession != null) {
            try {
                File config = getStreamerApp().getTempDir();
                // Deploying from a config file is best effort. Any exception, including a
                // malformed file or missing account, is logged and startup continues.
                if (config != null && config.exists()) {
                    LOG.debug("Load config file <{}>", config);
                    DeployClient.CodeInfo info = new JsonDeployConfigSource(new FileInputStream(config)).build();
                    if (info != null) {
                        AccountInfo accountInfo = settings.loadAccount(StreamerSettings.ManagementMode.MDM);
                        // Addresses from the file override the account only when addrApi is
                        // non-empty. infraGen is always copied.
                        if (!Strings.isNullOrEmpty(info.addrApi)) {
                            accountInfo.address = info.addrApi;
                            accountInfo.addressRelay = info.addrRelay;
                            accountInfo.setIgnoreCert(info.certIgnore);
                        }
                        accountInfo.infraGen = info.infraGen;
                        LOG.debug("Deploy by config file <{}>", info.code);
                        portalSession.deployWithMethod(accountInfo, info, true, DeployClient.DeployMethod.UNDEFINE);
                    }
                }
            } catch (Exception e) {
                LOG.warn("Failed to load config file - {}", e.getMessage());
            }
        }

        // Pending logout and quit requests are cleared before the status moves to starting.
        stateBuilder.setLogoutRequested(false);
        stateBuilder.setQuitRequested(false);
        stateBuilder.markStarting();
        refreshState();

        // Without a login the status stays at starting and nothing else is initialized.
        if (!isLoggedIn()) {
            LOG.trace("- server not login");
            return;
        }

        if (portalClient != null) {
            portalClient = null;
        }

        String preset = null;
        if (portalSession != null) {
            DeployClient.DeployStorage storage = portalSession.getStorage();
            if (storage != null) {
                preset = storage.loadCode();
                DeployClient.CodeInfo codeInfo = storage.loadDeployInfo();
                if (codeInfo != null) {
                    // customTokenRule 1 selects the machine ID as the token source; any other
                    // value selects the serial. With no stored deploy info, the provider is left
                    // unchanged.
                    if (codeInfo.customTokenRule == 1) {
                        connectionFactory.setTokenProvider(() -> getMachineId());
                    } else {
                        connectionFactory.setTokenProvider(DeviceInfo::resolveSerial);
                    }
                }
            }
        }

        SessionController.Config sessionConfig = new SessionController.Config() {
            @Override
            public int getConnectionType() {
                return getStreamerApp().getConnectionType();
            }

            @Override
            public int getPort() {
                return connectionState.srsPort;
            }
        };

        ConfigStore config = getStreamerApp().getConfigStore();
        if (config != null) {
            sessionConfig.hostname = config.getToken();
            sessionConfig.path = config.getServerUrl();
            config.setServerUrl(config.getDeviceId());
            sessionManager.setMaxFps(config.getRetryCount());
        }

        StreamerSettingsStore settingsStore = getStreamerApp().getSettings();
        if (settingsStore != null) {
            sessionConfig.relayed = settingsStore.isWatchPhoneState();
            sessionConfig.token = settingsStore.getAccessCode();
            sessionConfig.accountId = settingsStore.getResolution();

            if (sessionConfig.relayed && settingsStore.isScreenDimDisabled()) {
                settingsStore.setRegion(settingsStore.getRegion());
                sessionManager.setMaxFps(settingsStore.getFrameRate());
            }
        }

        this.connectionHelper = this.connectionFactory.create(this.fulongClient, this.settings, preset, launchState, this, sessionConfig);
        X509Store store;
        try {
            store = CertificateHelper.loadAndroidCaStore();
        } catch (Exception e) {
            LOG.error("unable to create trust store, relay will not work");
            store = null;
        }
        // The fallback keeps the store non-null, so initialize always receives a store even when
        // the Android CA store cannot be loaded.
        if (store == null) {
            store = new X509Store();
        }

        String build = (String) this.settings.get(38);
        // A missing version name is only logged; initialize still receives null.
        if (build == null) {
            LOG.warn("Failed to get full version name");
        }
        this.streamerGlobal.initialize(build, store);

        startService(new Intent(this, StreamerService.class));

        final String uuid = this.fulongClient.getUuid();

        // srsPort is filled in before the SessionController.Config getter above is read, because
        // that getter reads it lazily.
        connectionState.srsPort = ((Integer) settings.get(3));
        connectionState.srsUuid = uuid;

        settings.registerListener(settingsListener);
        connectionState.displayName = fulongClient.getDisplayName();
        connectionState.srsHost = DeviceInfo.getSerialNumber();
        connectionState.connectionType = ((ServiceContext) getApplicationContext()).getConnectionType();
        connectionState.setRemoteSessionConcurrent((Integer) settings.get(25));
        connectionState.setChatSessionConcurrent((Integer) settings.get(26));
        connectionState.setFileSessionConcurrent((Integer) settings.get(27));
        applyServerConfig(connectionState);

        File cacheDir = getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, so internal cache
        // is the fallback.
        if (cacheDir == null) {
            cacheDir = getCacheDir();
        }
        this.streamerGlobal.configFilePath(StreamerGlobal.ConfigFileType.CACHE, cacheDir.getAbsolutePath(), "cache");

        clipboardManager = new ClipSessionHandler(new SystemClipboard(this), getApplication(), sessionManager);
        streamerGlobal.setClipboardClient(clipboardManager);
        // The clipboard client is set before start, and policies are applied after it. The started
        // status is published only after both.
        this.streamerGlobal.start();
        this.streamerGlobal.configPolicies(connectionState);
        stateBuilder.markStarted();
        refreshState();

        if (launchState.autoRegToken) {
            LOG.debug("Enable auto register token");
            // The stored service token is consumed once: it is passed on and then removed from
            // prefs. associationCode is reset either way.
            String token = prefs.getString("KEY_SERVICE_TOKEN", null);
            if (!TextUtils.isEmpty(token)) {
                connectionHelper.setClientOption(StreamerCallback.AccessType.ON_DEMAND, token);
                prefs.edit().putString("KEY_SERVICE_TOKEN", null).apply();
            } else {
                connectionHelper.setClientOption(StreamerCallback.AccessType.ON_DEMAND, null);
            }
            associationCode = -1;
        } else {
            LOG.debug("Disable auto register token");
            // A pending association is applied only if the ID derived from its token equals the
            // current UUID. Otherwise both fields are kept for a later start.
            if (associationType != null && !TextUtils.isEmpty(pendingToken)) {
                String devID = DeviceInfo.generateUniqueId(this, pendingToken);
                if (TextUtils.equals(fulongClient.getUuid(), devID)) {
                    connectionHelper.setClientOption(associationType, pendingToken);
                    associationType = null;
                    pendingToken = null;
                }
            }
        }

        applyProxySettings();
        // Status is reported with the current addresses before the controller starts. Reconnect
        // scheduling follows, so it sees the started controller.
        connectionHelper.reportStatus(connectionState.srsPort, NetworkUtils.getAddresses());
        connectionHelper.start();
        DeviceInfo.logSystemState(getApplicationContext());
        scheduleReconnect(deviceManager);
        inventoryManager.resume();
        scheduleManager.initialize();

        if (alertManager != null) {
            alertManager.restore();
        }

        // The update manager is fetched lazily and kept, and it is started only if one is
        // available.
        if (updateManager == null) {
            this.updateManager = getStreamerApp().getUpdateManager();
        }

        if (updateManager != null) {
            updateManager.start(new UpdateManager.UpdateCondition() {
                @Override
                public FulongContext getFulongContext() {
                    return fulongClient;
                }

                @Override
                public boolean hasScheduleProvider() {
                    return deviceManager.hasProvider(5);
                }

                @Override
                public ScheduleDevice getScheduleDevice() {
                    return deviceManager.getScheduleDevice();
                }
            });
        }

        // The FCM registrar is rebuilt on every successful start and replaces the token listener.
        // Enablement comes from setting 35.
        this.fcmManager = new FcmRegistrar(getApplicationContext()).setUploader(
                new FcmRegistrar.FulongTokenUploader(fulongClient)
        ).setEnabled((Boolean) settings.get(35));
        FcmReceiver.setTokenListener(fcmManager);

        LOG.trace("-");
    }
}
