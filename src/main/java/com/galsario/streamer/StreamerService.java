package com.galsario.streamer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import com.galsario.fulong.FulongContext;
import com.galsario.media.video.CodecSpecBuilder;
import com.galsario.media.video.VideoEncoder;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.addon.OverlayProvider;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.alert.AlertManager;
import com.galsario.streamer.clipboard.ClipSessionHandler;
import com.galsario.streamer.device.FileStore;
import com.galsario.streamer.device.FileStoreProvider;
import com.galsario.streamer.device.FileVerifier;
import com.galsario.streamer.device.ForwardingFileSystem;
import com.galsario.streamer.device.SizeSelector;
import com.galsario.streamer.firebase.FcmRegistrar;
import com.galsario.streamer.inventory.InventoryManager;
import com.galsario.streamer.log.LogManager;
import com.galsario.streamer.overlay.SessionOverlayListener;
import com.galsario.streamer.portal.AuthInfo;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.DeployResult;
import com.galsario.streamer.portal.PortalClient;
import com.galsario.streamer.portal.PortalListener;
import com.galsario.streamer.schedule.ScheduleManager;
import com.galsario.streamer.service.ActionReceiver;
import com.galsario.streamer.service.CardController;
import com.galsario.streamer.service.ChatHistoryBinder;
import com.galsario.streamer.service.ConnectionManager;
import com.galsario.streamer.service.EventLog;
import com.galsario.streamer.service.IdleMonitor;
import com.galsario.streamer.service.JitteredBackoff;
import com.galsario.streamer.service.NetworkChangeReceiver;
import com.galsario.streamer.service.PhoneStateWatcher;
import com.galsario.streamer.service.ScannerProviderImpl;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.ServiceListener;
import com.galsario.streamer.service.SessionCallback;
import com.galsario.streamer.service.SessionFactory;
import com.galsario.streamer.service.SessionPathRegistry;
import com.galsario.streamer.service.SetupCallback;
import com.galsario.streamer.service.SrsManager;
import com.galsario.streamer.service.StreamerCallback;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.update.UpdateManager;
import com.galsario.streamer.utils.NetworkUtils;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import notification.NotificationIds.NotifyId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import provider.Provider;
import util2.StringUtils;

public class StreamerService extends Service
        implements StreamerCallback, StreamerControl, PortalListener {
    public static final String ACTION_SETTINGS_RELOADED = "ACTION_SETTINGS_RELOADED";
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    /**
     * A weak reference, so holding the listener here does not keep it alive.
     */
    private static WeakReference<DeviceIdCallback> identifierListener;
    /**
     * Static, so the checks are shared by every instance of the service in the process.
     */
    private static final List<CapabilityCheck> CAPABILITY_CHECKS = new ArrayList<>();

    private static final boolean DEBUG_ENABLED = false;

    private static NotificationFactory foregroundNotificationFactory;
    private static ForegroundNotificationFactory logoffNotificationFactory;

    private static class VideoEncoderFactory implements VideoEncoder.EncoderFactory {
        private VideoEncoder.Quality quality;

        @Override
        public VideoEncoder create() {
            // quality stays null until setQuality has been called, so create() passes null before
            // then.
            return new VideoEncoder().setQuality(quality);
        }

        public VideoEncoderFactory setQuality(int value) {
            LOG.trace("quality:{}", value);
            // The value is used as an ordinal of VideoEncoder.Quality, so it must be in 0 to
            // values().length - 1 or this throws ArrayIndexOutOfBoundsException. Reordering the
            // enum changes which quality an existing number selects.
            quality = VideoEncoder.Quality.values()[value];
            return this;
        }
    }

    public interface CapabilityCheck {
        boolean accept(int flag);
    }

    public enum LogoffReason {
        FORCE_LOGOFF, IDLE_TIMEOUT
    }

    public enum SessionStatus {
        STATUS_SESSION_STOP,
        STATUS_SESSION_START,
        STATUS_SESSION_PAUSED
    }

    public interface ForegroundNotificationFactory {
        Notification createNotification(Context context, LogoffReason reason);
    }

    public interface NotificationFactory {
        Notification createNotification(Context context, int delayInSec, String actionId);
    }

    public interface DeviceIdCallback {
        enum IdType {
            SERIAL, IMEI
        }

        void onIdTypeChanged(IdType type);
    }

    public static class RmmInfo {
        public String code;
        public String security;
        public String servInfo;
        public AccountInfo account;

        public RmmInfo(String code, String servInfo, String security) {
            // account is left null for this form.
            this(code, servInfo, security, null);
        }

        public boolean matchesCode(String code) {
            // TextUtils.equals treats two nulls as equal, so an RmmInfo with a null code matches a
            // null argument. A null and a non-null value never match.
            return TextUtils.equals(this.code, code);
        }

        public RmmInfo(String code, String servInfo, String security, AccountInfo account) {
            this.code = code;
            this.servInfo = servInfo;
            this.security = security;
            this.account = account;
        }

        @Override
        public
        @NonNull
        String toString() {
            return "RmmInfo{" +
                    "code=" + code +
                    ", serv_info='" + servInfo + '\'' +
                    ", security='" + security + '\'' +
                    ", account='" + account + '\'' +
                    '}';
        }
    }

    public static final String ACTION_BIND_CHAT_HISTORY = "ACTION_BIND_CHAT_HISTORY";

    public static final String ACTION_RESUME = "com.galsario.streamer.action.RESUME";
    public static final String ACTION_PAUSE = "com.galsario.streamer.action.PAUSE";
    public static final String ACTION_CLOSE = "com.galsario.streamer.action.CLOSE";
    public static final String ACTION_STOP_SESSION = "com.galsario.streamer.action.STOP_SESSION";
    public static final String ACTION_RESTART = "com.galsario.streamer.action.RESTART";
    public static final String ACTION_CANCEL_REBOOT = "com.galsario.streamer.action.CANCEL_REBOOT";
    public static final String ACTION_WAKEUP = "com.galsario.streamer.action.WAKEUP";
    public static final String ACTION_GENERATE_UUID = "com.galsario.streamer.action.GENERATE_UUID";
    public static final String ACTION_DEPLOY_OVER = "com.galsario.streamer.action.DEPLOY_OVER";
    public static final String ACTION_LOGOUT = "com.galsario.streamer.action.LOGOUT";

    public static final String ACTION_CLEAR_GATEWAY = "com.galsario.streamer.action.CLEAR_GATEWAY";

    private static final String ACTION_MEDIA_PROJECTION = "com.galsario.streamer.ACTION_MEDIA_PROJECTION";
    private static final String RESULT_CODE = "com.galsario.streamer.RESULT_CODE";
    private static final String RESULT_DATA = "com.galsario.streamer.RESULT_DATA";
    private static final String ACTION_ZEBRA_OVERLAY = "com.galsario.streamer.ACTION_ZEBRA_OVERLAY";
    public static final String ACTION_APPCONFIG_CHANGE = "com.galsario.streamer.ACTION_APPCONFIG_CHANGE";

    /**
     * FLAG_* values are single bits (1, 2, 4) and can be combined with |. MSG_RESTART, declared
     * among them, is a message code for workerHandler and not a flag.
     */
    public static final int FLAG_RETRY = 1;
    public static final int FLAG_FORCE = 1 << 1;
    public static final int MSG_RESTART = 3;
    public static final int FLAG_QUIT = 1 << 2;

    /**
     * Message codes used on workerHandler must stay distinct from each other, since removeMessages
     * and dispatch go by this number alone.
     */
    public static final int MSG_STOP_SESSION = 5;
    public static final int MSG_CODE_7 = 7;
    public static final int MSG_WAKEUP_TIMEOUT = 8;
    public static final int MSG_GENERATE_UUID = 9;
    public static final int MSG_CODE_C = 10;
    public static final int MSG_CODE_11 = 11;
    public static final int MSG_DELAYED_REBOOT = 12;
    public static final int MSG_CODE_13 = 13;
    public static final int REQUEST_RECORD_AUDIO = 21;
    public static final int MSG_CODE_31 = 31;
    public static final int MSG_LOGOUT = 32;

    private static final String KEY_TOKEN_NAME = "KEY_SERVICE_TOKEN";

    public static final String ACTION_PERMISSION_ACCEPT = "com.galsario.streamer.action.PERMISSION_ACCEPT";
    public static final String ACTION_PERMISSION_CANCEL = "com.galsario.streamer.action.PERMISSION_CANCEL";
    public static final String ACTION_PERMISSION_TIMEOUT = "com.galsario.streamer.action.PERMISSION_TIMEOUT";
    public static final String ACTION_SERVICE_DESK = "com.galsario.streamer.action.SERVICE_DESK";
    public static final String ACTION_VOICE_REJECT = "com.galsario.streamer.action.VOICE_REJECT";
    public static final String ACTION_VOICE_HANGUP = "com.galsario.streamer.action.VOICE_HANGUP";
    public static final String ACTION_VOICE_UPDATE_MIC = "com.galsario.streamer.action.VOICE_UPDATE_MIC";
    public static final String ACTION_VOICE_UPDATE_PLAYER = "com.galsario.streamer.action.VOICE_UPDATE_PLAYER";

    /**
     * Gives clients bound in the same process direct access to this service through get().
     */
    public static class LocalBinder extends Binder implements Provider<StreamerControl> {
        private final StreamerControl service;

        public LocalBinder(StreamerControl service) {
            this.service = service;
        }

        @Override
        public StreamerControl get() {
            return service;
        }
    }

    private final DeployClient.DeployListener deployListener = new DeployClient.DeployListener() {
        @Override
        public void onResult(
                @NonNull DeployClient client,
                @NonNull DeployResult deployResult) {
            LOG.trace("result:{}", deployResult);

            // Only a successful deploy acts; a failed result is just logged. Both targets may
            // still be unset and are checked for null.
            if (deployResult.isSuccess()) {
                if (setupCallback != null) {
                    setupCallback.onPause();
                }
                if (alertManager != null) {
                    alertManager.start();
                }
            }
        }
    };

    private StreamerCallback.AccessType associationType;
    private final SrsManager.Backoff retryPolicy = new JitteredBackoff(60, 60 * 60, 60);
    private final NotificationScheduler eventBus = new NotificationScheduler();

    // connection related states
    private final SessionConfig connectionState = new SessionConfig();
    private final SizeSelector deviceInfo = new SizeSelector();
    private final SessionEndpoints audioState = new SessionEndpoints();

    private final ServiceInfo2.ServiceInfoBuilder stateBuilder = new ServiceInfo2.ServiceInfoBuilder();
    /**
     * Built once at construction so currentState is never null, even before any state update.
     */
    private ServiceInfo2 currentState = stateBuilder.build();
    private StreamerGlobal streamerGlobal;

    // service relative
    private SharedPreferences prefs;
    /**
     * These are written and read from different threads, such as the main thread running the
     * receivers, so volatile makes a newly assigned thread or handler visible to them.
     */
    private volatile HandlerThread workerThread;
    private volatile Handler workerHandler;
    private boolean running;
    private boolean hasActiveSession = false;
    private boolean autoStart = true;
    private PortalClient portalClient;
    private SessionPathRegistry serviceManager;
    private ProviderManager deviceManager;
    private AuthInfo launchState;
    private IdleMonitor fulongObserver;
    private DeployClient portalSession;
    private RmmInfo rmmInfo;
    private PhoneStateWatcher statusNotifier;
    private DeployClient.TeamInfo deployOption;
    private boolean hevcSupported = false;
    private String pendingToken;
    private boolean allowStart = true;
    private InventoryManager inventoryManager;
    private ChatHistoryBinder chatHistoryBinder;
    private ScheduleManager scheduleManager;
    private UpdateManager updateManager;
    private FcmRegistrar fcmManager;
    private LogManager logManager;
    private AlertManager alertManager;
    private StreamerSettings settings;
    private SetupCallback setupCallback;
    private CardController cardController;
    private List<ActionReceiver> clientList;
    // addon related modules
    private com.galsario.streamer.addon.ZebraAddon addonFactory;
    private com.galsario.streamer.addon.MediaProjectionProvider addonRegistry;
    private com.galsario.streamer.addon.AudioRecordProvider screenCaptureAddon;
    private com.galsario.streamer.addon.FileProvider2 addonHost;
    private OverlayProvider addonLoader;
    private SessionOverlayListener overlayManager;
    private ConnectionManager connectionManager;
    private SessionCallback chatManager;
    private FulongContext fulongClient;
    private ScannerProviderImpl logoutController;
    WeakReference<ForwardingFileSystem> fileManagerRef;
    private final com.galsario.utils.observable.Observer2 idleObserver = new com.galsario.utils.observable.Observer2() {
        @Override
        public void onChanged(Object sender, Object arg) {
            // arg is expected to be an IdleState; any other type throws ClassCastException. A null
            // arg is not IDLE and does nothing.
            IdleMonitor.IdleState state = (IdleMonitor.IdleState) arg;
            if (IdleMonitor.IdleState.IDLE.equals(state)) {
                LOG.info("User idle timeout, force quit the server");
                // The server is stopped before the logoff notice is posted. A failure to post is
                // caught so it is not raised into the observable that called this method.
                stopServer(true, false);
                if (logoffNotificationFactory != null) {
                    try {
                        notificationManager.notify(NotifyId.EXIT,
                                logoffNotificationFactory.createNotification(StreamerService.this, LogoffReason.IDLE_TIMEOUT));
                    } catch (Exception e) {
                        LOG.warn("Failed to post exit notify - {}", e.getMessage());
                    }
                }
            }
        }
    };
    private ClipSessionHandler clipboardManager;
    private ServiceListener connectionHelper;
    private SessionFactory connectionFactory;
    private NotificationManagerCompat notificationManager;
    private VideoEncoderFactory encoderFactory;
    private CodecSpecBuilder videoEncoder;
    private ServiceSessionHost sessionManager;
    /**
     * One binder per service instance, always wrapping this instance.
     */
    private final LocalBinder binder = new LocalBinder(this);
    private ListenerBroadcaster callbackHolder;
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LOG.trace("action:<{}>", action);
            // Actions are compared as strings below, including against each client's action, so a
            // null action is dropped here before anything can dereference it.
            if (action == null) return;

            // This receiver reads workerHandler without a null check, so it may only be registered
            // after the worker handler has been assigned.
            switch (action) {
                case ACTION_STOP_SESSION: {
                    // Removing any pending copy before sending collapses a burst of identical
                    // broadcasts into one queued message. The restart, logout and UUID cases below
                    // follow the same pattern.
                    workerHandler.removeMessages(MSG_STOP_SESSION);
                    // arg1 carries the StopReason as its ordinal, so the handler has to turn it
                    // back into the enum; reordering StopReason changes the reason a queued
                    // message means.
                    workerHandler.obtainMessage(MSG_STOP_SESSION,
                            SessionController.StopReason.REASON_UI.ordinal(), 0)
                            .sendToTarget();
                    break;
                }
                case Proxy.PROXY_CHANGE_ACTION: {
                    applyProxySettings();
                    break;
                }
                case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED: {
                    logPowerSaveMode();
                    break;
                }
                case PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED: {
                    checkDeviceIdle();
                    break;
                }
                case ACTION_PAUSE: {
                    sessionManager.pauseAll();
                    break;
                }
                case ACTION_RESUME: {
                    sessionManager.resumeAll();
                    break;
                }
                case ACTION_CLOSE: {
                    stopServer(true, false);
                    break;
                }
                case ACTION_RESTART: {
                    workerHandler.removeMessages(MSG_RESTART);
                    workerHandler.obtainMessage(MSG_RESTART).sendToTarget();
                    break;
                }
                case ACTION_LOGOUT: {
                    // A logout message is only queued while logged in; otherwise the broadcast
                    // still reaches the matching clients below.
                    if (isLoggedIn()) {
                        workerHandler.removeMessages(MSG_LOGOUT);
                        workerHandler.obtainMessage(MSG_LOGOUT).sendToTarget();
                    }
                    break;
                }
                case ACTION_CANCEL_REBOOT: {
                    // actionId is null when the extra is absent, and it is passed on as null.
                    String actionId = intent.getStringExtra("actionId");
                    dispatchAction(actionId);
                    break;
                }
                case ACTION_GENERATE_UUID: {
                    workerHandler.removeMessages(MSG_GENERATE_UUID);
                    workerHandler.obtainMessage(MSG_GENERATE_UUID).sendToTarget();
                    break;
                }
                case ACTION_CLEAR_GATEWAY: {
                    resetUuid();
                    break;
                }
                case Intent.ACTION_SCREEN_OFF: {
                    LOG.debug("Receive SCREEN_OFF");
                    suspendWake();
                    break;
                }
                case Intent.ACTION_SCREEN_ON: {
                    LOG.debug("Receive SCREEN_ON");
                    resumeWake();
                    break;
                }
                case ACTION_PERMISSION_ACCEPT: {
                    LOG.debug("ACTION_PERMISSION_ACCEPT");
                    dispatchResult(0);
                    break;
                }
                case ACTION_PERMISSION_CANCEL: {
                    LOG.debug("ACTION_PERMISSION_CANCEL");
                    dispatchResult(9);
                    if (cardController != null && cardController.isEnabled()) {
                        LOG.debug("insertSSLog accountName:{} srcName:{}",
                                intent.getStringExtra("account_name"),
                                intent.getStringExtra("src_name"));
                        EventLog.EventLogBuilder logBuilder = new EventLog.EventLogBuilder()
                                .eventId(30102).technician(intent.getStringExtra("account_name"))
                                .object1(intent.getStringExtra("src_name"));
                        cardController.provideLogServerUrl(logBuilder);
                    }
                    break;
                }
                case ACTION_PERMISSION_TIMEOUT: {
                    LOG.debug("ACTION_PERMISSION_TIMEOUT");
                    dispatchResult(10);
                    break;
                }
                case ACTION_SERVICE_DESK: {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // A missing RESULT extra counts as accepted and is sent as 1. Missing
                        // PERMISSION_ID or PERMISSION extras are read as 0.
                        boolean isResultAccepted = bundle.getBoolean("RESULT", true);
                        cardController.updatePermission(bundle.getInt("PERMISSION_ID"),
                                (isResultAccepted ? 1 : 0),
                                bundle.getInt("PERMISSION"));
                    } else {
                        LOG.warn("Receive ServiceDesk permission broadcast without extra data");
                    }
                    break;
                }
                case ACTION_VOICE_UPDATE_MIC: {
                    LOG.debug("ACTION_VOICE_CALL_CONTROL_MIC");
                    final long sessionId = intent.getLongExtra("sessionId", 0L);
                    // The VoIP manager is only touched from the worker thread, never directly from
                    // this receiver callback.
                    workerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sessionManager.getVoipManager().isConnected();
                        }
                    });
                    break;
                }
                case ACTION_VOICE_UPDATE_PLAYER: {
                    LOG.debug("ACTION_VOICE_CALL_CONTROL_PLAYER");
                    final long sessionId = intent.getLongExtra("sessionId", 0L);
                    workerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sessionManager.getVoipManager().getStatus();
                        }
                    });
                    break;
                }
                case ACTION_VOICE_HANGUP: {
                    LOG.debug("ACTION_VOICE_CHAT_HANGUP");
                    final long sessionId = intent.getLongExtra("sessionId", 0L);
                    workerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sessionManager.getVoipManager().startService();
                        }
                    });
                    break;
                }
                case ACTION_VOICE_REJECT: {
                    LOG.debug("ACTION_VOICE_CHAT_REJECT");
                    final long sessionId = intent.getLongExtra("sessionId", 0L);
                    workerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sessionManager.getVoipManager().rejectCall(1);
                        }
                    });
                    break;
                }
            }// end of action switch

            // Every action, including those already handled in the switch, is also passed to each
            // ActionReceiver whose getAction() equals it. More than one client may receive the
            // same intent.
            if (clientList != null) {
                for (ActionReceiver client : clientList) {
                    if (action.equals(client.getAction())) {
                        client.onReceive(context, intent);
                    }
                }
            }
        }
    };

    private final BroadcastReceiver projectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.trace("action:{}", intent.getAction());
            final String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case ACTION_MEDIA_PROJECTION: {
                    // A missing RESULT_CODE reads as 0, and data is null when RESULT_DATA is
                    // absent; both are passed on unchecked.
                    int resultCode = intent.getIntExtra(RESULT_CODE, 0);
                    Intent data = intent.getParcelableExtra(RESULT_DATA);
                    handleProjectionResult(resultCode, data);
                    break;
                }case ACTION_ZEBRA_OVERLAY: {
                    stopAddon();
                    break;
                }
                case ACTION_APPCONFIG_CHANGE: {
                    // An app-config change uses the same coalesced restart message as
                    // ACTION_RESTART.
                    workerHandler.removeMessages(MSG_RESTART);
                    workerHandler.obtainMessage(MSG_RESTART).sendToTarget();
                    break;
                }
                default:
                    break;
            }
        }
    };

    private final NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver() {

        @Override
        protected void onConnected(Context context, NetworkInfo networkInfo) {
            LOG.debug("Network connected {}", networkInfo);
            List<NetworkUtils.InterfaceAddress> addresses = NetworkUtils.getAddresses();
            for (NetworkUtils.InterfaceAddress addr : addresses) {
                LOG.debug("Network address:{}", addr.address);
            }
            if (connectionHelper != null) {
                // The full current address list is handed over together with the SRS port each
                // time the network comes up.
                connectionHelper.setDevices(connectionState.srsPort, addresses);
            }
            if (portalClient != null) {
                portalClient.setSilent(true);
            }
            if (portalSession != null) {
                portalSession.onNetworkChanged(true);
            }
            com.galsario.fulong.FulongClient.getInstance().setNetworkAvailable(true);
            // recover network error
            if (currentState.hasError() && currentState.errorDetail == 2) {
                reportError(0, 0, 0);
            }
        }

        @Override
        protected void onDisconnected(Context context) {
            LOG.debug("Network disconnected");
            if (connectionHelper != null) {
                // An empty list replaces the previous addresses so that none from the lost network
                // are kept.
                connectionHelper.setDevices(connectionState.srsPort, Collections.<NetworkUtils.InterfaceAddress>emptyList());
            }
            if (portalClient != null) {
                portalClient.setSilent(false);
            }
            if (portalSession != null) {
                portalSession.onNetworkChanged(false);
            }
            com.galsario.fulong.FulongClient.getInstance().setNetworkAvailable(false);
            // Report error
            reportError(-1, 1, 2);
        }
    };

    private final ForceAuthUpdater forceAuthUpdater = new ForceAuthUpdater();

    private final com.galsario.streamer.alert.AlertManager.AlertCondition alertCondition = new com.galsario.streamer.alert.AlertManager.AlertCondition() {

        @Override
        public FulongContext getContext() {
            final FulongContext context = fulongClient;

            // The address override only applies when launchState, fulongClient and addressPremium
            // are all non-null. Otherwise the shared fulongClient is returned as is, which may be
            // null. scheduleHost.getFulongClient uses the same logic and should stay in step with
            // it.
            if (launchState != null && fulongClient != null && launchState.addressPremium != null) {
                return FulongContext.copyOf(fulongClient)
                        .withAddress(StringUtils.nullIfEmpty(launchState.addressPremium))
                        .build();
            }
            return context;
        }

        @Override
        public StreamerSettings getService() {
            return settings;
        }
    };

    private final com.galsario.streamer.schedule.ScheduleManager.ScheduleHost scheduleHost = new com.galsario.streamer.schedule.ScheduleManager.ScheduleHost() {
        @Override
        public FulongContext getFulongClient() {
            final FulongContext context = fulongClient;

            // Same address-override rule as alertCondition.getContext.
            if (launchState != null && fulongClient != null && launchState.addressPremium != null) {
                return FulongContext.copyOf(fulongClient)
                        .withAddress(StringUtils.nullIfEmpty(launchState.addressPremium))
                        .build();
            }
            return context;
        }

        @Override
        public StreamerSettings getSettings() {
            return settings;
        }

        @Override
        public com.galsario.streamer.schedule.PackageInstaller getTaskFactory() {
            return deviceManager.getScheduleDevice();
        }

        @Override
        @SuppressLint("MissingPermission")
        public void scheduleNotification(int delayInSec, String actionId) {
            LOG.trace("delay:{} actionId:{}", delayInSec, actionId);
            // foreground service notification
            if (foregroundNotificationFactory != null) {
                // Posting the notification is wrapped so that a failure there is only logged and
                // the delayed message below is still queued.
                try {
                    notificationManager.notify(NotifyId.REBOOT,
                            foregroundNotificationFactory.createNotification(StreamerService.this,
                                    delayInSec, actionId));
                } catch (Exception e) {
                    LOG.warn("Failed to post reboot notify - {}", e.getMessage());
                }
            }
            // delayed action
            Message msg = workerHandler.obtainMessage(MSG_DELAYED_REBOOT, actionId);
            // The multiplication is done in long so a large delay cannot overflow int; 60 seconds
            // becomes 60000 ms, and 3,000,000 seconds becomes 3,000,000,000 ms, which is past
            // Integer.MAX_VALUE. Earlier MSG_DELAYED_REBOOT messages are not removed first, so
            // each call queues its own delayed message carrying its own actionId.
            workerHandler.sendMessageDelayed(msg, delayInSec * 1000L);
        }

        @Override
        public FileStoreProvider getDeviceManager() {
            // A new provider is returned on each call, and the shell device is looked up only when
            // getFileStore() is called, not when the provider is made.
            return new FileStoreProvider() {
                @Override
                public FileStore getFileStore() {
                    return deviceManager.getShellDevice();
                }
            };
        }

        @Override
        public PackageManager getPackageManager() {
            return StreamerService.this.getPackageManager();
        }

        @Override
        public FileVerifier getFileManager() {
            return deviceManager.getFileDevice();
        }
    };
}
