package com.galsario.streamer;
import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongPolicyScheduleJson;
import com.galsario.media.video.CodecSpecBuilder;
import com.galsario.media.video.VideoEncoder;
import com.galsario.streamer.addon.AccessibilityInputProvider;
import com.galsario.streamer.addon.AddonProvider;
import com.galsario.streamer.addon.AddonStatus;
import com.galsario.streamer.addon.AddonType;
import com.galsario.streamer.addon.AudioDeviceFactory;
import com.galsario.streamer.addon.AudioRecordProvider;
import com.galsario.streamer.addon.FileProvider2;
import com.galsario.streamer.addon.KnoxAddon;
import com.galsario.streamer.addon.MediaProjectionProvider;
import com.galsario.streamer.addon.OverlayProvider;
import com.galsario.streamer.addon.PlatformAddon;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.addon.RootProvider;
import com.galsario.streamer.addon.ZebraAddon;
import com.galsario.streamer.alert.AlertManager;
import com.galsario.streamer.device.BlockingFrameSink;
import com.galsario.streamer.device.SizeSelector;
import com.galsario.streamer.device.TimedFrameSink;
import com.galsario.streamer.device.VideoSurfaceController;
import com.galsario.streamer.firebase.FcmRegistrar;
import com.galsario.streamer.inventory.InventoryManager;
import com.galsario.streamer.log.LogManager;
import com.galsario.streamer.overlay.KeyViewAdapter;
import com.galsario.streamer.overlay.OverlayController;
import com.galsario.streamer.overlay.PointerViewAdapter;
import com.galsario.streamer.overlay.SessionOverlayController;
import com.galsario.streamer.portal.AuthInfo;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.PortalClient;
import com.galsario.streamer.portal.PortalListener;
import com.galsario.streamer.schedule.ScheduleManager;
import com.galsario.streamer.service.ActionReceiver;
import com.galsario.streamer.service.ChatHistoryBinder;
import com.galsario.streamer.service.ConnectionHelper;
import com.galsario.streamer.service.IdleMonitor;
import com.galsario.streamer.service.JitteredBackoff;
import com.galsario.streamer.service.PhoneStateWatcher;
import com.galsario.streamer.service.Retry;
import com.galsario.streamer.service.ScannerProviderImpl;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.ServiceListener;
import com.galsario.streamer.service.SessionCallback;
import com.galsario.streamer.service.SessionFactory;
import com.galsario.streamer.service.SetupCallback;
import com.galsario.streamer.service.SrsSessionManager;
import com.galsario.streamer.service.StreamerCallback;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.session.SessionEventListener;
import com.galsario.streamer.tracking.EventEntry;
import com.galsario.streamer.tracking.TrackingCodeMapper;
import com.galsario.streamer.update.ComponentType;
import com.galsario.streamer.update.UpdateManager;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.streamer.utils.Tracker;
import com.galsario.utils.observable.ObservableValue;
import com.galsario.utils.permission.ContextPermission;
import com.galsario.utils.permission.PermissionRegistry;
import foreground.ForegroundKind;
import foreground.ForegroundServices;
import notification.StreamerNotification;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamerService extends Service implements StreamerCallback, StreamerControl, PortalListener {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    public static final int CONFIG_VERSION = 3;

    public static final String ACTION_PERMISSION_ACCEPT = "com.galsario.streamer.action.PERMISSION_ACCEPT";
    public static final String ACTION_LOGOUT = "com.galsario.streamer.action.LOGOUT";

    public static final int REQUEST_RECORD_AUDIO = 21;

    public static final int MSG_WAKEUP_TIMEOUT = 8;

    public enum LogoffReason {
        FORCE_LOGOFF,
        IDLE_TIMEOUT
    }

    public interface CapabilityCheck {
        boolean accept(int reason);
    }

    public interface CallbackListener {
        void onRegistered(String aes, String uuid, String reason);

        void onStatusCode(int status);
    }

    private static class VideoEncoderFactory implements VideoEncoder.EncoderFactory {
        private VideoEncoder.Quality quality;

        @Override
        public VideoEncoder create() {
            return new VideoEncoder()
                    .setQuality(quality);
        }

        public VideoEncoderFactory setQuality(int quality) {
            LOG.trace("quality:{}", quality);
            // The int is an index into the Quality enum in declaration order. For example, 0 picks
            // the first constant. A negative value or one at or past the constant count throws
            // ArrayIndexOutOfBoundsException, which would abort onCreate.
            this.quality = VideoEncoder.Quality.values()[quality];
            return this;
        }
    }

    private VideoEncoderFactory encoderFactory;

    private final Retry.Backoff retryPolicy = new JitteredBackoff(60L, 3600L, 60);

    private SharedPreferences prefs;
    private OverlayController overlayManager;
    private PhoneStateWatcher statusNotifier;

    private ProviderManager deviceManager;

    private volatile HandlerThread workerThread;
    private volatile Handler workerHandler;
    private ServiceSessionHost sessionManager;

    private StreamerGlobal streamerGlobal;

    private FulongContext fulongClient;
    private AuthInfo launchState;

    private CodecSpecBuilder videoEncoder;

    private SessionFactory connectionFactory;

    private boolean allowStart = true;

    private PortalClient portalClient;

    private final NotificationScheduler eventBus = new NotificationScheduler();

    private ListenerBroadcaster callbackHolder;

    private UpdateManager updateManager;

    private final SizeSelector deviceInfo = new SizeSelector();

    private SetupCallback appContext;

    private DeployClient.TeamInfo deployOption;

    private StreamerSettings settings;
    private final ServiceInfo2.ServiceInfoBuilder stateBuilder =
            new ServiceInfo2.ServiceInfoBuilder();
    private ServiceInfo2 currentState = stateBuilder.build();

    private IdleMonitor fulongObserver;

    private SessionCallback chatManager;

    private boolean autoStart = true;

    private InventoryManager inventoryManager;

    private ScheduleManager scheduleManager;

    private ConnectionHelper connectionHelper;

    private AlertManager alertManager;

    private DeployClient portalSession;

    private androidx.core.app.s0_2 notificationManager;

    private ZebraAddon addonFactory;

    private OverlayProvider addonLoader;

    private MediaProjectionProvider addonRegistry;

    private AudioRecordProvider screenCaptureAddon;

    private FileProvider2 addonHost;

    private List<ActionReceiver> clientList;

    private ChatHistoryBinder chatHistoryBinder;

    private LogManager logManager;

    private ServiceListener connectionManager;

    private ScannerProviderImpl logoutController;

    private SrsSessionManager cardController;

    private FcmRegistrar fcmRegistrar;

    private boolean hevcSupported = false;

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.trace("+");

        DeviceInfo.logDeviceInfo();

        workerThread = new HandlerThread("serv");
        workerThread.start();
        workerHandler = new MessageHandler(workerThread.getLooper());

        // Block the work thread until all of the basic initialization is done.
        workerHandler.post(new Runnable() {
            // Posted before any other work, so every message queued during onCreate waits until
            // basic initialization finishes. The loop rechecks currentState after each wake-up, so
            // a spurious notify cannot release it early. An interrupt ends the wait early and lets
            // later messages run without that guarantee.
            @Override
            public void run() {
                synchronized (StreamerService.this) {
                    try {
                        while (!currentState.isInited()) {
                            StreamerService.this.wait();
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        });

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    DeviceInfo.logPackageCertificates(getApplicationContext(), "android");
                    DeviceInfo.logDeviceAdminState(getApplicationContext());
                } catch (Exception e) {
                    LOG.warn("Failed to dump system info - {}", e.getMessage());
                }
            }
        });

        sessionManager = new ServiceSessionHost(workerHandler);
        callbackHolder = new ListenerBroadcaster(workerHandler);

        streamerGlobal = new StreamerGlobal(getApplicationContext(), sessionManager);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        settings = getStreamerApp().getSettings();

        // Key 36 is logged as EULA acceptance. While it is false, the device-name listener is not
        // registered here, and eulaListener is added instead.
        if ((boolean) settings.get(36)) {
            settings.registerListener(deviceNameListener);
        } else {
            LOG.info("Eula not accepted, add device name callback later");
            settings.addListener(eulaListener);
        }

        statusNotifier = new PhoneStateWatcher(this).setCallback(this::wakeOnPhoneRinging);

        fulongObserver = getStreamerApp().getIdleMonitor();
        if (fulongObserver != null) {
            fulongObserver.addObserver(fulongListener);
            fulongObserver.start();
        }
        // The event bus runs on the worker looper, behind the init-blocking runnable.
        eventBus.start(workerHandler.getLooper());

        // The session factory pulls its ids, policy and key pair through the providers at use
        // time, not at build time.
        connectionFactory = new SessionFactory(getApplicationContext())
                .setLooper(workerHandler.getLooper())
                .setTokenProvider(DeviceInfo::resolveSerial)
                .setDeviceIdProvider(this::getStoredUuid)
                .setUuidProvider(this::getSecondaryId)
                .setPolicyProvider(this::getRmmInfo)
                .setKeyPairProvider(keyPairProvider);

        serviceWatcher.register(this, workerHandler);


        // Dynamic registration of user present actions
        final IntentFilter serviceFilter = new IntentFilter();

        serviceFilter.addAction(Intent.ACTION_SCREEN_ON);
        serviceFilter.addAction(Intent.ACTION_SCREEN_OFF);
        serviceFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

        // The idle-mode broadcast action exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            serviceFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        }

        serviceFilter.addAction("android.intent.action.PROXY_CHANGE");

        serviceFilter.addAction("com.galsario.streamer.action.SERVICE_DESK");
        serviceFilter.addAction("com.galsario.streamer.action.CLOSE");
        serviceFilter.addAction("com.galsario.streamer.action.RESTART");

        serviceFilter.addAction("com.galsario.streamer.action.PAUSE");
        serviceFilter.addAction("com.galsario.streamer.action.RESUME");
        serviceFilter.addAction("com.galsario.streamer.action.STOP_SESSION");

        serviceFilter.addAction("com.galsario.streamer.action.GENERATE_UUID");
        serviceFilter.addAction(ACTION_LOGOUT);
        serviceFilter.addAction("com.galsario.streamer.action.CANCEL_REBOOT");
        serviceFilter.addAction("com.galsario.streamer.action.CLEAR_GATEWAY");

        serviceFilter.addAction(ACTION_PERMISSION_ACCEPT);
        serviceFilter.addAction("com.galsario.streamer.action.PERMISSION_CANCEL");
        serviceFilter.addAction("com.galsario.streamer.action.PERMISSION_TIMEOUT");
        serviceFilter.addAction("com.galsario.streamer.action.VOICE_REJECT");
        serviceFilter.addAction("com.galsario.streamer.action.VOICE_HANGUP");
        serviceFilter.addAction("com.galsario.streamer.action.VOICE_UPDATE_MIC");
        serviceFilter.addAction("com.galsario.streamer.action.VOICE_UPDATE_PLAYER");

        final IntentFilter receiverFilter = new IntentFilter();
        clientList = getStreamerApp().getActionReceivers();
        if (clientList != null) {
            for (ActionReceiver receiver : clientList) {
                if (receiver.isEnabled()) {
                    receiverFilter.addAction(receiver.getAction());
                    receiver.setRegistered(true);
                }
            }
        }
        // Built-in service actions are registered non-exported, so only this app can send them.
        // Actions from the app's receiver list go into a second, exported registration, made only
        // when at least one is enabled. Both registrations use the same receiver object.
        ContextCompat.registerReceiver(this, serviceReceiver, serviceFilter, null, workerHandler, ContextCompat.RECEIVER_NOT_EXPORTED);
        if (receiverFilter.countActions() > 0) {
            ContextCompat.registerReceiver(this, serviceReceiver, receiverFilter, null, workerHandler, ContextCompat.RECEIVER_EXPORTED);
        }

        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("com.galsario.streamer.ACTION_MEDIA_PROJECTION");
        localFilter.addAction("com.galsario.streamer.ACTION_ZEBRA_OVERLAY");
        localFilter.addAction("com.galsario.streamer.ACTION_APPCONFIG_CHANGE");

        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, localFilter);

        // autoStart starts out true only if the screen is interactive when the service is created.
        autoStart = ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive();

        connectionManager = getStreamerApp().getPreferences();
        chatManager = getStreamerApp().getSessionManager();
        appContext = getStreamerApp().getSetupCallback();
        portalSession = getStreamerApp().getDeployClient();
        if (portalSession != null) {
            portalSession.addListener(deployListener);
        }

        // This size is used when no other size can be selected.
        deviceInfo.setFallbackSize((Point) settings.get(6));

        // Only 0 and 1 install a frame sink factory. Any other value leaves the session host's
        // default in place.
        switch ((int) settings.get(8)) {
            case 0:
                sessionManager.setDeviceFactory(BlockingFrameSink::new);
                break;
            case 1:
                sessionManager.setDeviceFactory(TimedFrameSink::new);
                break;
        }

        logoutController = new ScannerProviderImpl.Builder()
                .setItf(streamerGlobal)
                .setContext(getApplicationContext())
                .setHandler(workerHandler)
                .setSpecifiedPaths(getStreamerApp().getSpecifiedPaths())
                .build();

        // The HEVC check creates a hardware encoder and releases it at once. Any exception marks
        // HEVC unsupported. Devices whose manufacturer contains "rokid", in any case, are marked
        // unsupported even when the check succeeds.
        final boolean rokid = Build.MANUFACTURER.toLowerCase().contains("rokid");
        try {
            new CodecSpecBuilder()
                    .setRole(CodecSpecBuilder.CodecRole.ENCODER)
                    .setMime(CodecSpecBuilder.CodecMime.HEVC)
                    .setImplementation(CodecSpecBuilder.CodecImplementation.HW)
                    .getFactory().create().release();
            hevcSupported = !rokid;
        } catch (Exception e) {
            hevcSupported = false;
        }

        videoEncoder = new CodecSpecBuilder();
        videoEncoder.setRole(CodecSpecBuilder.CodecRole.ENCODER);
        videoEncoder.setMime(CodecSpecBuilder.CodecMime.AVC);

        // A null AuthType would throw NullPointerException in the switch. Values other than
        // DEFAULT and GOOGLE leave the implementation unset and allowStart at its initial true.
        StreamerSettings.AuthType authType = (StreamerSettings.AuthType) settings.get(4);
        switch (authType) {
            case DEFAULT:
                videoEncoder.setImplementation(CodecSpecBuilder.CodecImplementation.HW);
                allowStart = true;
                break;
            // GOOGLE switches to the software AVC encoder and clears allowStart.
            case GOOGLE:
                videoEncoder.setImplementation(CodecSpecBuilder.CodecImplementation.SW);
                allowStart = false;
                break;
        }

        int qualityCode = (int) settings.get(7);
        encoderFactory = new VideoEncoderFactory();
        encoderFactory.setQuality(qualityCode);

        VideoSurfaceController.setRendererFactory(encoderFactory);

        // DeviceManager

        deviceManager = new ProviderManager(this, workerHandler);
        // Addons supplied by the app come first in the provider array, followed by the built-in
        // providers in the order added below.
        List<AddonProvider> providers = new ArrayList<>();
        List<AddonProvider> factories = getStreamerApp().getAddons();
        if (factories != null) {
            providers.addAll(factories);
        }

        addonFactory = new ZebraAddon(this, workerHandler);
        providers.add(addonFactory);
        providers.add(new PlatformAddon(this, workerHandler));

        // Knox and root providers are optional. Each receives its own string setting.
        if ((Boolean) settings.get(9)) {
            providers.add(new KnoxAddon(this, workerHandler, (String) settings.get(12)));
        }

        if ((Boolean) settings.get(10)) {
            providers.add(new RootProvider(this, workerHandler, (String) settings.get(11)));
        }
        // The accessibility input provider is added only on API 24 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            providers.add(new AccessibilityInputProvider(this));
        }

        PointerViewAdapter pointerViewAdapter = getStreamerApp().getPointerViewAdapter();
        KeyViewAdapter keyViewAdapter = getStreamerApp().getKeyViewAdapter();

        // The overlay provider is added only when at least one of the two view adapters exists.
        if (pointerViewAdapter != null || keyViewAdapter != null) {
            addonLoader = new OverlayProvider(getStreamerApp().getOverlayHost(), pointerViewAdapter, keyViewAdapter);
            providers.add(addonLoader);
        }

        addonRegistry = new MediaProjectionProvider(this, new MediaProjectionProvider.ProjectionCallback() {
            @Override
            public void onPermissionRequest() {
                getStreamerApp().requestPermission(ServiceContext.PermissionType.PERM_MEDIA_PROJECTION, null);
            }

            @Override
            public boolean applyCachedResult(int resultCode, Intent resultIntent) {
                return handleProjectionResult(resultCode, resultIntent);
            }
        });
        providers.add(addonRegistry);

        screenCaptureAddon = new AudioRecordProvider(this);
        providers.add(screenCaptureAddon);

        final PermissionRegistry permissionRegistry = getStreamerApp().getPermissionRegistry();

        addonHost = new FileProvider2(permissionRegistry);
        providers.add(addonHost);
        deviceManager.setProviders(providers.toArray(new AddonProvider[0]));

        // The addon adapter listener follows the same key 36 gate. Without acceptance, the
        // providers are set but report to no listener.
        if ((Boolean) settings.get(36)) {
            deviceManager.setListener(adapterListener);
        } else {
            LOG.info("Eula not accepted, add addon adapter callback later");
        }

        sessionManager.setAudioDeviceFactory(new AudioDeviceFactory(deviceManager, screenCaptureAddon, settings));

        permissionRegistry.register(new ContextPermission(this, Manifest.permission.RECORD_AUDIO))
                .addObserver(this::onVoiceChanged);
        // For device type 13, overlayManager stays null and no overlay permission observer is
        // attached.
        if (getStreamerApp().getDeviceType() != 13) {
            overlayManager = new SessionOverlayController(getApplicationContext(), getStreamerApp());
            ObservableValue permissionState = permissionRegistry.find(Manifest.permission.SYSTEM_ALERT_WINDOW);
            if (permissionState != null) {
                permissionState.addObserver(this::onOverlayChanged);
            }
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is registered only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ObservableValue permissionState = permissionRegistry.register(new ContextPermission(this, Manifest.permission.POST_NOTIFICATIONS));
            if (permissionState != null) {
                permissionState.addObserver(this::onIdleChanged);
            }
        }

        streamerGlobal.setInputEnabled((boolean) settings.get(13));

        streamerGlobal.setAddon(deviceManager);


        {
            logManager = new LogManager();
            logManager.setListener(logListener);

            inventoryManager = new InventoryManager(this, deviceManager);
            inventoryManager.setEnabled((boolean) settings.get(28));

            scheduleManager = new ScheduleManager(getApplicationContext());
            scheduleManager.setHost(scheduleHost);

            alertManager = new AlertManager(getApplicationContext(), alertListener);

            chatHistoryBinder = new ChatHistoryBinder(Looper.getMainLooper())
                    .setSentListener(chatSentListener)
                    .setSessionLookup(sessionLookup);

            streamerGlobal.setChatClient(new SessionEventListener() {
                @Override
                public void onMessage(long sessionId, String clientMessage) {
                    // A message is passed to the session controller only when that controller
                    // implements SessionEventListener. It is recorded in the chat history in every
                    // case, including when no session matches the id.
                    LOG.trace("sessionId:{} message:<{}>", sessionId, clientMessage);
                    SessionController controller = sessionManager.get(sessionId);
                    if (controller instanceof SessionEventListener) {
                        ((SessionEventListener) controller).onMessage(sessionId, clientMessage);
                    }
                    chatHistoryBinder.receiveMessage(sessionId, clientMessage);
                }
            });
            streamerGlobal.setCmptClient(this::sendSessionMessage);

        }

        // Provider infos are captured into the state once, after setProviders has been called.
        stateBuilder.setProviders(deviceManager.getInfos());

        callbackHolder.registerListener(getStreamerApp().getCallback());

        cardController = new SrsSessionManager();
        cardController.attachKeyProvider(this::getPrivateKey);
        cardController.addCallback(srsCallback);


        notificationManager = androidx.core.app.s0_2.q(this);

        connectionManager.onServerStarted();

        stateBuilder.markInited(); // notify init finish
        refreshState(); // update newest state as inited
        // The notify comes only after markInited and refreshState. The woken loop rereads
        // currentState, and if that were not yet inited it would wait again with no later notify
        // to release it.
        synchronized (this) {
            notifyAll();
        }

        // This is sent only after the notify, so it lands behind the blocking runnable and runs on
        // an initialized service.
        workerHandler.sendEmptyMessage(1);

        updateManager = getStreamerApp().getUpdateManager();
        if (updateManager != null) {
            updateManager.getState(ComponentType.ADDON).observeForever(new Observer<UpdateManager.UpdateState>() {
                @Override
                public void onChanged(UpdateManager.UpdateState newState) {
                    UpdateManager.UpdateState.VendorType vendorType = newState.resolveVendor(getApplicationContext());

                    AddonStatus providerInfo = null;

                    // Vendors other than zebra and knox fall back to the platform addon.
                    switch (vendorType) {
                        case zebra:
                            providerInfo = findAddon(AddonType.ZEBRA);
                            break;
                        case knox:
                            providerInfo = findAddon(AddonType.KNOX);
                            break;
                        default:
                            providerInfo = findAddon(AddonType.PLATFORM);
                            break;
                    }

                    // If the matching addon is not present, the update state is only logged.
                    if (providerInfo != null) {
                        providerInfo.description.state = newState;

                        // A candidate package is recorded only for WaitInstall states. Other
                        // states leave the previous candidate unchanged.
                        if (newState instanceof UpdateManager.UpdateState.WaitInstall) {
                            UpdateManager.UpdateState.WaitInstall waitInstall = (UpdateManager.UpdateState.WaitInstall) newState;
                            providerInfo.description.candidate = waitInstall.getPackageName();
                        }
                    }
                    LOG.trace("providerInfo:{}", providerInfo);
                }
            });
        }
        LOG.trace("-");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.trace("+");

        // Any pending 4 is dropped first, so exactly one is queued for shutdown.
        workerHandler.removeMessages(4);

        workerHandler.obtainMessage(4).sendToTarget();

        settings.removeListener(deviceNameListener);
        settings.addListener(null);
        settings.release();

        // The SRS callback is removed early in teardown, before the receivers are unregistered.
        cardController.removeCallback(srsCallback);

        if (statusNotifier != null) {
            statusNotifier.stopWatching();
        }

        // fulongClient's scheduler is stopped only if a client was created.
        if (fulongClient != null) {
            fulongClient.getScheduler().stop();
        }

        // unregisterReceiver throws if the receiver is not registered. This is caught so the rest
        // of teardown still runs. One call removes both of the filters registered in onCreate.
        try {
            unregisterReceiver(serviceReceiver);
        } catch (Exception e) {
            LOG.warn("Failed to unregister receiver - {}", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);

        serviceWatcher.unregister(this);

        // quitSafely still delivers messages that are already due, so message 4, queued just
        // above, runs before the worker looper stops.
        workerThread.quitSafely();
        // The monitor lock matches the one the init wait uses. The observer is detached and the
        // field cleared together under that lock.
        synchronized (this) {
            if (fulongObserver != null) {
                fulongObserver.removeObserver(fulongListener);
                fulongObserver = null;
            }
        }

        connectionManager.onStartup();

        stopForeground(true);

        if (portalSession != null) {
            portalSession.removeListener(deployListener);
            portalSession = null;
        }

        callbackHolder.unregisterListener(getStreamerApp().getCallback());

        LOG.trace("-");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.trace("intent:{} flags:{} startId:{}", intent, flags, startId);

        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.galsario.streamer.action.DEPLOY_OVER": {
                    LOG.debug("ACTION_DEPLOY");

                    // The deploy message 32 is sent only for a logged-in service. The tag and team
                    // extras are stored either way, and a missing teamId becomes 0.
                    if (isLoggedIn()) {
                        workerHandler.removeMessages(32);
                        workerHandler.obtainMessage(32).sendToTarget();
                    }

                    String tagId = intent.getStringExtra("tagId");
                    String profileId = intent.getStringExtra("profileId");
                    String prefPolicyId = intent.getStringExtra("prefPolicyId");

                    connectionFactory.setTagInfo(tagId, profileId, prefPolicyId);

                    deployOption = new DeployClient.TeamInfo();
                    deployOption.id = intent.getIntExtra("teamId", 0);
                    deployOption.code = intent.getStringExtra("teamCode");
                    deployOption.name = intent.getStringExtra("teamName");
                    deployOption.owner = intent.getStringExtra("teamOwner");

                    // Each message id is removed before it is sent, so repeated start intents
                    // leave at most one pending copy.
                    workerHandler.removeMessages(31);
                    workerHandler.obtainMessage(31).sendToTarget();
                    break;
                }
                case "com.galsario.streamer.action.WAKEUP": {
                    LOG.debug("ACTION_WAKEUP");

                    // When not logged in, the service goes to the foreground, if a notification
                    // can be built, before sending 31. When logged in, it resets the current
                    // session if a helper exists. Either way the wakeup is tracked below.
                    if (!isLoggedIn()) {
                        Notification notification = connectionManager.createNotification(
                                StreamerNotification.Ids.NOTIFICATION_FOREGROUND_WAKEUP);
                        if (notification != null) {
                            ForegroundServices.startForeground(this,
                                    StreamerNotification.Ids.NOTIFICATION_FOREGROUND_WAKEUP,
                                    notification,
                                    ForegroundKind.STANDARD,
                                    false);
                        }
                        workerHandler.removeMessages(31);
                        workerHandler.obtainMessage(31).sendToTarget();
                    } else {
                        if (connectionHelper != null) {
                            connectionHelper.resetSession();
                        }
                    }

                    int status = (int) settings.get(23);
                    Tracker.track(new EventEntry.EventEntryBuilder()
                            .setKeyAndValue(1, "Wakeup")
                            .setDbName(Build.BRAND)
                            .setDmName(Build.MODEL)
                            .setStatus(TrackingCodeMapper.toStreamerCode(status))
                            .build());
                    break;
                }
                case "android.intent.action.RUN": {
                    LOG.debug("ACTION_RUN");

                    // A run request proceeds only when there is no deploy client or the client is
                    // already registered. Otherwise the intent is ignored.
                    if (portalSession == null || portalSession.isRegistered()) {

                        Notification notification = connectionManager.createNotification(
                                StreamerNotification.Ids.NOTIFICATION_FOREGROUND_WAKEUP);
                        if (notification != null) {
                            ForegroundServices.startForeground(this,
                                    StreamerNotification.Ids.NOTIFICATION_FOREGROUND_WAKEUP,
                                    notification,
                                    ForegroundKind.STANDARD,
                                    false);
                        }
                        workerHandler.removeMessages(31);
                        workerHandler.obtainMessage(31).sendToTarget();
                    }
                    break;
                }
                // A restart always tries to enter the foreground before queuing message 3.
                case "com.galsario.streamer.action.RESTART": {
                    LOG.debug("ACTION_RESTART");

                    Notification notification = connectionManager.createNotification(
                            StreamerNotification.Ids.NOTIFICATION_FOREGROUND_WAKEUP);
                    if (notification != null) {
                        ForegroundServices.startForeground(this,
                                StreamerNotification.Ids.NOTIFICATION_FOREGROUND_WAKEUP,
                                notification, ForegroundKind.STANDARD,
                                false);
                    }
                    workerHandler.removeMessages(3);
                    workerHandler.obtainMessage(3).sendToTarget();
                    break;
                }


            }
        } else {
            LOG.trace("start service from handleStartCommand");
        }

        // The result is the default start mode from Service.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void applySchedulePolicy(FulongPolicyScheduleJson obj) {
        // Schedule policies from this entry point are always stored under id 1.
        scheduleManager.addSchedule(1, obj);
    }

    @Override
    public void stopSessions(String[] ids) {
        // A null array is ignored. Ids that do not parse as a long are logged and skipped.
        if (ids == null)
            return;
        for (String id : ids) {
            Long sessionId = null;
            try {
                sessionId = Long.valueOf(id);
            } catch (Exception e) {
                LOG.error("onCommandStopSessions parse Long failed, exception:\n", e);
            }

            if (sessionId != null) {
                SessionController handler = sessionManager.findSession(sessionId);
                // Ids with no live session are skipped. The stop uses the session id held by the
                // found controller.
                if (handler != null) {
                    sessionManager.stopSession(handler.getInfo().sessionId, SessionController.StopReason.REASON_POLICY);
                }
            }
        }
    }

    @Override
    public void setInventoryEnabled(boolean b) {
        inventoryManager.setEnabled(b);
    }
}
