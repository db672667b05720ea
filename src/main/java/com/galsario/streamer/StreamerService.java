/*
 * Runs the device-side streaming service. It logs in to the portal, starts the native engine
 * (StreamerGlobal) with settings built from login, policy and token state, and hosts the remote
 * sessions that the engine creates. Most work runs in order on one HandlerThread: broadcasts,
 * listener callbacks and control calls usually post numbered messages to workerHandler, and
 * MessageHandler turns them into login, startServer, shutdown, restart or a UUID change. State is
 * built in stateBuilder and published as the currentState snapshot by refreshState, which also
 * notifies remote listeners and the service listener. ServiceSessionHost takes the engine's
 * callbacks, creates one controller per session id, and parks video, audio and input pieces that
 * arrive before their session exists.
 */
package com.galsario.streamer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.view.WindowManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import com.galsario.fulong.Capability;
import com.galsario.fulong.FulongContext;
import com.galsario.lookup.json.RegionInfoJson;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.fulong.api.srs.SessionAspApi;
import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongAlertProfileJson;
import com.galsario.fulong.json.FulongBackendInfoJson;
import com.galsario.fulong.json.FulongDeployJson;
import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.fulong.json.FulongPolicyScheduleJson;
import com.galsario.fulong.json.FulongPolicySystemAlert;
import com.galsario.fulong.json.FulongPolicysJson;
import com.galsario.fulong.json.FulongReportInventory;
import com.galsario.fulong.json.FulongSessionASPJson;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ResponseCapturingTask;
import com.galsario.media.audio.AudioSink;
import com.galsario.media.video.CodecSpecBuilder;
import com.galsario.media.video.VideoEncoder;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.account.TeamAccountInfo;
import com.galsario.streamer.addon.AccessibilityInputProvider;
import com.galsario.streamer.addon.AddonProvider;
import com.galsario.streamer.addon.AddonStatus;
import com.galsario.streamer.addon.AddonType;
import com.galsario.streamer.addon.AudioDeviceFactory;
import com.galsario.streamer.addon.AudioRecordProvider;
import com.galsario.streamer.addon.ContentFileSystem;
import com.galsario.streamer.addon.FileProvider2;
import com.galsario.streamer.addon.KnoxAddon;
import com.galsario.streamer.addon.MediaProjectionProvider;
import com.galsario.streamer.addon.OverlayProvider;
import com.galsario.streamer.addon.PlatformAddon;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.addon.RootProvider;
import com.galsario.streamer.addon.ZebraAddon;
import com.galsario.streamer.alert.AlertManager;
import com.galsario.streamer.chat.bean.ChatDeviceBean;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatUserBean;
import com.galsario.streamer.clipboard.ClipContentReceiver;
import com.galsario.streamer.clipboard.ClipSessionHandler;
import com.galsario.streamer.clipboard.ClipSink;
import com.galsario.streamer.device.AudioCapture;
import com.galsario.streamer.device.BlockingFrameSink;
import com.galsario.streamer.device.FileStore;
import com.galsario.streamer.device.FileStoreProvider;
import com.galsario.streamer.device.FileVerifier;
import com.galsario.streamer.device.ForwardingFileSystem;
import com.galsario.streamer.device.InputController;
import com.galsario.streamer.device.EventTranslator;
import com.galsario.streamer.device.PackageCallback;
import com.galsario.streamer.device.PropertyStore;
import com.galsario.streamer.device.RenderingVideoSource;
import com.galsario.streamer.device.SizeSelector;
import com.galsario.streamer.device.StreamControl;
import com.galsario.streamer.device.TimedFrameSink;
import com.galsario.streamer.device.VideoRenderer;
import com.galsario.streamer.device.VideoSink;
import com.galsario.streamer.device.VideoSurfaceController;
import com.galsario.streamer.firebase.FcmReceiver;
import com.galsario.streamer.firebase.FcmRegistrar;
import com.galsario.streamer.inventory.DeviceInfoProvider;
import com.galsario.streamer.inventory.InventoryManager;
import com.galsario.streamer.json.RelayItemJson;
import com.galsario.streamer.json.RelayMsgJson;
import com.galsario.streamer.json.RelayResponseBean;
import com.galsario.streamer.log.LogExporter;
import com.galsario.streamer.log.LogProvider;
import com.galsario.streamer.log.LogUploader;
import com.galsario.streamer.openssl.CertificateHelper;
import com.galsario.streamer.openssl.X509Store;
import com.galsario.streamer.overlay.KeyViewAdapter;
import com.galsario.streamer.overlay.PointerViewAdapter;
import com.galsario.streamer.overlay.SessionOverlayController;
import com.galsario.streamer.overlay.SessionOverlayListener;
import com.galsario.streamer.portal.AuthInfo;
import com.galsario.streamer.portal.AuthOption;
import com.galsario.streamer.portal.AuthResult;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.DeployResult;
import com.galsario.streamer.portal.GlobalLookup;
import com.galsario.streamer.portal.JsonDeployConfigSource;
import com.galsario.streamer.portal.PortalClient;
import com.galsario.streamer.portal.PortalListener;
import com.galsario.streamer.portal.lookup.ServerAddressFactory;
import com.galsario.streamer.rmm.RmmBinder;
import com.galsario.streamer.rmm.SOSProviderImpl;
import com.galsario.streamer.rmm.StartHandler;
import com.galsario.streamer.rmm.StreamerProviderImpl;
import com.galsario.streamer.schedule.ScheduleManager;
import com.galsario.streamer.security.AndroidKeyPairProvider;
import com.galsario.streamer.security.DefaultKeyPairProvider;
import com.galsario.streamer.service.ActionReceiver;
import com.galsario.streamer.service.AppLauncher;
import com.galsario.streamer.service.AudioFocusManager;
import com.galsario.streamer.service.ChatHistoryBinder;
import com.galsario.streamer.service.ConfigStore;
import com.galsario.streamer.service.ConnectionConfig;
import com.galsario.streamer.service.EventLog;
import com.galsario.streamer.service.IdleMonitor;
import com.galsario.streamer.service.JitteredBackoff;
import com.galsario.streamer.service.NetworkChangeReceiver;
import com.galsario.streamer.service.NoOpEventListener;
import com.galsario.streamer.service.OptionHolder;
import com.galsario.streamer.service.PhoneStateWatcher;
import com.galsario.streamer.service.ProviderChain;
import com.galsario.streamer.service.ScannerProviderImpl;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.ServiceListener;
import com.galsario.streamer.service.SessionCallback;
import com.galsario.streamer.service.SessionFactory;
import com.galsario.streamer.service.SessionFileTransferLog;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.SessionMapper;
import com.galsario.streamer.service.SessionPathRegistry;
import com.galsario.streamer.service.SetupCallback;
import com.galsario.streamer.service.SrsManager;
import com.galsario.streamer.service.SrsSessionManager;
import com.galsario.streamer.service.StreamerCallback;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.streamer.service.StreamerSettingsStore;
import com.galsario.streamer.service.SupportSession;
import com.galsario.streamer.service.WakeLockManager;
import com.galsario.streamer.service.ZoneInfo;
import com.galsario.streamer.session.BaseSession;
import com.galsario.streamer.session.MessageSession;
import com.galsario.streamer.session.Session;
import com.galsario.streamer.session.SessionBuilder;
import com.galsario.streamer.session.SessionCmpt;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.session.SessionEventListener;
import com.galsario.streamer.session.SessionManager;
import com.galsario.streamer.session.SessionPeer;
import com.galsario.streamer.session.SessionPermBundle;
import com.galsario.streamer.session.StreamerSession;
import com.galsario.streamer.session.VoiceCallClient;
import com.galsario.streamer.session.VoiceCallHolder;
import com.galsario.streamer.tracking.EventEntry;
import com.galsario.streamer.tracking.SessionEntry;
import com.galsario.streamer.tracking.TrackingCodeMapper;
import com.galsario.streamer.update.ComponentType;
import com.galsario.streamer.update.UpdateManager;
import com.galsario.streamer.utils.AuthDigests.ProbeKeys.ProbeType;
import com.galsario.streamer.utils.AuthDigests.ProbeKeys;
import com.galsario.streamer.utils.AuthDigests.SharedAuthDigest;
import com.galsario.streamer.utils.CommonUtils;
import com.galsario.streamer.utils.CredentialUtils;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.streamer.utils.FileUtils;
import com.galsario.streamer.utils.NetworkUtils;
import com.galsario.streamer.utils.Tracker;
import com.galsario.utils.clipboard.SystemClipboard;
import com.galsario.utils.observable.ObservableValue;
import com.galsario.utils.permission.ContextPermission;
import com.galsario.utils.permission.PermissionRegistry;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.gson.Gson;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.Key;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import foreground.ForegroundHelper;
import res.ByteUnits;
import foreground.ForegroundTypes;
import notification.NotificationIds.NotifyId;
import notification.NotificationIds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import provider.Provider;
import res.NotificationResources;
import resources.ErrorStringResources;
import util2.StringUtils;

/**
 * Serves as three things: its own StreamerControl (handed out by LocalBinder), the
 * StreamerCallback passed to the connection helper created in startServer, and the PortalListener
 * passed to the login client created in login. Most callbacks from those objects post to
 * workerHandler rather than acting directly.
 */
public class StreamerService extends Service
        implements StreamerCallback, StreamerControl, PortalListener {
    /**
     * Sent with a global sendBroadcast, not the local manager, after applyEnabled,
     * onSettingsPolicyUpdated and onPolicyUpdate. Those methods spell the same string as a
     * literal.
     */
    public static final String ACTION_SETTINGS_RELOADED = "ACTION_SETTINGS_RELOADED";
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    public static final int CONFIG_VERSION = 3;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    /**
     * A weak reference, so holding the listener here does not keep it alive.
     * Static and weak, so registering a callback does not keep it alive.
     */
    private static WeakReference<DeviceIdCallback> identifierListener;
    /**
     * Holds the filters registered through addResultListener. Each filter is used once:
     * dispatchResult removes every filter that accepts the code it is given. Adding, removing and
     * the scan in dispatchResult all lock on the list itself.
     */
    private static final List<CapabilityCheck> codeFilters = new ArrayList<>();

    private static final boolean DEBUG_ENABLED = false;

    /**
     * Set through the static setters. Every use checks for null and skips the notification when
     * nothing was set. This factory builds the reboot countdown notice in scheduleNotification.
     * The next one builds the exit notice shown after an idle timeout or a forced logoff.
     */
    private static NotificationFactory foregroundNotificationFactory;
    private static ForegroundNotificationFactory logoffNotificationFactory;

    /**
     * Gives VideoSurfaceController new encoders at the quality most recently set. onCreate calls
     * setQuality before installing the factory, and onQuality calls it again when the option
     * changes. Encoders made later get the new value; ones already made are not touched here.
     */
    private static class VideoEncoderFactory implements VideoEncoder.EncoderFactory {
        private VideoEncoder.Quality quality;

        @Override
        public VideoEncoder create() {
            return new VideoEncoder().setQuality(quality);
        }

        /**
         * The value is used as an ordinal of VideoEncoder.Quality. A value outside the enum throws
         * ArrayIndexOutOfBoundsException before the assignment, so the previous quality stays.
         */
        public VideoEncoderFactory setQuality(int value) {
            LOG.trace("quality:{}", value);
            quality = VideoEncoder.Quality.values()[value];
            return this;
        }
    }

    /**
     * One-shot filter, asked with a permission result code. actionReceiver dispatches 0 for
     * accept, 9 for cancel and 10 for timeout, and onRequestAbort2 dispatches 9. Returning true
     * removes the filter.
     */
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

    /**
     * Told by applyAddonReport when an addon supplies an external serial or IMEI. It is held only
     * through a weak reference, so the caller must keep the listener reachable.
     */
    public interface DeviceIdCallback {
        enum IdType {
            SERIAL, IMEI
        }

        void onIdTypeChanged(IdType type);
    }

    /**
     * Remote-management settings recorded by setRmmMode. While set, login prefers the RMM account
     * unless a deploy code is stored. The READY connection state then reports RMM as enabled, with
     * servInfo as the host name. Cleared by onPolicyRevoked and, for RMM logins, by onForceLogoff.
     */
    public static class RmmInfo {
        public String code;
        public String security;
        public String servInfo;
        public AccountInfo account;

        public RmmInfo(String code, String servInfo, String security) {
            this(code, servInfo, security, null);
        }

        /**
         * TextUtils.equals treats two nulls as equal, so an RmmInfo with a null code matches a
         * null argument.
         */
        public boolean matchesCode(String code) {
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

    /**
     * onBind returns the chat history binder for this action instead of LocalBinder.
     */
    public static final String ACTION_BIND_CHAT_HISTORY = "ACTION_BIND_CHAT_HISTORY";

    /**
     * Most of these actions are registered for actionReceiver in onCreate, partly by literal
     * strings of the same value. DEPLOY_OVER and WAKEUP are handled only in onStartCommand.
     * RESTART is handled both as a broadcast and as a start command.
     */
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

    /**
     * Local-only actions. They are sent through LocalBroadcastManager by the static send helpers
     * and handled by projectionReceiver. RESULT_CODE and RESULT_DATA carry the projection result
     * as extras.
     */
    private static final String ACTION_MEDIA_PROJECTION = "com.galsario.streamer.ACTION_MEDIA_PROJECTION";
    private static final String RESULT_CODE = "com.galsario.streamer.RESULT_CODE";
    private static final String RESULT_DATA = "com.galsario.streamer.RESULT_DATA";
    private static final String ACTION_ZEBRA_OVERLAY = "com.galsario.streamer.ACTION_ZEBRA_OVERLAY";
    public static final String ACTION_APPCONFIG_CHANGE = "com.galsario.streamer.ACTION_APPCONFIG_CHANGE";

    /**
     * FLAG_* values are single bits (1, 2, 4) and can be combined with |. MSG_RESTART, declared
     * among them, is a message code for workerHandler and not a flag.
     * The flags are distinct bits and can be OR'ed: FLAG_RETRY is 1, FLAG_FORCE is 2, FLAG_QUIT is
     * 4, so FLAG_FORCE | FLAG_QUIT is 6.
     */
    public static final int FLAG_RETRY = 1;
    public static final int FLAG_FORCE = 1 << 1;
    /**
     * Has the same value, 3, as the private MSG_SERVER_RESTART, so posting it runs the restart
     * case of MessageHandler.
     */
    public static final int MSG_RESTART = 3;
    public static final int FLAG_QUIT = 1 << 2;

    /**
     * These public codes share values with the private ones that MessageHandler switches on.
     * MSG_STOP_SESSION equals MSG_SESSION_STOP (5), MSG_LOGOUT equals MSG_SERVER_LOGOUT (32),
     * MSG_DELAYED_REBOOT equals MSG_SCHEDULE_REBOOT (12) and MSG_CODE_C equals MSG_HEARTBEAT_INIT
     * (10). MSG_GENERATE_UUID (9) has its own case. Changing a value on one side without the other
     * reroutes the message.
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

    /**
     * The literal "KEY_SERVICE_TOKEN", used in place of this constant, is written by
     * onSessionCommand before a reboot. startServer reads it once and then clears it.
     */
    private static final String KEY_TOKEN_NAME = "KEY_SERVICE_TOKEN";

    /**
     * actionReceiver maps these three actions to result codes 0, 9 and 10 in dispatchResult.
     */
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
     * Local binding hands back the StreamerControl given at construction.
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
            // still be unset and are checked for null. The voice-call notice is only taken down.
            if (deployResult.isSuccess()) {
                if (setupCallback != null) {
                    setupCallback.onCancel();
                }
                if (alertManager != null) {
                    alertManager.restore();
                }
            }
        }
    };

    private StreamerCallback.AccessType associationType;        // one of CARD, TOKEN or null (if not associated yet)
    /**
     * Delays from nextDelay() are in seconds; onLoginRetry converts them to milliseconds for the
     * handler, so a delay of 60 is posted as 60000 ms. A successful login (onResult with code 0)
     * resets the sequence.
     * The bounds are given in seconds: 1 minute (60) and 60 minutes (3600).
     */
    private final SrsManager.Backoff retryPolicy = new JitteredBackoff(60L, 3600L, 60);
    /**
     * Started on the worker looper in onCreate, stopped at the start of a shutdown that is not
     * already idle, and fed backend notices by onNotifications.
     */
    private final NotificationScheduler eventBus = new NotificationScheduler();

    // connection related states
    private final SessionConfig connectionState = new SessionConfig();
    /**
     * Picks the size of the streamed video. The fallback size comes from setting 6 and from the
     * resolution option. The primary size is the one each client asks for in getVideoSize.
     */
    private final SizeSelector deviceInfo = new SizeSelector();
    /**
     * Holds the backend capability endpoints, set at login and again from policies, and cleared on
     * login retry and forced logoff. Its SRS side is checked for capability 115 when an auth
     * request arrives.
     */
    private final SessionEndpoints audioState = new SessionEndpoints();

    private final ServiceInfo2.ServiceInfoBuilder stateBuilder = new ServiceInfo2.ServiceInfoBuilder();
    /**
     * Built once at construction so currentState is never null, even before any state update.
     * Built once from stateBuilder; throughout this class each group of stateBuilder setters is
     * followed by refreshState(), and new setters should be too.
     * currentState is a snapshot of stateBuilder. It lags the builder until it is rebuilt, for
     * example in addCallback.
     * Declared after stateBuilder, so the builder already exists when the initial state is built.
     */
    private ServiceInfo2 currentState = stateBuilder.build();
    /**
     * Engine wrapper, created in onCreate with the session host as its callback. startServer
     * initializes and starts it; shutdown stops and deinitializes it when isInitialized reports
     * true.
     */
    private StreamerGlobal streamerGlobal;

    // service relative
    private SharedPreferences prefs;
    /**
     * Both fields are set in onCreate. They are volatile so threads other than the main one, such
     * as binder calls, see them once set.
     */
    private volatile HandlerThread workerThread;
    private volatile Handler workerHandler;
    /**
     * Set by startServer when it is called before the state is inited. MSG_SERVER_INIT then posts
     * MSG_SERVER_START. shutdown clears it.
     */
    private boolean running;
    /**
     * Set only by reset() in this class. onDeviceType switches the audio device of voice calls
     * only while this flag is true.
     */
    private boolean hasActiveSession = false;
    /**
     * Whether the screen counts as awake. onCreate sets it from PowerManager.isInteractive,
     * SCREEN_OFF clears it, and SCREEN_ON sets it. The first remote input while it is false also
     * sets it and takes a screen wake lock.
     */
    private boolean autoStart = true;
    /**
     * Created lazily in login on the worker looper. It is dropped in shutdown after logout, and in
     * startServer once the login check has passed.
     */
    private PortalClient portalClient;
    /**
     * Path registry swapped only through setManager, which tears down the old registry before
     * initializing the new one.
     */
    private SessionPathRegistry serviceManager;
    private ProviderManager deviceManager;
    /**
     * Auth info from the last successful login. Non-null means logged in, which is what isLoggedIn
     * checks. It is cleared on login retry, stop, restart, logout, RMM policy revoke and forced
     * logoff.
     */
    private AuthInfo launchState;
    // session idle handler
    private IdleMonitor fulongObserver;
    /**
     * Deploy client supplied by the app; it may be null. It stores the deploy code and is told
     * about network changes, resets and redeploys.
     */
    private DeployClient portalSession;
    private RmmInfo rmmInfo;
    private PhoneStateWatcher statusNotifier;
    /**
     * Team info taken from a DEPLOY_OVER intent. login copies it onto a TeamAccountInfo when
     * isValid() holds.
     */
    private DeployClient.TeamInfo deployOption;
    /**
     * Result of the hardware HEVC encoder probe in onCreate. It is combined with allowStart in
     * ServerOption.startAllowed and in attachVideoSink.
     */
    private boolean hevcSupported = false;
    private String                      pendingToken;           // authentication token to be used if associationType=TOKEN
    /**
     * True for the DEFAULT transport type, which uses hardware encoding, and false for GOOGLE,
     * which uses software. Both onCreate and onTransportType keep this field and the encoder
     * implementation in step.
     */
    private boolean allowStart = true;
    private InventoryManager inventoryManager;
    private ChatHistoryBinder chatHistoryBinder;
    private ScheduleManager scheduleManager;
    private UpdateManager updateManager;
    private FcmRegistrar fcmManager;
    private LogProvider logManager;
    private AlertManager alertManager;
    private StreamerSettings settings;
    private SetupCallback setupCallback;
    private SrsSessionManager           cardController;         // controller for card
    /**
     * Action receivers supplied by the app. Enabled ones have their actions registered as exported
     * in onCreate. Each one also gets any broadcast whose action matches its own, after the
     * built-in switch has run.
     */
    private List<ActionReceiver> clientList;
    // addon related modules
    private ZebraAddon addonFactory;
    /**
     * Media projection provider. It receives projection results in handleProjectionResult, and its
     * permission callback asks the app for projection consent.
     */
    private MediaProjectionProvider addonRegistry;
    /**
     * Audio record provider. On Android Q and later it also receives the projection grant, and it
     * backs audio capture through AudioDeviceFactory.
     */
    private AudioRecordProvider screenCaptureAddon;
    private FileProvider2 addonHost;
    private OverlayProvider addonLoader;
    /**
     * Created only when the device type is not 13. Code paths reached in other cases check it for
     * null.
     */
    private SessionOverlayListener overlayManager;
    // Managers of components
    private ServiceListener connectionManager;
    private SessionCallback chatManager;
    /**
     * Backend context from the login result. A locally stored UUID may replace the device UUID in
     * it, and it stays null until the first login succeeds.
     */
    private FulongContext fulongClient;
    /**
     * Holds the storage grant and category, and builds the path registries that setManager
     * installs.
     */
    private ScannerProviderImpl logoutController;
    /**
     * Weak reference to the forwarding file system last given to the engine by getFileDevice.
     * adapterListener fills in its target when the file addon becomes usable later, but only while
     * the wrapper is still reachable.
     */
    WeakReference<ForwardingFileSystem> fileManagerRef;
    /**
     * On IDLE, stops the server with quit requested and without logout, then posts the exit notice
     * if a factory is set. A failure to post is only logged.
     */
    private final com.galsario.utils.observable.Observer2 idleObserver = new com.galsario.utils.observable.Observer2() {
        @Override
        public void onChanged(Object sender, Object arg) {
            IdleMonitor.IdleState state = (IdleMonitor.IdleState) arg;
            if (IdleMonitor.IdleState.IDLE.equals(state)) {
                LOG.info("User idle timeout, force quit the server");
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
    /**
     * Created in each startServer with the session host and released in shutdown. Desktop sessions
     * register clip receivers with it by session id.
     */
    private ClipSessionHandler clipboardManager;
    /**
     * Created by connectionFactory in startServer. Handlers that can run before the first start
     * check it for null.
     */
    private com.galsario.streamer.service.SessionController connectionHelper;
    /**
     * Set up in onCreate with providers for the token, device id, secondary UUID, RMM info and key
     * pair. startServer swaps its token provider according to the stored deploy rule.
     */
    private SessionFactory connectionFactory;
    // Context info
    private NotificationManagerCompat notificationManager;
    // Provider stuffs
    private VideoEncoderFactory encoderFactory;
    /**
     * Codec spec shared by all video sinks. Its implementation follows the transport type, and
     * attachVideoSink sets its MIME type for each new sink.
     */
    private CodecSpecBuilder videoEncoder;
    private ServiceSessionHost sessionManager;
    private final LocalBinder binder = new LocalBinder(this);
    /**
     * Fans state and session info out to remote listeners, posting to the worker handler when
     * called from another thread.
     */
    private ListenerBroadcaster callbackHolder;
    /**
     * Category stamped on new sessions in onSessionCreate2 in place of the resolved channel code.
     * -1 means none. Token association sets the token's trailing number or 37, card association
     * sets 38, and the auto-register token path in startServer resets it to -1.
     */
    private int associationCode = -1;
    /**
     * Registered in onCreate with workerHandler as scheduler, so onReceive runs on the worker
     * thread. That thread waits until onCreate marks the state inited, so broadcasts that arrive
     * early wait too. Control actions are posted as messages, and queued copies are removed first
     * so only one of each runs.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LOG.trace("action:<{}>", action);
            if (action == null) return;

            switch (action) {
                // arg1 carries the REASON_UI ordinal; the MSG_SESSION_STOP case maps it back to
                // the enum.
                case ACTION_STOP_SESSION: {
                    workerHandler.removeMessages(MSG_STOP_SESSION);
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
                // Ignored when not logged in, so no logout message is queued after the service has
                // already logged out.
                case ACTION_LOGOUT: {
                    if (isLoggedIn()) {
                        workerHandler.removeMessages(MSG_LOGOUT);
                        workerHandler.obtainMessage(MSG_LOGOUT).sendToTarget();
                    }
                    break;
                }
                case ACTION_CANCEL_REBOOT: {
                    // The actionId extra may be missing; dispatchAction then passes null to the
                    // schedule manager.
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
                    // Returns to the default UUID and logs out; see resetUuid.
                    resetUuid();
                    break;
                }
                case Intent.ACTION_SCREEN_OFF: {
                    LOG.debug("Receive SCREEN_OFF");
                    // Screen off only clears autoStart. Screen on also pauses the connection
                    // helper when one exists.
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
                    // Releases the one-shot filters that accept 0 and resolves the pending auth
                    // request with 0.
                    dispatchResult(0);
                    break;
                }
                case ACTION_PERMISSION_CANCEL: {
                    LOG.debug("ACTION_PERMISSION_CANCEL");
                    // A cancel also records event 30102, with the technician and source names from
                    // the intent extras, while the card controller is enabled.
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
                        // A missing RESULT extra counts as accepted, and missing ids read as 0.
                        // The accepted flag goes to the card controller as 1 or 0.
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
                    // Queued behind the current message. It acts on the session host's single VoIP
                    // manager and does not pass any session id to it.
                    workerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sessionManager.getVoipManager().toggleMicMute();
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
                            sessionManager.getVoipManager().toggleAudioMute();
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
                            sessionManager.getVoipManager().hangup();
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
                            sessionManager.getVoipManager().reject(1);
                        }
                    });
                    break;
                }
            }// end of action switch

            // Runs after the built-in switch for every action, so an app receiver that declares a
            // built-in action string also gets those broadcasts.
            if (clientList != null) {
                for (ActionReceiver client : clientList) {
                    if (action.equals(client.getAction())) {
                        client.onReceive(context, intent);
                    }
                }
            }
        }
    };

    /**
     * Handles the local broadcasts from the static send helpers. LocalBroadcastManager delivers
     * them on the main thread, not the worker thread.
     */
    private final BroadcastReceiver projectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.trace("action:{}", intent.getAction());
            final String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case ACTION_MEDIA_PROJECTION: {
                    // A missing result code reads as 0, which equals Activity.RESULT_CANCELED, so
                    // it is handled as a refusal.
                    int resultCode = intent.getIntExtra(RESULT_CODE, 0);
                    Intent data = intent.getParcelableExtra(RESULT_DATA);
                    handleProjectionResult(resultCode, data);
                    break;
                }case ACTION_ZEBRA_OVERLAY: {
                    // Refreshes the Zebra addon; see stopAddon.
                    stopAddon();
                    break;
                }
                case ACTION_APPCONFIG_CHANGE: {
                    // An app config change restarts the server through the restart message, the
                    // same path as ACTION_RESTART.
                    workerHandler.removeMessages(MSG_RESTART);
                    workerHandler.obtainMessage(MSG_RESTART).sendToTarget();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Registered with workerHandler in onCreate and unregistered in onDestroy.
     */
    private final NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver() {

        @Override
        protected void onConnected(Context context, NetworkInfo networkInfo) {
            LOG.debug("Network connected {}", networkInfo);
            // Pushes the current interface addresses with the SRS port to the connection helper,
            // and tells the portal client, the deploy client and the backend client that the
            // network is up.
            List<NetworkUtils.InterfaceAddress> addresses = NetworkUtils.getAddresses();
            for (NetworkUtils.InterfaceAddress addr : addresses) {
                LOG.debug("Network address:{}", addr.address);
            }
            if (connectionHelper != null) {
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
                // Detail 2 is what onDisconnected below reports, and also what handleLoginFailure
                // reports for result 1. Only an error with that detail is cleared when the network
                // returns; other errors stay until their own recovery.
                reportError(0, 0, 0);
            }
        }

        @Override
        protected void onDisconnected(Context context) {
            LOG.debug("Network disconnected");
            if (connectionHelper != null) {
                // Gives the helper an empty address list while the network is down.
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

    /**
     * One Runnable reused for every auth code change; onCode removes any queued copy before
     * posting it again.
     */
    private final ForceAuthUpdater forceAuthUpdater = new ForceAuthUpdater();

    /**
     * Supplies the backend context and settings to AlertManager.
     */
    private final com.galsario.streamer.alert.AlertManager.AlertCondition alertCondition = new com.galsario.streamer.alert.AlertManager.AlertCondition() {

        @Override
        public FulongContext getContext() {
            final FulongContext context = fulongClient;

            // When the login supplied a premium address, a copy of the context with that address
            // is returned and fulongClient is left unchanged. Otherwise the shared context is
            // returned, possibly null.
            if (launchState != null && fulongClient != null && launchState.addressPremium != null) {
                return FulongContext.copyOf(fulongClient)
                        .setAddress(StringUtils.nullIfEmpty(launchState.addressPremium))
                        .build();
            }
            return context;
        }

        @Override
        public StreamerSettings getService() {
            return settings;
        }
    };

    /**
     * Host the ScheduleManager calls back into. Its context rule is the same as alertCondition's.
     */
    private final com.galsario.streamer.schedule.ScheduleManager.ScheduleHost scheduleHost = new com.galsario.streamer.schedule.ScheduleManager.ScheduleHost() {
        @Override
        public FulongContext getFulongClient() {
            final FulongContext context = fulongClient;

            if (launchState != null && fulongClient != null && launchState.addressPremium != null) {
                return FulongContext.copyOf(fulongClient)
                        .setAddress(StringUtils.nullIfEmpty(launchState.addressPremium))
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
            // Reads deviceManager on each call, so the result follows the current provider set.
            return deviceManager.getScheduleDevice();
        }

        @Override
        @SuppressLint("MissingPermission")
        public void scheduleNotification(int delayInSec, String actionId) {
            // Posts the reboot countdown notice and queues the delayed reboot check. A cancel goes
            // through dispatchAction, which removes the queued message.
            LOG.trace("delay:{} actionId:{}", delayInSec, actionId);
            // foreground service notification
            if (foregroundNotificationFactory != null) {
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
            // The delay is in seconds, so 90 is posted as 90000 ms. MSG_DELAYED_REBOOT is handled
            // as MSG_SCHEDULE_REBOOT, which asks the schedule manager whether to reboot.
            workerHandler.sendMessageDelayed(msg, delayInSec * 1000L);
        }

        @Override
        public FileStoreProvider getDeviceManager() {
            // A new wrapper is made on each call, and it resolves the shell device only when
            // getFileStore is called.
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

    /**
     * Gives LogProvider the backend context and the log files to upload.
     */
    private final LogProvider.Callback logProvider = new LogProvider.Callback() {
        @Override
        public FulongContext getFulongContext() {
            return fulongClient;
        }

        @Override
        public List<Map.Entry<String, InputStream>> getLogEntries() {
            // The exporter's directory is the parent of the app data file. When that cannot be
            // resolved, the provider logs a warning and returns null.
            List<Map.Entry<String, InputStream>> entries = new ArrayList<>();

            LogExporter collector = new LogExporter(getApplicationContext()).setLogDirProvider(new Provider<File>() {
                @Override
                public File get() {
                    try {
                        return getStreamerApp().getDataFile().getParentFile();
                    } catch (Exception e) {
                        LOG.warn("Failed to get log file - {}", e.getMessage());
                        return null;
                    }
                }
            });

            // Each exported Uri is opened through the content resolver, and the open streams are
            // handed to the caller. A file that cannot be opened is skipped, so the list can be
            // shorter than the export.
            for (Uri uri : collector.export()) {
                try {
                    entries.add(new AbstractMap.SimpleEntry<>(uri.getLastPathSegment(), getContentResolver().openInputStream(uri)));
                } catch (FileNotFoundException e) {
                    LOG.warn("Failed to open log file - {}", e.getMessage());
                }
            }
            return entries;
        }

        @Override
        public Context getContext() {
            return getApplicationContext();
        }
    };

    /**
     * Registered in onCreate only when the EULA flag (setting 36) is false. On acceptance it adds
     * the two listeners that onCreate held back and refreshes the providers, so the adapter
     * listener sees the current set.
     */
    private final OptionHolder.OptionListenerAdapter eulaListener = new OptionHolder.OptionListenerAdapter() {
        @Override
        public void onAccepted(boolean value) {
            super.onAccepted(value);
            if (value) {
                LOG.info("Eula accepted, add pending callbacks");
                settings.registerListener(deviceNameListener);
                deviceManager.setListener(adapterListener);
                deviceManager.refresh(null);
            }
        }
    };

    private final OptionHolder.OptionListenerAdapter deviceNameListener = new OptionHolder.OptionListenerAdapter() {
        @Override
        public void onName(String name) {
            super.onName(name);
            LOG.trace("deviceName:<{}>", name);
            getStreamerApp().getSessionSettings().setDeviceName(name);
            // Acts only on a real change. The new name goes into connectionState and the published
            // state. MSG_SETTINGS_CHANGED then rebuilds the engine config with it, and
            // MSG_HEARTBEAT_INIT follows.
            if (!TextUtils.equals(connectionState.displayName, name)) {
                connectionState.displayName = name;
                stateBuilder.setDisplayName(name);
                refreshState();
                workerHandler.removeMessages(MSG_SETTINGS_CHANGED);
                workerHandler.obtainMessage(MSG_SETTINGS_CHANGED).sendToTarget();

                workerHandler.removeMessages(MSG_HEARTBEAT_INIT);
                workerHandler.sendEmptyMessage(MSG_HEARTBEAT_INIT);
            }
        }
    };

    private final OptionHolder.OptionListenerAdapter settingsListener = new OptionHolder.OptionListenerAdapter() {
        @Override
        public void onTransportType(StreamerSettings.AuthType value) {
            super.onTransportType(value);
            LOG.trace("type:{}", value);
            // Same mapping as in onCreate. It changes only the codec implementation and
            // allowStart, so sinks attached from now on use them; running encoders are not changed
            // here.
            switch (value) {
                case DEFAULT:
                    videoEncoder.setImplementation(CodecSpecBuilder.CodecImplementation.HW);
                    allowStart = true;
                    break;
                case GOOGLE:
                    videoEncoder.setImplementation(CodecSpecBuilder.CodecImplementation.SW);
                    allowStart = false;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onBitrate(long value) {
            super.onBitrate(value);
            LOG.trace("value:{}", value);
            // The value is multiplied by 60 before it becomes the session idle timeout, so 5
            // becomes 300.
            streamerGlobal.setSessionIdleTimeout(value * 60);
        }

        @Override
        public void onAddress(String value) {
            super.onAddress(value);
            // An empty address is ignored. A new one replaces srsHost, schedules a reconnect when
            // the providers allow it, and queues a heartbeat init.
            if (TextUtils.isEmpty(value)) {
                return;
            }

            if (!value.equals(connectionState.srsHost)) {
                connectionState.srsHost = value;
                scheduleReconnect(deviceManager);

                workerHandler.removeMessages(MSG_HEARTBEAT_INIT);
                workerHandler.sendEmptyMessage(MSG_HEARTBEAT_INIT);
            }

        }

        @Override
        public void onQuality(int value) {
            super.onQuality(value);
            LOG.trace("quality:{}", value);
            // See VideoEncoderFactory.setQuality: encoders created later use the new quality.
            encoderFactory.setQuality(value);
        }

        @Override
        public void onAudioEnabled(boolean value) {
            super.onAudioEnabled(value);
            LOG.debug("enable:{}", value);
            // This option controls whether the engine accepts input, not an audio path.
            streamerGlobal.setInputEnabled(value);
        }

        @Override
        public void onResolution(Point value) {
            super.onResolution(value);
            LOG.trace("prefer resolution:{}", value);
            // Only the fallback size changes; the client-requested size in getVideoSize still
            // takes part in the choice.
            deviceInfo.setFallbackSize(value);
        }

        @Override
        public void onCode(String value) {
            super.onCode(value);
            LOG.trace("code:{}", value);
            // forceAuthUpdater is one shared instance whose fields are overwritten below. Removing any
            // queued post first keeps it in the queue at most once, carrying the latest code.
            workerHandler.removeCallbacks(forceAuthUpdater);
            ForceAuthFlags report = new ForceAuthFlags().updateForceAuth(true, value);
            forceAuthUpdater.setAuthCode(value).setForceAuth(report.getFlags());

            workerHandler.post(forceAuthUpdater);
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onDeviceType(AudioCapture.AudioSourceType value) {
            super.onDeviceType(value);
            LOG.trace("type:{}", value);
            // Only while hasActiveSession is set. Each voice-call holder with a live client
            // switches to the new audio source.
            if (hasActiveSession) {
                for (SessionController controller : sessionManager.getSessions()) {
                    if (controller instanceof VoiceCallHolder) {
                        VoiceCallClient voicecallclient = ((VoiceCallHolder) controller).get();
                        if(voicecallclient != null) {
                            voicecallclient.switchAudioDevice(value);
                        }
                    }
                }
            }

        }

        @Override
        public void onLockChanged(boolean value) {
            super.onLockChanged(value);
            // Starts or stops the phone-state watcher, whose ringing callback is
            // wakeOnPhoneRinging.
            if (value) {
                statusNotifier.startWatching();
            } else {
                statusNotifier.stopWatching();
            }
        }

        @Override
        public void onLocked(boolean value) {
            super.onLocked(value);
            LOG.trace("enable:{}", value);
            // Stored in connectionState and pushed to the engine's inet connector right away.
            connectionState.enableInet = value;
            streamerGlobal.configInetConnector(connectionState);
        }

        @Override
        public void onControl(int value) {
            super.onControl(value);
            LOG.trace("control:{}", value);
            // 0 chooses BlockingFrameSink and 1 chooses TimedFrameSink; other values leave the
            // factory unchanged. Only video sinks attached later use the new factory.
            switch (value) {
                case 0:
                    sessionManager.setDeviceFactory(BlockingFrameSink::new);
                    break;
                case 1:
                    sessionManager.setDeviceFactory(TimedFrameSink::new);
                    break;
            }
        }
    };
    private final ChatHistoryBinder.ChatSentListener chatMessageListener = new ChatHistoryBinder.ChatSentListener() {
        @Override
        public void onSent(long sessionId, String content, int messageType) {
            // Messages for unknown session ids are dropped.
            SessionController sessionController = sessionManager.get(sessionId);
            if (sessionController == null) {
                return;
            }
            // Messages received from the peer are stored unread, and every other origin is stored
            // as read.
            int status = messageType == ChatMessageBean.MessageOrigin.Message_Received.ordinal()?
                    ChatMessageBean.MessageReadState.Message_Unread.ordinal() : ChatMessageBean.MessageReadState.Message_Read.ordinal();
            SessionInfo sessionInfo = sessionController.getInfo();
            ChatDeviceBean deviceBean = new ChatDeviceBean.Builder()
                    .setId(sessionInfo.peerUuid)
                    .setName(sessionInfo.peerName)
                    .build();
            ChatUserBean userBean = new ChatUserBean.Builder()
                    .setId(sessionInfo.peerAccount)
                    .setName(sessionInfo.peerDisplayName)
                    .build();
            ChatMessageBean messageBean = new ChatMessageBean.Builder()
                    .setUserId(sessionInfo.peerAccount)
                    .setDeviceId(sessionInfo.peerUuid)
                    .setContent(content)
                    .setType(messageType)
                    .setStatus(status)
                    .build();
            if (chatManager !=null) {
                chatManager.onMessage(messageBean,deviceBean,userBean);
            }
        }
    };
    /**
     * Looks up a chat-capable session for the history binder. It returns null for unknown ids and
     * for controllers that are not a Session.
     */
    private final ChatHistoryBinder.SessionLookup chatSessionProvider = new ChatHistoryBinder.SessionLookup() {
        @Override
        public Session get(long id) {
            SessionController current = getSessionManager().get(id);
            if (current == null) {
                return null;
            }
            if (current instanceof Session) {
                return (Session) current;
            } else {
                LOG.warn("Session {} is not ChatService", id);
                return null;
            }
        }
    };
    /**
     * Lazy key pair, loaded on the first get(). The Android keystore provider is tried first and
     * the default provider is used when it returns null. The result is cached even when both
     * return null, so the lookup runs once.
     */
    private final Provider<KeyPair> keyPairProvider = new Provider<KeyPair>() {
        private KeyPair keyPair;
        private boolean loaded = false;

        @Override
        public KeyPair get() {
            if (!loaded) {
                keyPair = new AndroidKeyPairProvider(getApplicationContext()).getDefaultKeyPair();
                if (keyPair == null) {
                    keyPair = new DefaultKeyPairProvider().getDefaultKeyPair();
                }
                loaded = true;
            }
            return keyPair;
        }
    };
    private final SupportSession.EventListener serviceDeskListener = new NoOpEventListener() {
        @Override
        public void onToken(String token) {
            LOG.trace("token:<{}>", token);
            // Empty tokens and a repeat of the pending token are ignored.
            if (TextUtils.isEmpty(token)) {
                return;
            } else if (TextUtils.equals(token, pendingToken)) {
                return;
            }

            // The category is the number parsed from the end of the token; when the parser returns
            // -1, 37 is used instead.
            associationCode = CommonUtils.parseTrailingInt(token);
            if (associationCode == -1) {
                associationCode = 37;
            }

            String origId;
            // The current id is the logged-in context's device UUID, or the device's computed id
            // when not logged in. It is compared below with the id derived from the token.
            if (isLoggedIn() && fulongClient != null) {
                origId = fulongClient.getDevUuid();
            } else {
                origId = DeviceInfo.getUniqueId(StreamerService.this);
            }

            String uuid = DeviceInfo.generateUniqueId(StreamerService.this, token);
            // When the token maps to the current UUID, it is applied to the running helper if
            // logged in, or kept pending for startServer otherwise. A different UUID is written to
            // setting 21, the token is kept pending, and the server restarts so login uses the new
            // id.
            if (TextUtils.equals(origId, uuid)) {
                if (isLoggedIn() && connectionHelper != null) {
                    connectionHelper.setClientOption(AccessType.SERVICE_DESK, token);
                } else {
                    associationType = AccessType.SERVICE_DESK;
                    pendingToken = token;
                }
            } else {
                // replace the session UUID
                LOG.info("ServiceDesk use session UUID <{}> => <{}>", origId, uuid);
                settings.set(21, uuid);

                associationType = AccessType.SERVICE_DESK;
                pendingToken = token;
                LOG.debug("Streamer start with ServiceDesk associated token <{}>", pendingToken);

                workerHandler.removeMessages(MSG_SERVER_RESTART);
                workerHandler.obtainMessage(MSG_SERVER_RESTART).sendToTarget();
            }
        }

        @Override
        public void onPermissionRequest(int id, int permissionFlags) {
            LOG.trace("permissionId:{} permissionFlags:0x{}", id, Integer.toHexString(permissionFlags));

            // Requests that arrive before the server is started are dropped without an answer.
            if (!currentState.isStarted()) {
                // ignore permission requested
                return;
            }

            Bundle params = new Bundle();
            params.putInt("PERMISSION_ID", id);
            params.putInt("PERMISSION", permissionFlags);

            // The app is asked with PERM_SUPPORT_SESSION. The answer comes back as
            // ACTION_SERVICE_DESK, which actionReceiver passes to updatePermission.
            getStreamerApp().requestPermission(ServiceContext.PermissionType.PERM_SUPPORT_SESSION, params);
        }

        @Override
        public void onSessionIdChanged(String sessionId) {
            super.onSessionIdChanged(sessionId);
            LOG.info("ServiceDesk associated with {}", sessionId);
        }

        @Override
        public void onCardInfo(String teamCode, String card, String name, String issue) {
            LOG.trace("card:<{}>", card);
            if (TextUtils.isEmpty(card)) {
                return;
            } else if (TextUtils.equals(card, pendingToken)) {
                return;
            }

            // A card always uses category 38, and the card's team details go to the session
            // factory first.
            associationCode = 38;
            connectionFactory.setTeamInfo(teamCode, name, issue);

            String origId;
            if (isLoggedIn() && fulongClient != null) {
                origId = fulongClient.getDevUuid();
            } else {
                origId = DeviceInfo.getUniqueId(StreamerService.this);
            }

            String uuid = DeviceInfo.generateUniqueId(StreamerService.this, card);
            if (TextUtils.equals(origId, uuid)) {
                // Unlike onToken, this does not check the login state. With a helper the card is
                // applied at once. Without one it is kept pending and MSG_SERVER_START is posted,
                // and startServer applies it once the derived id matches.
                if (connectionHelper != null) {
                    connectionHelper.setClientOption(AccessType.CARD, card);
                } else {
                    associationType = AccessType.CARD;
                    pendingToken = card;
                    LOG.debug("Streamer start with card code <{}>", pendingToken);

                    workerHandler.removeMessages(MSG_SERVER_START);
                    workerHandler.obtainMessage(MSG_SERVER_START).sendToTarget();
                }
            } else {
                // replace the session UUID
                LOG.info("Card use session UUID <{}> => <{}>", origId, uuid);
                settings.set(21, uuid);

                associationType = AccessType.CARD;
                pendingToken = card;
                LOG.debug("Streamer restart with card code <{}>", pendingToken);

                workerHandler.removeMessages(MSG_SERVER_RESTART);
                workerHandler.obtainMessage(MSG_SERVER_RESTART).sendToTarget();
            }
        }

        @Override
        public void onMessage(String sessionId) {
            super.onMessage(sessionId);
            LOG.info("ServiceDesk unassociated with {}", sessionId);
            // Drops the association in the app when the support session ends.
            getStreamerApp().unassociate();
        }
    };

    private final ProviderManager.ManagerListener adapterListener = new ProviderManager.ManagerListener() {
        @Override
        public void onChanged(@NonNull ProviderManager adapter) {
            LOG.trace("");
            applyAddonReport(adapter);

            // Runs only when the provider of kind 7 is a FILE addon and the forwarding file system
            // handed out earlier is still reachable with no target. A fresh file system and path
            // registry then replace the old ones without restarting the session.
            AddonProvider pm = adapter.getProviderByKind(7);
            if (pm != null && pm.getInfo().type == AddonType.FILE) {
                if (fileManagerRef != null && fileManagerRef.get() != null && fileManagerRef.get().getTarget() == null) {
                    PropertyStore fm = adapter.createFileSystem();
                    final boolean isAccessible = fm instanceof ContentFileSystem;
                    if (pm instanceof FileProvider2) {
                        Integer grantedCategory = ((FileProvider2) pm).getGrantedCategory();
                        if (grantedCategory != null) {
                            // A granted storage category, when FileProvider2 reports one, goes to
                            // the scanner before the registry is built.
                            logoutController.setCategory(grantedCategory);
                        }
                    }
                    SessionPathRegistry registry = logoutController
                            .setGranted(fm == null ? false : true)
                            .setAddon(isAccessible)
                            .getRegistry();
                    LOG.info("replace the FileManager/PathManager on fly, fm:{}, pm:{}", fm, registry);
                    setManager(registry);
                    fileManagerRef.get().setTarget(fm);
                }
            }
        }

    };

    /**
     * Runs on every provider change. It takes external device ids from the inventory addon,
     * republishes provider info, reschedules the reconnect check and reschedules inventory.
     */
    private void applyAddonReport(ProviderManager adapter) {
        LOG.trace("");

        // update ID from addon
        DeviceInfoProvider inventoryApi = adapter.getInventoryDevice();
        if (inventoryApi != null) {
            // The value returned by getGpuModel is treated as the serial number. Empty values and
            // "unknown" (in any case) are ignored, and anything else becomes the external serial.
            String serialNumber = inventoryApi.getGpuModel();

            LOG.debug("Addon report serial:<{}>", serialNumber);
            if (!TextUtils.isEmpty(serialNumber) && !"unknown".equalsIgnoreCase(serialNumber)) {
                DeviceInfo.setExternalSerial(serialNumber);

                if (identifierListener != null && identifierListener.get() != null) {
                    identifierListener.get().onIdTypeChanged(DeviceIdCallback.IdType.SERIAL);
                }
            }

            // Read after the external serial may have been set, so srsHost follows the addon's
            // serial whenever one was accepted.
            String serialNumber_ = DeviceInfo.getSerialNumber();
            if (!serialNumber_.equals(connectionState.srsHost)) {
                LOG.debug("Hostname change to <{}>", serialNumber_);
                connectionState.srsHost = serialNumber_;
            }

            // The value returned by getCpuModel is taken as the IMEI whenever it is non-empty.
            String imei = inventoryApi.getCpuModel();
            if (!TextUtils.isEmpty(imei)) {
                LOG.debug("Addon report IMEI:<{}>", imei);
                DeviceInfo.setExternalImei(imei);

                if (identifierListener != null && identifierListener.get() != null) {
                    identifierListener.get().onIdTypeChanged(DeviceIdCallback.IdType.IMEI);
                }
            }
        }

        stateBuilder.setProviders(adapter.getInfos());
        refreshState();
        scheduleReconnect(adapter);
        inventoryManager.rescheduleDelayed();
    }

    /**
     * Handles the user's answer to the screen-capture consent. It returns whatever the projection
     * addon reports, or false for a refusal.
     */
    private boolean handleProjectionResult(int resultCode, @Nullable Intent resultData) {
        LOG.trace("resultCode:{} resultData:{}", resultCode, resultData);
        String result;
        switch (resultCode) {
            case Activity.RESULT_OK:
                result = "RESULT_OK";
                break;
            case Activity.RESULT_CANCELED:
                result = "RESULT_CANCELED";
                break;
            default:
                result = "RESULT_USER:" + resultCode;
                break;
        }
        LOG.info("Response for MediaProjection <{}>", result);

        boolean handled = false;
        if (resultCode == Activity.RESULT_OK) {
            // On Android Q and later the service is moved to the foreground with the media
            // projection type before the projection result is used, as the platform requires. If
            // the listener gives no notification, this step is skipped.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // start foreground service for screen capture
                Notification notification = connectionManager.createNotification(NotificationResources.Id.SERVICE_STATUS);
                if (notification != null) {
                    ForegroundHelper.startForeground(
                            this,
                            NotificationResources.Id.SERVICE_STATUS,
                            notification,
                            ForegroundTypes.MEDIA_PROJECTION,
                            true);
                }
            }
            handled = addonRegistry.onProjectionResult(resultCode, resultData);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the audio record provider also gets the grant, since capturing
                // playback audio is tied to the same projection.
                screenCaptureAddon.onProjectionGranted(resultCode, resultData);
            }
        } else {
            // A refusal calls start(), which posts MSG_SESSION_STOP with REASON_UI, so every
            // session is stopped.
            start();
        }
        return handled;
    }

    /**
     * teamInfo must not be null, since its fields are read unguarded. The intent goes to
     * onStartCommand's DEPLOY_OVER case.
     */
    public static void startDeployOver(Context context, String tagId, String profileId, String prefPolicyId, DeployClient.TeamInfo teamInfo) {
        Intent intent = new Intent(context, StreamerService.class);
        intent.setAction("com.galsario.streamer.action.DEPLOY_OVER");
        intent.putExtra("tagId", tagId);
        intent.putExtra("profileId", profileId);
        intent.putExtra("prefPolicyId", prefPolicyId);
        intent.putExtra("teamId", teamInfo.id);
        intent.putExtra("teamCode", teamInfo.code);
        intent.putExtra("teamName", teamInfo.name);
        intent.putExtra("teamOwner", teamInfo.owner);
        // From API 26 the service is started as a foreground service. A RuntimeException, such as
        // the platform refusing a foreground start from the background, is only logged, so the
        // call can fail silently.
        if (26 <= android.os.Build.VERSION.SDK_INT) {
            try {
                context.startForegroundService(intent);
            } catch (RuntimeException e) {
                LOG.warn("Failed to start service - {}", e.getMessage());
            }
        } else {
            context.startService(intent);
        }
    }

    public static void restartService(Context context) {
        Intent intent = new Intent(context, StreamerService.class);
        intent.setAction("com.galsario.streamer.action.RESTART");
        if (26 <= android.os.Build.VERSION.SDK_INT) {
            try {
                context.startForegroundService(intent);
            } catch (RuntimeException e) {
                LOG.warn("Failed to start service - {}", e.getMessage());
            }
        } else {
            context.startService(intent);
        }
    }

    /**
     * Sets code, reason and detail on the builder and publishes them; (0, 0, 0) clears the error.
     */
    private void reportError(int code, int reason, int detail) {
        reportErrorDetail(code, reason, detail, null);
    }

    private void reportErrorDetail(int code, int reason, int detail, String str) {
        LOG.trace("code:{} reason:{} detail:{} str:{}", code, reason, detail, str);
        stateBuilder.setError(code, reason, detail, str);
        refreshState();
    }

    public static void removeListener(CapabilityCheck l) {
        synchronized (codeFilters) {
            codeFilters.remove(l);
        }
    }

    public interface CallbackListener {
        void onStatusCode(int code);

        void onRegistered(String sessionUuid, String serialNumber, String name);
    }

    /**
     * Order of a normal run: UNINITED, INITED at the end of onCreate, LOGGING in login, STARTING,
     * STARTED in startServer, then STOPPING and STOP in shutdown.
     */
    public enum ServerStatus {
        STATUS_SERVER_UNINITED,
        STATUS_SERVER_INITED,
        STATUS_SERVER_LOGGING,
        STATUS_SERVER_STARTING,
        STATUS_SERVER_STARTED,
        STATUS_SERVER_STOPPING,
        STATUS_SERVER_STOP
    }

    /**
     * onStartCommand acts on this action only when there is no deploy client or it reports
     * isRegistered.
     */
    public static void startRunService(Context context) {
        Intent intent = new Intent(context, StreamerService.class);
        intent.setAction("android.intent.action.RUN");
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

    /**
     * Handled by projectionReceiver as a server restart.
     */
    public static void sendAppConfigChange(Context ctx) {
        LOG.trace("");
        Intent intent = new Intent("com.galsario.streamer.ACTION_APPCONFIG_CHANGE");
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * The result Intent travels as a Parcelable extra, and handleProjectionResult receives it.
     */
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

    /**
     * Only a weak reference is kept, so a listener that nothing else references can be collected
     * and then receives nothing.
     */
    public static void setStatusListener(DeviceIdCallback l) {
        identifierListener = new WeakReference<DeviceIdCallback>(l);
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
     * Filters are asked under the list lock. One that throws counts as not accepting. Each filter
     * that accepts is removed, so it fires at most once. Resolving the pending auth request is
     * always posted, even when no filter matched. Example: a cancel dispatches 9; filters
     * returning true for 9 are removed, and the pending auth id is resolved with 9.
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
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                sessionManager.resolvePermission(resultCode);
            }
        });
    }

    /**
     * Passing the registry already installed does nothing. Otherwise the old registry's removeAll
     * runs before the new one's init. Null uninstalls, as shutdown does.
     */
    private void setManager(@Nullable SessionPathRegistry manager) {
        if (serviceManager != manager) {
            LOG.trace("manager:{}", manager);
            if (serviceManager != null) {
                serviceManager.removeAll();
            }
            serviceManager = manager;
            if (serviceManager != null) {
                serviceManager.init();
            }
        }
    }

    /**
     * Builds the engine's server option from connectionState and the logged-in account. It is
     * skipped while the state is not started, and every caller that changes a token, relay key,
     * OTP, concurrency, record flag or backend capability calls it again.
     */
    private void applyServerConfig(SessionConfig sessionConfig) {
        if (!currentState.isStarted()) {
            LOG.debug("Skip config session manager");
            return;
        }

        // The account is read without a null check whenever a sharing, custom or RMM token is set,
        // so any of those tokens requires an account in the current state.
        AccountInfo info = currentState.account;

        final byte[] authDigest;
        final byte[] securityDigest;
        final byte[] customDigest;
        final byte[] customPasswordDigest;
        final byte[] adHocDigest;
        byte[] oneTimeDigest = null;
        byte[] probeDigest;
        final byte[] rmmProbeDigest;
        String credential = null;

        boolean shareTokenEmpty = TextUtils.isEmpty(sessionConfig.sharingToken);
        boolean customTokenEmpty = TextUtils.isEmpty(sessionConfig.customToken);
        boolean rmmKeyEmpty = TextUtils.isEmpty(sessionConfig.rmmPassword);
        boolean sosStart = launchState != null && launchState.authType == PortalClient.PortalAuthType.SOS;

        String relayKey = sessionConfig.srsRelayKey;
        // A credential is derived only when a sharing token or RMM password exists and a relay key
        // is known. The relay key arrives through onCommand for the COMMAND category.
        // credentialReady is published once; shutdown sets it back to false.
        if (shareTokenEmpty && rmmKeyEmpty) {
            // Ignore credential generate
        } else if (!TextUtils.isEmpty(relayKey)) {
            try {
                credential = CredentialUtils.generateCredential(relayKey.getBytes());
                if (!TextUtils.isEmpty(credential)) {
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

        // With a sharing token there are two digests: authDigest without the user security code
        // and securityDigest with it. The probe uses the team owner for team accounts and the
        // username otherwise, and an SOS login switches it to the SOS probe type keyed by the
        // username.
        if (!shareTokenEmpty) {
            authDigest = SharedAuthDigest.computeAuth(info.username, info.accountCode, null,
                    sessionConfig.forceAuth, credential, sessionConfig.sharingToken);
            securityDigest = SharedAuthDigest.computeAuth(info.username, info.accountCode, sessionConfig.userSecurityCode,
                    sessionConfig.forceAuth, credential, sessionConfig.sharingToken);

            String teamOwner = (info instanceof TeamAccountInfo) ? ((TeamAccountInfo) info).teamOwner : info.username;
            probeDigest = ProbeKeys.forType(ProbeType.PROBE_TYPE_MASK_SPID, teamOwner,
                    sessionConfig.sharingToken, relayKey);
            if (sosStart) {
                probeDigest = ProbeKeys.forType(ProbeType.PROBE_TYPE_MASK_SOS, info.username,
                        sessionConfig.sharingToken, relayKey);
            }
        } else {
            authDigest = null;
            securityDigest = null;
            probeDigest = null;
        }

        // Both custom digests are computed from the same arguments, the user security code
        // included.
        if (!customTokenEmpty) {
            customDigest = SharedAuthDigest.computeAuth(info.username, info.accountCode,
                    sessionConfig.userSecurityCode, sessionConfig.forceAuth, credential, sessionConfig.customToken);
            customPasswordDigest = SharedAuthDigest.computeAuth(info.username, info.accountCode, sessionConfig.userSecurityCode,
                    sessionConfig.forceAuth, credential, sessionConfig.customToken);
        } else {
            customDigest = null;
            customPasswordDigest = null;
        }

        // With an RMM password, the one-time digest uses the RMM security code and the ad-hoc
        // digest passes null for it; both use rmmForceAuth. The RMM probe is keyed with the
        // username, the sharing token and the relay key.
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

        // srsUuid is parsed from hex. startAllowed holds only when the HEVC probe passed and the
        // transport type allows it.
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

    /**
     * Rebuilds the snapshot. Remote listeners hear of it only when the new snapshot is not equal
     * to the current one, so a setter that changes nothing sends nothing. The service listener
     * hears only when the server status itself changed.
     */
    private void refreshState() {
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

    /**
     * Does nothing until a connection helper exists and its canStart accepts providers 3, 5, 6 and
     * 8. Otherwise a heartbeat init is queued after 1 s and a policy update after 2 s. Earlier
     * copies are removed first, so three calls 300 ms apart give one heartbeat 1 s after the last
     * call.
     */
    private void scheduleReconnect(ProviderManager provider) {
        if (connectionHelper == null) {
            return;
        }
        if (!connectionHelper.canStart(provider.hasProvider(3),
                provider.hasProvider(5),
                provider.hasProvider(6),
                provider.hasProvider(8))) {
            return;
        }
        workerHandler.removeMessages(MSG_HEARTBEAT_INIT);
        workerHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT_INIT, 1000);
        workerHandler.removeMessages(MSG_UPDATE_POLICY);
        workerHandler.sendEmptyMessageDelayed(MSG_UPDATE_POLICY, 2000);
    }

    /**
     * The Application object must implement ServiceContext; otherwise this cast throws
     * ClassCastException.
     */
    private ServiceContext getStreamerApp() {
        return (ServiceContext) getApplication();
    }

    /**
     * Clears the error and any support session, drops the UUID override and resets the default id
     * part to a fixed string, so the computed id returns to the device default. That id is saved
     * in setting 21, and the server is logged out rather than restarted. MSG_GENERATE_UUID does
     * the opposite, choosing a random part.
     */
    private void resetUuid() {
        LOG.trace("");
        reportError(0, 0, 0);
        if (this.cardController != null) {
            this.cardController.clearSession();
        }
        String current = this.fulongClient != null ? this.fulongClient.getDevUuid() : null;
        // A regenerated id (override and random id part) gives way to the device's default one.
        DeviceInfo.setUniqueIdOverride(null);
        DeviceInfo.setDefaultIdPart("com.galsario.streamer.csrs");
        String desired = DeviceInfo.getUniqueId(this);
        LOG.info("Use default UUID <{}> => <{}>", current, desired);
        settings.set(21, desired);
        workerHandler.removeMessages(MSG_SERVER_LOGOUT);
        workerHandler.obtainMessage(MSG_SERVER_LOGOUT).sendToTarget();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkDeviceIdle() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Leaving idle mode pauses the connection helper, if one exists, and resumes any inventory
        // task left pending.
        if (pm.isDeviceIdleMode()) {
            LOG.info("device idle");
        } else {
            LOG.info("device not idle");
            if (connectionHelper != null) {
                connectionHelper.pause();
            }
            inventoryManager.resumePendingTask();
        }
    }

    /**
     * Runs on the worker thread through MSG_SERVER_LOGIN, and returns at once when already logged
     * in. A null info means a stored account is used. The result comes back through onResult.
     */
    private void login(final AccountInfo info, final AuthOption auth) {
        LOG.trace("+ account:{}", info);
        if (isLoggedIn()) {
            LOG.trace("- already login");
            return;
        }
        String code = null;
        boolean codeAvailable = false;
        // The stored deploy code is passed to the login controller before anything else. Whether
        // it is present decides which account is used below.
        if (portalSession != null && portalSession.getStorage() != null) {
            code = portalSession.getStorage().loadCode();
            getStreamerApp().getLoginController().setDeployCode(code);
            codeAvailable = !TextUtils.isEmpty(code);
        }
        // The login client is created once, bound to the worker looper so its callbacks come back
        // on that thread.
        if (portalClient == null) {
            portalClient = getStreamerApp().getLoginController().setLooper(this.workerHandler.getLooper())
                    .create(getApplicationContext(), this);
        }

        AccountInfo accountInfo = info;
        // Without a deploy code, a pending RMM setup wins: its account is used, or the stored RMM
        // account when it has none. Otherwise the given or default account is used. When a valid
        // DEPLOY_OVER team is known, its details are copied onto a TeamAccountInfo.
        if (!codeAvailable && rmmInfo != null) {
            accountInfo = rmmInfo.account;
            if (rmmInfo.account == null) {
                accountInfo = settings.loadAccount(StreamerSettings.ManagementMode.RMM);
            }
        } else {
            if (accountInfo == null) {
                accountInfo = settings.loadAccount(StreamerSettings.ManagementMode.DEFAULT);
            }
            if (deployOption != null && deployOption.isValid()
                    && accountInfo instanceof TeamAccountInfo) {
                accountInfo = new TeamAccountInfo.TeamAccountInfoBuilder(accountInfo)
                        .setTeamId(deployOption.id)
                        .setTeamCode(deployOption.code)
                        .setTeamName(deployOption.name)
                        .setTeamOwner(deployOption.owner)
                        .build();
            }
        }

        reportError(0, 0, 0);
        if (launchState != null) {
            if (launchState.autoRegDevice) {
                workerHandler.removeMessages(MSG_SERVER_START);
                workerHandler.obtainMessage(MSG_SERVER_START).sendToTarget();
            }
        } else {
            // Publishes LOGGING before the asynchronous login starts.
            stateBuilder.markLogging();
            refreshState();
            portalClient.loginWith(accountInfo, auth);
        }

        // Drops the alert notice and moves the service to the foreground with the status
        // notification, if the listener provides one.
        this.notificationManager.cancel(NotificationResources.Id.SERVICE_ALERT);
        Notification noti = connectionManager.createNotification(NotificationResources.Id.SERVICE_STATUS);
        if (noti != null) {
            ForegroundHelper.startForeground(this, NotificationResources.Id.SERVICE_STATUS, noti, ForegroundTypes.STANDARD, false);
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
        // A ringing phone pauses the helper and hands it fresh addresses.
        if (connectionHelper != null) {
            connectionHelper.pause();
            connectionHelper.setDevices(connectionState.srsPort, NetworkUtils.getAddresses());
        }
    }

    private void suspendWake() {
        this.autoStart = false;
    }

    private void resumeWake() {
        if (connectionHelper != null) {
            connectionHelper.pause();
        }
        this.autoStart = true;
    }

    /**
     * Runs through MSG_SERVER_START. Before the state is inited it only sets running. Before login
     * it stops after publishing STARTING, and handleLoginSuccess posts it again later. Once logged
     * in it builds the connection helper, starts the engine and starts the background managers.
     */
    private void startServer() {
        LOG.trace("+");

        if (currentState.isStarted()) {
            LOG.trace("- server started");
            return;
        }
        if (!currentState.isInited()) {
            this.running = true;
            LOG.trace("- server not inited");
            return;
        }

        // A deploy config file in the app's temp dir triggers a deploy before the start continues.
        // The MDM account's addresses are replaced only when the file gives an API address, while
        // infraGen is always copied. A missing or malformed file is only logged.
        if (portalSession != null) {
            try {
                File config = getStreamerApp().getTempDir();
                if (config != null && config.exists()) {
                    LOG.debug("Load config file <{}>", config);
                    DeployClient.CodeInfo info = new JsonDeployConfigSource(new FileInputStream(config)).build();
                    if (info != null) {
                        AccountInfo accountInfo = settings.loadAccount(StreamerSettings.ManagementMode.MDM);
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

        // Clears the logout and quit flags left by a previous shutdown and publishes STARTING.
        stateBuilder.setLogoutRequested(false);
        stateBuilder.setQuitRequested(false);
        stateBuilder.markStarting();
        refreshState();

        if (!isLoggedIn()) {
            LOG.trace("- server not login");
            return;
        }

        // Once logged in, the login client is no longer kept.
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
                    // The stored deploy info picks the token source: customTokenRule 1 uses the
                    // short Android id, and any other rule uses the serial resolver that onCreate
                    // installed.
                    if (codeInfo.customTokenRule == 1) {
                        connectionFactory.setTokenProvider(() -> getMachineId());
                    } else {
                        connectionFactory.setTokenProvider(DeviceInfo::resolveSerial);
                    }
                }
            }
        }

        com.galsario.streamer.service.SessionController.SessionConfig sessionConfig = new com.galsario.streamer.service.SessionController.SessionConfig() {
            @Override
            public int getVersionCode() {
                return getStreamerApp().getLaunchMode();
            }

            @Override
            public int getPort() {
                return connectionState.srsPort;
            }
        };

        // The config store supplies the session config's host name and path and the frame-rate
        // cap. The settings store can override the cap, when both of its flags hold, with its own
        // frame rate.
        ConfigStore config = getStreamerApp().getConfigStore();
        if (config != null) {
            sessionConfig.hostname = config.getToken();
            sessionConfig.path = config.getServerUrl();
            config.setServerUrl(config.getDeviceId());
            sessionManager.setMaxFps(config.getRetryCount());
        }

        StreamerSettingsStore settingsStore = getStreamerApp().getSettingsStore();
        if (settingsStore != null) {
            sessionConfig.relayed = settingsStore.isWatchPhoneState();
            sessionConfig.token = settingsStore.getAccessCode();
            sessionConfig.accountId = settingsStore.getResolution();

            if (sessionConfig.relayed && settingsStore.isScreenDimDisabled()) {
                settingsStore.setRegion(settingsStore.getRegion());
                sessionManager.setMaxFps(settingsStore.getFrameRate());
            }
        }

        // A new helper is created on each start, with this service as its callback.
        this.connectionHelper = this.connectionFactory.create(this.fulongClient, this.settings, preset, launchState, this, sessionConfig);
        X509Store store;
        // If the system CA store cannot be loaded, an empty X509Store is used, so relay
        // connections find no trusted roots.
        try {
            store = CertificateHelper.loadAndroidCaStore();
        } catch (Exception e) {
            LOG.error("unable to create trust store, relay will not work");
            store = null;
        }
        if (store == null) {
            store = new X509Store();
        }

        // Setting 38 holds the build string. A null is only logged, and the engine is initialized
        // with null.
        String build = (String) this.settings.get(38);
        if (build == null) {
            LOG.warn("Failed to get full version name");
        }
        this.streamerGlobal.initialize(build, store);

        // Starting the service on itself keeps it in the started state, so it outlives bound
        // clients until stopSelf.
        startService(new Intent(this, StreamerService.class));

        final String uuid = this.fulongClient.getDevUuid();

        // srsPort is filled in before the com.galsario.streamer.service.SessionController.SessionConfig getter above is read, because
        // that getter reads it lazily.
        connectionState.srsPort = ((Integer) settings.get(3));
        connectionState.srsUuid = uuid;

        // Registered on each start and removed in shutdown, so option changes reach the engine
        // only while the server runs.
        settings.registerListener(settingsListener);
        connectionState.displayName = fulongClient.getDevName();
        connectionState.srsHost = DeviceInfo.getSerialNumber();
        connectionState.connectionType = getStreamerApp().getLaunchMode();
        // Concurrency limits come from settings 25, 26 and 27; onFeatureToggled updates them
        // later.
        connectionState.setRemoteSessionConcurrent((Integer) settings.get(25));
        connectionState.setChatSessionConcurrent((Integer) settings.get(26));
        connectionState.setFileSessionConcurrent((Integer) settings.get(27));
        applyServerConfig(connectionState);

        // Uses the external cache dir when there is one and falls back to the internal cache dir.
        File cacheDir = getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = getCacheDir();
        }
        this.streamerGlobal.configFilePath(StreamerGlobal.ConfigFileType.CACHE, cacheDir.getAbsolutePath(), "cache");

        // The clipboard handler is created before the engine starts so the engine has it from the
        // first session.
        clipboardManager = new ClipSessionHandler(new SystemClipboard(this), getApplication(), sessionManager);
        streamerGlobal.setClipboardClient(clipboardManager);
        this.streamerGlobal.start();
        this.streamerGlobal.configPolicies(connectionState);
        stateBuilder.markStarted();
        refreshState();

        // With autoRegToken, a token saved by onSessionCommand before a reboot is applied once and
        // then removed from preferences. Without one, null is applied. Without autoRegToken, a
        // pending token is applied only when the id derived from it equals the logged-in device
        // UUID, and is cleared once applied.
        if (launchState.autoRegToken) {
            LOG.debug("Enable auto register token");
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
            if (associationType != null && !TextUtils.isEmpty(pendingToken)) {
                String devID = DeviceInfo.generateUniqueId(this, pendingToken);
                if (TextUtils.equals(fulongClient.getDevUuid(), devID)) {
                    connectionHelper.setClientOption(associationType, pendingToken);
                    associationType = null;
                    pendingToken = null;
                }
            }
        }

        // The proxy and addresses are set before helper.start so its first connection uses them.
        applyProxySettings();
        connectionHelper.setDevices(connectionState.srsPort, NetworkUtils.getAddresses());
        connectionHelper.start();
        DeviceInfo.logSystemState(getApplicationContext());
        scheduleReconnect(deviceManager);
        inventoryManager.resume();
        scheduleManager.initialize();

        if (alertManager != null) {
            alertManager.restore();
        }

        if (updateManager == null) {
            this.updateManager = getStreamerApp().getUpdateManager();
        }

        // Installs are allowed only while provider 5 is present, and the installer is read from
        // deviceManager on each call.
        if (updateManager != null) {
            updateManager.start(new UpdateManager.UpdateCondition() {
                @Override
                public FulongContext getFulongClient() {
                    return fulongClient;
                }

                @Override
                public boolean isInstallAllowed() {
                    return deviceManager.hasProvider(5);
                }

                @Override
                public com.galsario.streamer.schedule.PackageInstaller getInstaller() {
                    return deviceManager.getScheduleDevice();
                }
            });
        }

        // Push registration is enabled by setting 35; onPolicyFcm can narrow it later.
        this.fcmManager = new FcmRegistrar(getApplicationContext()).setUploader(
                new FcmRegistrar.FulongTokenUploader(fulongClient)
        ).setEnabled((Boolean) settings.get(35));
        FcmReceiver.setTokenListener(fcmManager);

        LOG.trace("-");
    }

    /**
     * Runs on the worker thread through several messages. An idle server only logs out the login
     * client and honors quitApp. Otherwise it stops background work and sessions, tears down the
     * helper and engine, and publishes STOPPING and then STOP.
     */
    private void shutdown(boolean quitApp, boolean isForceLogoff) {
        LOG.trace("+ quitApp:{} forceLogout:{}", quitApp, isForceLogoff);
        if (portalClient != null) {
            portalClient.logout();
            portalClient = null;
        }
        if (currentState.isIdle()) {
            LOG.trace("- server stopped");
            if (quitApp) {
                LOG.debug("Stop service");
                stopSelf();
            }
            return;
        }

        // Background managers stop before any session is stopped.
        eventBus.stop();

        connectionState.disableFileTransfer();
        if (inventoryManager != null) {
            inventoryManager.pause();
        }
        if (scheduleManager != null) {
            scheduleManager.release();
        }
        if (updateManager != null) {
            updateManager.stop();
        }
        if (alertManager != null) {
            alertManager.stop();
        }

        settings.removeListener(settingsListener);

        if (sessionManager != null) {
            // All sessions are stopped with REASON_UI, then each remaining controller is stopped
            // and released by id. A null entry is skipped.
            sessionManager.stopAll(SessionController.StopReason.REASON_UI);
            for (SessionController s : sessionManager.getSessions()) {
                if(s == null) {
                    continue;
                }
                long sid = s.getInfo().sessionId;
                sessionManager.stopSession(sid, SessionController.StopReason.REASON_UI);
                sessionManager.onSessionReleased(sid);
            }
        }

        if (clipboardManager != null) {
            clipboardManager.release();
        }

        if (quitApp) {
            LOG.debug("Stop service");
            stopSelf();
        }
        if (currentState.isIdle()) {
            LOG.trace("- server stopped");
            return;
        }

        running = false;

        if (connectionHelper != null) {
            connectionHelper.stop();
        }
        // The logout and quit flags are set before STOPPING is published, so the STOPPING and STOP
        // snapshots both carry them.
        stateBuilder.setHostName(null);
        stateBuilder.setTokenCategory(null);
        stateBuilder.setCredentialReady(false);
        stateBuilder.setLogoutRequested(isForceLogoff);
        stateBuilder.setQuitRequested(quitApp);
        stateBuilder.setRmmEnabled(false);
        stateBuilder.markStopping();
        refreshState();

        // close / unregister
        if (isForceLogoff) {
            // A forced logoff also leaves the foreground, clears schedules, cancels the helper,
            // nulls setting 0, resets the deploy client, pauses chat, drops the login and clears
            // the local config and endpoints. A pending RMM setup then queues a new login through
            // setAccount(null, null).
            this.stopForeground(true);
            if (scheduleManager != null) {
                scheduleManager.clearSchedules();
            }
            if (connectionHelper != null) {
                connectionHelper.cancel();
            }
            settings.set(0, null);
            if (portalSession != null) {
                portalSession.reset();
            }
            if (chatManager != null) {
                chatManager.onPause();
            }
            if (launchState != null) {
                launchState = null;
                if (rmmInfo != null) {
                    setAccount(null, null);
                }
            }

            // clear local storage
            ConfigStore store = getStreamerApp().getConfigStore();
            if (store != null) {
                store.clear();
            }
            audioState.clear();
        }

        // Uninstalls the path registry before the engine is stopped and deinitialized.
        setManager(null);

        if (streamerGlobal.isInitialized()) {
            streamerGlobal.stop();
            streamerGlobal.deinitialize();
        }
        stateBuilder.markStop();
        refreshState();

        // The flags are cleared only in the builder and no refresh follows, so currentState keeps
        // them until the next refreshState.
        connectionManager.onQuitRequest(quitApp, isForceLogoff);

        stateBuilder.setLogoutRequested(false);
        stateBuilder.setQuitRequested(false);

        LOG.trace("-");

    }

    private void applyReason(SessionController.StopReason reason) {
        LOG.trace("reason:{}", reason);
        // Stops every session for the given reason; the server keeps running.
        sessionManager.stopAll(reason);
    }

    private boolean isLoggedIn() {
        return launchState != null;
    }

    /**
     * Token source used when the stored deploy info has customTokenRule 1.
     */
    private String getMachineId() {
        return DeviceInfo.getShortAndroidId(this.getApplicationContext());
    }

    // Takes the UUID from the provider when syncing is enabled and it differs from the stored one
    private String getStoredUuid() {
        // Setting 24 must hold a Boolean; a null would throw on unboxing. The provider value wins
        // only when non-empty and different from setting 0, and is written back there. Otherwise
        // the stored name of setting 0 is returned (the SRS server init's display name).
        if ((Boolean) settings.get(24)) {
            ProviderChain provider = getStreamerApp().getSettings();
            if (provider != null) {
                String data = provider.get();
                String current = (String) settings.get(0);
                if (!TextUtils.isEmpty(data) && !data.equals(current)) {
                    settings.set(0, data);
                    return data;
                }
            }
        }
        return (String) settings.get(0);
    }

    /**
     * Given to the session factory as its UUID provider; it returns connectionState.scUuid.
     */
    private String getSecondaryId() {
        return connectionState.scUuid;
    }

    private RmmInfo getRmmInfo() {
        return rmmInfo;
    }

    /**
     * Observes the RECORD_AUDIO permission value. When it becomes true, every voice call is hung
     * up. The value must be a Boolean, since it is unboxed.
     */
    private void onVoiceChanged(Object old, Object newValue){
        if ( (Boolean) newValue ){
            stopVoiceSessions();
        }
    }

    private void onOverlayChanged(Object old, Object newValue){
        // Observes SYSTEM_ALERT_WINDOW. It is registered only when overlayManager exists.
        overlayManager.setEnabled((Boolean)newValue);
    }

    private void onIdleChanged(Object old, Object newValue) {
        // Observes POST_NOTIFICATIONS on API 33 and later; a true value calls onSessionIdle on the
        // service listener.
        if ((Boolean)newValue) {
            connectionManager.onSessionIdle();
        }
    }

    private void sendSessionMessage(long sessionId, String buf) {
        LOG.trace("sessionId:{} message:<{}>", sessionId, buf);
        // Only MessageSession controllers receive the message; others are ignored.
        SessionController session = sessionManager.get(sessionId);
        if (session instanceof MessageSession) {
            ((MessageSession) session).sendMessage(sessionId, buf);
        }
    }

    /**
     * Null when no key pair could be loaded.
     */
    private Key getPrivateKey(){
        KeyPair pair = keyPairProvider.get();
        return (pair!=null)?pair.getPrivate():null;
    }

    /**
     * Maps each login failure to an error code (-1), a reason and a detail. Result 1 gives detail
     * 2, 2 gives 3, 3 gives 4, 4 to 6 give 7 along with the certificates and account, 100 gives 6,
     * and 10 or anything else gives 1. Only 10 also forces a logout stop. A NullPointerException
     * from the result is logged.
     */
    private void handleLoginFailure(AuthResult result) {
        LOG.debug("errReason:{} errStr:<{}>", result.result, result.getErrorStr());

        try {
            int code = result.result;
            switch (code) {
                case 1:
                    reportError(-1, code, 2);
                    break;
                case 2:
                    reportErrorDetail(-1, code, 3, result.getErrorStr());
                    break;
                case 3:
                    reportErrorDetail(-1, code, 4, result.getErrorStr());
                    break;
                case 4:
                case 5:
                case 6: {
                    AccountInfo account = result.getAccount();
                    X509Certificate[] cert = result.getCertificates();

                    if (account != null) {
                        LOG.warn("Untrusted certificate for <{}>", account.address);
                        if (cert != null) {
                            for (X509Certificate c : result.getCertificates()) {
                                LOG.warn("Untrusted certificate\nserial:<{}>\nsubject:<{}>\nissuer:<{}>\nvalidation:<{} - {}>",
                                        c.getSerialNumber(),
                                        c.getSubjectX500Principal().getName(),
                                        c.getIssuerX500Principal().getName(),
                                        c.getNotBefore(),
                                        c.getNotAfter());
                            }
                        } else {
                            LOG.warn("Untrusted certificate chain not provided");
                        }
                    }

                    stateBuilder.setCertificates(cert);
                    stateBuilder.setAccount(account);
                    reportError(-1, result.result, 7);
                    break;
                }
                case 10:
                    reportErrorDetail(-1, code, 1, result.getErrorStr());
                    stopServer(false, true);
                    break;
                case 100:
                    reportError(-1, code, 6);
                    break;
                default:
                    reportErrorDetail(-1, code, 1, result.getErrorStr());
                    break;
            }
        } catch (NullPointerException e) {
            LOG.warn("Failed to handle login failed\n", e);
        }
    }

    /**
     * Records the auth info and backend context, applies the stored UUID, and publishes the
     * account with the error cleared.
     */
    private void handleLoginSuccess(AuthResult result) {
        LOG.trace("result:{}", result);
        launchState = result.getAuthInfo();
        fulongClient = result.getFulongContext();
        // A non-empty local UUID overrides the device UUID the context carries whenever they
        // differ (a copy of the context with it); then the context is attached to the card
        // controller.
        String uuid = (String) settings.get(21);
        if (!TextUtils.isEmpty(uuid) && !TextUtils.equals(uuid, fulongClient.getDevUuid())) {
            fulongClient = FulongContext.builder(fulongClient).setUuid(uuid).build();
        }
        cardController.attachContext(fulongClient);

        if (rmmInfo != null && portalSession != null) {
            portalSession.setLoginRmm(true);
        }

        // Update account info
        stateBuilder.setAccount(result.getAccount());

        stateBuilder.setError(0, 0, 0, null);
        refreshState();

        // When the device registers itself or a token is pending, message 2 is posted instead of marking
        // the state as starting. Any queued copy is removed first so only one runs.
        if (launchState != null && (launchState.autoRegDevice || !TextUtils.isEmpty(this.pendingToken))) {
            workerHandler.removeMessages(MSG_SERVER_START);
            workerHandler.obtainMessage(MSG_SERVER_START).sendToTarget();
        } else {
            stateBuilder.markStarting();
            refreshState();
        }

        if (launchState != null) {
            // Endpoint capabilities come from the login. Settings are enabled by capability 75.
            // The card controller is enabled only with capability 96 and setting 23 equal to 4.
            audioState.setEndpoints(launchState.beSrsCapability, launchState.beSrcCapability);
            settings.setEnabled(launchState.capability.has(75));
            cardController.setEnabled(launchState.capability.has(96) && 4 == (Integer) settings.get(23));
        }
    }

    /**
     * Cancels every queued scheduled reboot, whatever its id, then stops the action and removes
     * the countdown notice.
     */
    private void dispatchAction(String actionId) {
        LOG.trace("actionId:<{}>", actionId);
        workerHandler.removeMessages(MSG_SCHEDULE_REBOOT);
        scheduleManager.stopAction(actionId);
        notificationManager.cancel(ByteUnits.NotificationIds.SCHEDULE_REBOOT);

    }

    /**
     * Hangs up every voice call. On device type 13 the voice channel is also unmuted, which
     * through setMuteWithChannel reports the AR mic as on.
     */
    private void stopVoiceSessions() {
        // stop voice session
        for (SessionController s : sessionManager.getSessions()) {
            if (s == null || !(s instanceof VoiceCallHolder)) continue;

            VoiceCallClient client = ((VoiceCallHolder) s).get();
            if (client != null) {
                client.hangup();
            }

            if (((ServiceContext) getApplicationContext()).getDeviceType() == 13) {
                setMuteWithChannel(s.getInfo().sessionId, false, StreamerGlobal.ChannelType.VOICE);
            }
        }
    }

    @Override
    public void onSyncRequested() {
        // A sync request is handled as a full restart: shutdown, then login with the stored
        // account.
        workerHandler.removeMessages(MSG_SERVER_RESTART);
        workerHandler.sendEmptyMessage(MSG_SERVER_RESTART);
    }

    @Override
    public void onPolicyUpdateRequested() {
        workerHandler.removeMessages(MSG_UPDATE_POLICY);
        workerHandler.sendEmptyMessage(MSG_UPDATE_POLICY);
    }

    /**
     * Called by the login client. It drops the login and endpoints and stops the server without
     * quit or logout, since an empty message has arg1 and arg2 0. With retry, login is queued
     * after the backoff delay, in seconds converted to ms.
     */
    @Override
    public void onLoginRetry(boolean allowRetry) {
        LOG.trace("allowRetry:{}", allowRetry);
        launchState = null;
        audioState.clear();
        if (allowRetry) {
            workerHandler.removeMessages(MSG_SERVER_STOP);
            workerHandler.sendEmptyMessage(MSG_SERVER_STOP);
            long delay = retryPolicy.nextDelay();
            LOG.trace("Schedule retry login delay:{}s", delay);
            workerHandler.removeMessages(MSG_SERVER_LOGIN);
            workerHandler.sendEmptyMessageDelayed(MSG_SERVER_LOGIN, TimeUnit.SECONDS.toMillis(delay));
        } else {
            workerHandler.removeMessages(MSG_SERVER_STOP);
            workerHandler.obtainMessage(MSG_SERVER_STOP).sendToTarget();
        }
    }

    void stopAddon() {
        if (addonFactory != null) {
            // Only refreshes the Zebra addon.
            addonFactory.refresh();
        }

    }

    /**
     * Queues a login and replaces any queued one. A null account makes login use a stored one, and
     * the AuthOption travels in the message Bundle.
     */
    @Override
    public void setAccount(AccountInfo account, AuthOption option) {
        workerHandler.removeMessages(MSG_SERVER_LOGIN);
        Message msg = workerHandler.obtainMessage(MSG_SERVER_LOGIN, account);
        if (option != null) {
            Bundle data = new Bundle();
            data.putSerializable(AuthOption.tag, option);
            msg.setData(data);
        }
        msg.sendToTarget();
    }

    @Override
    @WorkerThread
    public void onFeatureToggled(@NonNull SessionInfo.SessionType type, int value) {
        // Only DESKTOP, CHAT and FILE_TRANSFER change limits, and the config is rebuilt only when
        // the setter reports a change.
        boolean changed = false;
        switch (type) {
            case DESKTOP:
                changed = connectionState.setRemoteSessionConcurrent(value);
                break;
            case CHAT:
                changed = connectionState.setChatSessionConcurrent(value);
                break;
            case FILE_TRANSFER:
                changed = connectionState.setFileSessionConcurrent(value);
                break;
        }

        if (changed) {
            applyServerConfig(connectionState);
        }
    }

    @Override
    public void onUpdateCheck() {
        if (updateManager != null) {
            // Updates are checked only with no sessions. While any session exists, the check is
            // reported as a failure instead.
            if (sessionManager.isEmpty()) {
                updateManager.checkUpdate(ComponentType.SRS);
            } else {
                LOG.info("In session, skip update");
                updateManager.reportSrsFailure(ComponentType.SRS);
            }
        }
    }

    @Override
    public LogUploader getLog() {
        // Returns null until a backend context with a non-empty token exists.
        if (fulongClient == null || TextUtils.isEmpty(fulongClient.getToken())) {
            LOG.warn("upload log not ready");
            return null;
        } else {
            return logManager.getUploader();
        }
    }

    @Override
    public void applyEnabled(boolean enable) {
        // Stores the flag as touch emulation. Disabling restores the config store's frame-rate
        // cap. Enabling keeps the settings store's frame rate only when both of its flags hold,
        // and otherwise uses the config store's cap.
        StreamerSettingsStore streamerSettingStore = getStreamerApp().getSettingsStore();
        if (streamerSettingStore != null) {
            streamerSettingStore.setTouchEmulation(enable);
        }

        if (!enable) {
            ConfigStore store = getStreamerApp().getConfigStore();
            if (store != null) {
                store.setServerUrl(store.getDeviceId());
                sessionManager.setMaxFps(store.getRetryCount());
            }
        } else {
            if (streamerSettingStore != null) {
                streamerSettingStore.setRegion(streamerSettingStore.getRegion());
                if (!streamerSettingStore.isWatchPhoneState() || !streamerSettingStore.isScreenDimDisabled()) {
                    ConfigStore store = getStreamerApp().getConfigStore();
                    if (store != null) {
                        store.setServerUrl(store.getDeviceId());
                        sessionManager.setMaxFps(store.getRetryCount());
                    }
                } else {
                    sessionManager.setMaxFps(streamerSettingStore.getFrameRate());
                }
            }
        }
        sendBroadcast(new Intent("ACTION_SETTINGS_RELOADED"));
    }

    public void sendCommand(String cmdBitmap, int delay) {
        LOG.trace("cmd:{} delay:{}", cmdBitmap, delay);
        // Dropped unless logged in, and applied only once a helper exists.
        if (!isLoggedIn()) {
            LOG.warn("not in logged status");
            return;
        }

        if (connectionHelper != null) {
            connectionHelper.sendCommand(cmdBitmap, delay);
        }
    }

    @Override
    public void setSessionMute(long sessionId,  boolean value) {
        // The value is passed to setCopyPasteEnabled on desktop sessions; other session kinds
        // ignore it.
        LOG.trace("sessionId:{} value:{}", sessionId, value);
        SessionController session = sessionManager.get(sessionId);
        if (session instanceof StreamerSession) {
            ((StreamerSession) session).setCopyPasteEnabled(value);
        }
    }

    public void applyPolicy(String policyId, String policyMd5) {
        LOG.trace("policyId:{} policyMd5:<{}>", policyId, policyMd5);
        // Same rule as sendCommand: logged in and a helper present.
        if (!isLoggedIn()) {
            LOG.warn("not in logged status");
            return;
        }

        if (connectionHelper != null) {
            connectionHelper.applyPolicy(policyId, policyMd5);
        }
    }

    @Override
    public void onResult(AuthResult authResult) {
        // 0 resets the retry backoff and handles success, and 102 only clears the error. Any other
        // code drops a pending card association and goes to failure handling.
        int code = authResult.result;
        if(code == 0) {
            retryPolicy.reset();
            handleLoginSuccess(authResult);
        }
        else if(code == 102)
        {
            reportError(0, 0, 0);
        } else {
            if ( associationType == StreamerCallback.AccessType.CARD ) {
                associationType = null;
                pendingToken = null;
            }
            handleLoginFailure(authResult);
        }
    }

    @Override
    public void onPolicyRevoked() {
        applyReason(SessionController.StopReason.REASON_POLICY);
        workerHandler.removeMessages(MSG_RMM_CANCEL_PASSWORD);
        workerHandler.sendEmptyMessage(MSG_RMM_CANCEL_PASSWORD);
        if (rmmInfo == null) {
            return;
        }
        rmmInfo = null;
        if (isLoggedIn()) {
            if (launchState.authType == PortalClient.PortalAuthType.RMM) {
                launchState = null;
                stopServer(false, true);
            } else {
                stateBuilder.setRmmEnabled(false);
                refreshState();
            }
        } else {
            if (portalClient != null) {
                portalClient.logout();
            }
        }

    }

    @Override
    public void onSessionPolicyRevoked(long sid) {
        // Stops one session for policy.
        sessionManager.stopSession(sid, SessionController.StopReason.REASON_POLICY);
    }

    @Override
    public void clearState() {
        // Stops the server and quits the service, without forced logout.
        stopServer(true, false);
    }

    @Override
    public void pause() {
        LOG.debug("Close support session");
        if (cardController != null) {
            cardController.clearSession();
        }
        associationType = null;
        pendingToken = null;
        String oldId = fulongClient != null ? fulongClient.getDevUuid() : null;
        String newId = DeviceInfo.getUniqueId(this);
        LOG.info("Use default UUID <{}> => <{}>", oldId, newId);
        settings.set(21, newId);
        workerHandler.removeMessages(MSG_SERVER_RESTART);
        workerHandler.obtainMessage(MSG_SERVER_RESTART).sendToTarget();
    }

    @Override
    public void stop() {
        LOG.trace("");

        reportError(0, 0, 0);
        if (portalClient != null) portalClient.logout();
        launchState = null;
        if (cardController != null) {
            cardController.clearSession();
        }
        pendingToken = null;

    }

    @Override
    public void onForceLogoff() {
        if (logoffNotificationFactory != null) {
            try {
                notificationManager.notify(NotifyId.EXIT, logoffNotificationFactory.createNotification(this, LogoffReason.FORCE_LOGOFF));
            } catch(Exception e) {
                LOG.warn("Failed to post exit notify - {}", e.getMessage());
            }
        }

        applyReason( SessionController.StopReason.REASON_POLICY );
        if (isLoggedIn() && launchState.authType == PortalClient.PortalAuthType.RMM){
            rmmInfo = null;
        }
        stopServer(false, true);
    }

    @Override
    public void start() {
        workerHandler.removeMessages(MSG_SESSION_STOP);
        workerHandler.obtainMessage(MSG_SESSION_STOP, SessionController.StopReason.REASON_UI.ordinal(), 0).sendToTarget();
    }

    @Override
    public void onSessionEvent(final long sessionId, String url) {
        SessionController session = sessionManager.get(sessionId);
        // Only URL-capable sessions take the URL, and only while chat exists. A system chat
        // message then records the event, and illegal peer info is only logged.
        if ( !(session instanceof BaseSession.UrlListener) ) return;
        if ( chatManager == null ) return;

        ((BaseSession.UrlListener) session).onUrl(url);

        SessionInfo info = session.getInfo();
        try {
            ChatDeviceBean device = new ChatDeviceBean.Builder().setId(info.peerUuid).setName(info.peerName).build();
            ChatUserBean user = new ChatUserBean.Builder().setId(info.peerAccount).setName(info.peerDisplayName).build();
            ChatMessageBean message =  new ChatMessageBean.Builder().setUserId(info.peerAccount) .setDeviceId(info.peerUuid).setContent(getString(R.string.chat_session_system_message)).setType(ChatMessageBean.MessageOrigin.Message_System.ordinal()).setStatus(ChatMessageBean.MessageReadState.Message_Read.ordinal()).build();
            chatManager.onMessage(message, device, user);
        } catch (IllegalArgumentException e){
            LOG.warn("Chat session info illegal - {}", e.getMessage());
        }

    }

    @Override
    public void onSettingsPolicyUpdated(String policyId, String version, String emmStreamerPolicyData) {
        // Stores the settings policy id, version and data, then sets the frame-rate cap by the
        // same rule as applyEnabled.
        StreamerSettingsStore streamerSettingStore = getStreamerApp().getSettingsStore();
        if (streamerSettingStore != null) {
            streamerSettingStore.setAccessCode(policyId);
            streamerSettingStore.setAudioSource(version);
            streamerSettingStore.setRegion(emmStreamerPolicyData);
            if (!streamerSettingStore.isWatchPhoneState() || !streamerSettingStore.isScreenDimDisabled()) {
                ConfigStore store = getStreamerApp().getConfigStore();
                if (store != null) {
                    store.setServerUrl(store.getDeviceId());
                    sessionManager.setMaxFps(store.getRetryCount());
                }
            } else {
                sessionManager.setMaxFps(streamerSettingStore.getFrameRate());
            }
        }
        sendBroadcast(new Intent("ACTION_SETTINGS_RELOADED"));
    }

    public void setMode(int mode) {
        // Writes the mode to setting 22.
        settings.set(22, mode);
    }

    /**
     * Support card listener registration
     *
     * @param cb the listener
     * @return support card controller
     */
    @Override
    public SupportSession registerCallback(@Nullable SupportSession.EventListener cb) {
        if (cb != null) {
            cardController.addCallback(cb);
        }
        return cardController;
    }

    /**
     * Listener interface for remote clients. ListenerBroadcaster implements it to fan updates out.
     */
    public interface RemoteCallback extends IInterface {
        int RESULT_OK = 0;
        int RESULT_FAILED = -1;

        void onServiceStatus(ServiceInfo2 info);

        void onSessionInfo(SessionInfo info);
    }

    /**
     * A null action returns LocalBinder. The other actions return the chat history binder or a new
     * provider binder. The system normally calls onBind once per distinct intent and reuses the
     * binder it returns.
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
    public void onNewAccessToken(StreamerCallback.AccessType type, String newToken, SrsManager.TokenParam param) {
        // A CUSTOM token only updates customToken. Any other type publishes the token and its
        // category and becomes the sharing token. A non-empty SERVICE_DESK or CARD token with
        // parameters also records the support session. Either way the server config is rebuilt.
        LOG.trace("type:{} newToken:{} param:<{}>", type, TextUtils.isEmpty(newToken) ? newToken : "***", param);
        if (StreamerCallback.AccessType.CUSTOM.equals(type)) {
            connectionState.customToken = newToken;
        } else {
            if ((StreamerCallback.AccessType.SERVICE_DESK.equals(type) || StreamerCallback.AccessType.CARD.equals(type))
                    && param != null && !TextUtils.isEmpty(newToken)) {
                // The token's support session goes to the card controller, with status 1 when a
                // permission was acquired in it and 0 otherwise.
                cardController.setSession(param.supportSessionId, param.supportTeamId,
                        TextUtils.isEmpty(param.supportPermission) ? 0 : 1);
            }
            stateBuilder.setToken(newToken);
            stateBuilder.setTokenCategory(param != null ? String.valueOf(param.category) : null);
            refreshState();
            connectionState.sharingToken = newToken;
        }
        applyServerConfig(connectionState);
    }

    @Override
    public void pauseCapture(long sessionId, boolean pause) {
        // The flag is inverted: pausing sends false, meaning capture is off.
        streamerGlobal.sendArCaptureStatus(sessionId, !pause);
    }

    /**
     * Null codes are ignored. An account whose address differs from the logged-in one forces a
     * logout. Without an account, a region other than US clears the lookup and forces a logout.
     * The stop is queued before the runnable below, so it runs first.
     */
    public void setRmmMode(final String code, final String info, final String security, final AccountInfo account) {
        if (code == null) {
            return;
        }
        if (account != null) {
            if (isLoggedIn() && !TextUtils.equals(account.address, launchState.address)) {
                LOG.warn("Gateway address changed, force logout");
                rmmInfo = null;
                stopServer(false, true);
            }
        } else {
            // RMM mode works in the US region only
            GlobalLookup globalLookup = getStreamerApp().getGlobalLookup();
            RegionInfoJson.Fqdn fqdnRegion = globalLookup.getRegion();
            if (fqdnRegion != null && !"US".equalsIgnoreCase(fqdnRegion.getRegionCode())) {
                LOG.warn("Current works in non-US region, force logout and switch to US region for RMM mode");
                globalLookup.clear();
                stopServer(false, true);
            }
        }

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The OTP's force-auth flags come from the security code, and a change is
                // recorded. When logged in, an unchanged code with the same flags is skipped;
                // otherwise the RMM info is replaced and a heartbeat init queued. When not logged
                // in, the login client logs out and a login is queued.
                int forceAuth = new ForceAuthFlags()
                        .updateForceAuth(true, security)
                        .getFlags();

                boolean securityCodeChanged = false;
                if (connectionState.forceAuth != forceAuth) {
                    securityCodeChanged = true;
                    connectionState.forceAuth = forceAuth;
                    LOG.info("force_auth changed to {}", forceAuth);
                }

                connectionState.rmmSecurityCode = security;
                connectionState.rmmForceAuth = forceAuth;

                if (isLoggedIn()) {
                    RmmInfo newRmmInfo = new RmmInfo(code, info, security);
                    if (rmmInfo != null && rmmInfo.matchesCode(code) && !securityCodeChanged) {
                        LOG.trace("had already set the RMM mode");
                        return;
                    }
                    rmmInfo = newRmmInfo;
                    workerHandler.removeMessages(MSG_HEARTBEAT_INIT);
                    workerHandler.sendEmptyMessage(MSG_HEARTBEAT_INIT);
                } else {
                    if (portalClient != null) {
                        portalClient.logout();
                    }

                    rmmInfo = new RmmInfo(code, info, security, account);
                    workerHandler.removeMessages(MSG_SERVER_LOGIN);
                    workerHandler.obtainMessage(MSG_SERVER_LOGIN).sendToTarget();
                }
            }
        });
    }

    @Override
    public void addCallback(RemoteCallback listener) {
        // The new listener gets the snapshot and every live session's info directly on the calling
        // thread. currentState is rebuilt without refreshState, so other listeners are not
        // notified.
        callbackHolder.registerListener(listener);
        currentState = stateBuilder.build();
        listener.onServiceStatus(currentState);
        for (SessionController session : sessionManager.getSessions()) {
            if (session == null) {
                continue;
            }
            listener.onSessionInfo(session.getInfo());
        }
    }

    /**
     * Sets or clears the RMM one-time password and rebuilds the config. Any queued expiry is
     * removed, and a new one is queued when timeout is positive and the code is non-empty; expiry
     * calls this again with null. Example: timeout 120 expires after 120000 ms.
     */
    public void setRmmPassword(@Nullable String code, int timeout) {
        connectionState.rmmPassword = code;
        applyServerConfig(connectionState);

        workerHandler.removeMessages(MSG_RMM_CANCEL_PASSWORD);

        if (timeout > 0 && !TextUtils.isEmpty(code)) {
            workerHandler.sendEmptyMessageDelayed(MSG_RMM_CANCEL_PASSWORD, timeout * 1000L);
            LOG.info("RMM activate OTP for {}s", timeout);
        }
    }

    @Override
    public void removeCallback(RemoteCallback listener) {
        callbackHolder.unregisterListener(listener);
    }

    /**
     * Message 4 is MSG_SERVER_STOP. arg1 is 1 to quit and arg2 is 1 for forced logout. A queued
     * stop is removed first, so only the latest request's flags take effect.
     */
    public void stopServer(boolean quitApp, boolean forceLogout) {
        LOG.trace("");
        workerHandler.removeMessages(MSG_SERVER_STOP);
        final int forceFlag = forceLogout ? 1 : 0;
        workerHandler.obtainMessage(
                4,
                quitApp ? 1 : 0,
                forceFlag
        ).sendToTarget();
    }

    @Override
    public void onPolicyUpdate(String policyId, String policyMd5, String policyData) {
        // The preference policy store keeps id, md5 and JSON (applying the JSON); its frame rate is
        // applied by the same rule as onSettingsPolicyUpdated.
        ConfigStore policyStore = getStreamerApp().getConfigStore();
        if (policyStore != null) {
            policyStore.setToken(policyId);
            policyStore.setDeviceId(policyMd5);
            policyStore.setServerUrl(policyData);
            StreamerSettingsStore policyState = getStreamerApp().getSettingsStore();
            if (policyState != null) {
                if (!policyState.isWatchPhoneState() || !policyState.isScreenDimDisabled()) {
                    sessionManager.setMaxFps(policyStore.getRetryCount());
                }
            } else {
                sessionManager.setMaxFps(policyStore.getRetryCount());
            }
        }
        sendBroadcast(new Intent("ACTION_SETTINGS_RELOADED"));
    }

    public String getDeviceToken() {
        // Same as getStoredUuid, including its write back to setting 0.
        return getStoredUuid();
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
            Pair pair = ServerAddressFactory.mergeInfraGen(oldInfraGen, infraGen);
            LOG.info("InfraGen new:{} old:{} change:{} result:{}", infraGen, oldInfraGen,
                    pair.first, pair.second);
            if ((Boolean) pair.first) {
                globalLookup.setInfraGen((Integer) pair.second);
                workerHandler.removeMessages(MSG_SERVER_RESTART);
                workerHandler.sendEmptyMessage(MSG_SERVER_RESTART);
            } else {
                globalLookup.updateInfraGen((Integer) pair.second);
            }
        }
    }

    @Override
    public void setFileTransferEnabled(long sessionId, boolean enabled) {
        // The flag is shared by all sessions; the engine's file transfer policy is updated on the
        // worker thread.
        connectionState.enableFileTransfer = enabled;
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                streamerGlobal.configPolicyFlag(SrsPolicy.SRS_POLICY_FILE_TRANSFER, connectionState);
            }
        });
    }

    public AddonStatus getAddonStatus(AddonType kind) {
        // Searches the current snapshot, returns the first addon of that type, or null.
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
    public ServiceInfo2 getInfo() {
        // Snapshot that can lag stateBuilder until the next refresh.
        return currentState;
    }

    @Override
    public void onRefresh() {
        // Queues a log upload; the MSG_UPLOAD_LOG case calls the uploader.
        workerHandler.removeMessages(MSG_UPLOAD_LOG);
        workerHandler.sendEmptyMessage(MSG_UPLOAD_LOG);
    }

    @Override
    public void onCommand(ConnectionConfig config) {
        // The account's region and certificate check are added to the config when an account is
        // known. An enforce URL starts the proxy first. A COMMAND config also supplies the relay
        // key for credentials, so the server config is rebuilt.
        AccountInfo currentAccount = currentState.account;
        ConnectionConfig configWithRegion;
        if (currentAccount != null) {
            configWithRegion = new ConnectionConfig.Builder(config)
                    .setRegion(currentAccount.region)
                    .setVerify(!currentAccount.ignoreCert)
                    .build();
        } else {
            configWithRegion = config;
        }
        if (!TextUtils.isEmpty(configWithRegion.getSrsEnforceUrl())) {
            streamerGlobal.startProxy();
        }
        streamerGlobal.configRelayConnector(configWithRegion);
        if (configWithRegion.getCategory() == ConnectionConfig.Category.COMMAND) {
            connectionState.srsRelayKey = configWithRegion.getLicenseKey();
            applyServerConfig(connectionState);
        }
    }

    @Override
    public void onSchedulePolicy(FulongPolicyScheduleJson policy) {
        // Schedule policies use type 4 here; other entry points pass 1, 2 and 3.
        scheduleManager.addSchedule(4, policy);
    }

    @Override
    public void pauseVideoEncoder(long sessionId, boolean pause) {
        // Inverted as in pauseCapture.
        streamerGlobal.sendArVideoEncoderStatus(sessionId, !pause);
    }

    @Override
    public void onActionTertiary(FulongActionJson action) {
        scheduleManager.runAction(4, action);
    }

    @Override
    public void onLaunchRequest() {
        LOG.trace("");
        AppLauncher.launch(getApplicationContext());
    }

    @Override
    public void onActionSecondary(FulongActionJson action) {
        scheduleManager.runAction(2, action);
    }

    @Override
    public void onSessionLogId(final long sessionId, final long logId) {
        SessionController controller = sessionManager.get(sessionId);
        if (controller != null) {
            // Unknown sessions are ignored.
            controller.setLogId(logId);
        }
    }

    @Override
    public void setMuteWithChannel(long sessionId, boolean mute, StreamerGlobal.ChannelType channel) {
        // The mute always goes to the session host. On device type 13 a voice mute is also sent as
        // the AR mic status, inverted.
        sessionManager.setMuted(sessionId, mute, channel);
        int mode = ((ServiceContext) getApplicationContext()).getDeviceType();
        if (StreamerGlobal.ChannelType.VOICE.equals(channel) && mode == 13) {
            streamerGlobal.sendArMicStatus(sessionId, !mute);
        }
    }

    @Override
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    @Override
    public void onPolicies(FulongPolicysJson policys) {
        // Null policies or backend info are ignored. Endpoints are replaced. Capability 115
        // changes the server option, so only that one rebuilds the config. 81 and 113 only set
        // flags that new sessions read in onSessionCreate2.
        if (policys == null) {
            return;
        }
        FulongBackendInfoJson backendInfo = policys.getBackendInfo();
        if (backendInfo == null) {
            return;
        }
        Capability endpoint = backendInfo.getSrsCapability();
        audioState.setEndpoints(endpoint, backendInfo.getSrcCapability());

        boolean hasToken = endpoint.has(115);
        if (connectionState.csrAspBackend != hasToken) {
            connectionState.csrAspBackend = hasToken;
            applyServerConfig(connectionState);
        }

        boolean hasKeyStroke = endpoint.has(81);
        if (connectionState.enablePolicyKeyStroke != hasKeyStroke) {
            connectionState.enablePolicyKeyStroke = hasKeyStroke;
        }

        boolean hasRemoteControl = endpoint.has(113);
        if (connectionState.enablePolicyRemoteControl != hasRemoteControl) {
            connectionState.enablePolicyRemoteControl = hasRemoteControl;
        }
    }

    @Override
    public void onKeyStrokePolicy(final long sessionId, final String permission) {
        // Permission bits 0, 1, 2 and 16 to 19 give file, clipboard, keystroke and their upload
        // and download flags. The engine gets them on the worker thread, while the controller gets
        // the parsed permission at once.
        SessionPeer sessionPermission = new SessionPeer(permission);
        final boolean keyStroke = sessionPermission.hasPermission(2);
        final boolean file = sessionPermission.hasPermission(0);
        final boolean clipboard = sessionPermission.hasPermission(1);
        final boolean fileUpload = sessionPermission.hasPermission(16);
        final boolean fileDownload = sessionPermission.hasPermission(17);
        final boolean clipboardUpload = sessionPermission.hasPermission(18);
        final boolean clipboardDownload = sessionPermission.hasPermission(19);
        LOG.trace("keyStroke:{} file:{} fileUpload:{} fileDownload:{} clipboard:{} clipboardUpload:{} clipboardDownload:{}",
                keyStroke, file, fileUpload, fileDownload, clipboard, clipboardUpload, clipboardDownload);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                streamerGlobal.configSessionPermissionFlags(sessionId, file, clipboard, fileUpload, fileDownload,
                        clipboardUpload, clipboardDownload, keyStroke);
                streamerGlobal.configSessionPermission(sessionId, permission);
            }
        });
        SessionController controller = sessionManager.get(sessionId);
        if (controller != null) {
            controller.setPermission(sessionPermission);
        }
    }

    @Override
    public void onDelayedPolicy(final long sessionId, int timeout) {
        // Stops the session for policy after the timeout in seconds; 30 waits 30000 ms.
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
        // Saves the device name in setting 0 and tracks a "Policy" event with the brand, model and
        // mode code.
        settings.set(0, newDevName);
        int appMode = (Integer) settings.get(23);
        Tracker.track(new EventEntry.EventEntryBuilder().setKeyAndValue(2, "Policy").setDbName(Build.BRAND)
                .setDmName(Build.MODEL).setStatus(TrackingCodeMapper.toStreamerCode(appMode)).build());
    }

    @Override
    public void setTransferEnabled(boolean enable) {
        // Rebuilds the config only on a real change.
        if (connectionState.enablePolicyRelayRecord != enable) {
            connectionState.enablePolicyRelayRecord = enable;
            applyServerConfig(connectionState);
        }
    }

    @Override
    public void reset() {
        // Sets hasActiveSession, which enables audio device switching in onDeviceType.
        hasActiveSession = true;
    }

    @Override
    public void onRedeployCommand(String code) {
        LOG.trace("code:{}", code);
        // A redeploy is refused while any session is active. Otherwise queued reboot and restart
        // messages are dropped, and the default account is deployed with the given code.
        for (SessionController controller : sessionManager.getSessions()) {
            if (controller == null || !controller.getInfo().isActive()) {
                continue;
            }
            LOG.info("In session now, ignore the redeploy command");
            return;
        }
        workerHandler.removeMessages(MSG_REBOOT_DEVICE);
        workerHandler.removeMessages(MSG_SERVER_RESTART);
        if (portalSession != null) {
            AccountInfo account = settings.loadAccount(StreamerSettings.ManagementMode.DEFAULT);
            DeployClient.CodeInfo request = new DeployClient.CodeInfo.CodeInfoBuilder().setCode(code).build();
            portalSession.deployWithOptions(account, request, true, DeployClient.DeployMethod.REDEPLOY_COMMAND, true);
        }
    }

    @Override
    public void onStateChanged(final ConnectStatus status) {
        LOG.trace("state:{}", status);
        // Translates connection states into published errors. READY clears the error and reports
        // RMM. An invalid zero account retries login, while another invalid account stops sessions
        // and the server without logout.
        switch (status) {
            case READY:
                stateBuilder.setRmmEnabled(rmmInfo != null);
                stateBuilder.setHostName(rmmInfo != null ? rmmInfo.servInfo : null);
                reportError(0, 0, 0);
                break;
            case ACCOUNT_INVALID:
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
                // isMobile holds whether any network is connected. Connected gives reason 2 and
                // detail 3; no network gives reason 1 and detail 2, which onConnected later
                // clears.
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
                // The arguments are passed as (status, error, category). Connected gives reason 3
                // and detail 4; not connected gives reason 1 and detail 2.
                reportError(connectionHelper.getStatus(), error, category);
                break;
            case CERTIFICATE_INVALID:
                // Detail 7 already published means the same event is ignored. Otherwise the
                // certificates are published with reason 6 and detail 7. When the account ignores
                // certificate errors and the app verifies the chain, the server restarts.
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

                    if (currentState.account.ignoreCert) {
                        ServiceContext serviceContext = getStreamerApp();
                        if (serviceContext.verifyCertificate(currentState.account.address, currentState.certificates)) {
                            workerHandler.removeMessages(MSG_SERVER_RESTART);
                            workerHandler.sendEmptyMessage(MSG_SERVER_RESTART);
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

        // Connection type 4 reports the result to the card controller and starts the helper again.
        // A pending card association is dropped on any state other than READY.
        com.galsario.streamer.service.SessionController.StatusInfo info = connectionHelper.getSessionInfo();
        if (info != null && info.connectionType == 4) {
            cardController.onRequestResult(2, info.errorCode, status == ConnectStatus.CC_INVALID);
            connectionHelper.start();
        }
        if (associationType == StreamerCallback.AccessType.CARD && status != ConnectStatus.READY) {
            associationType = null;
            pendingToken = null;
        }
    }

    @Override
    public void onPolicyFcm(boolean policyFcm) {
        LOG.trace("onPolicyGoogleFcm:{}", policyFcm);
        boolean fcmSetting = (Boolean) settings.get(35);
        // Push stays enabled only when both the policy and setting 35 allow it.
        boolean enabled = policyFcm && fcmSetting;
        fcmManager.setEnabled(enabled);
    }

    @Override
    public void onActionPrimary(FulongActionJson action) {
        scheduleManager.runAction(1, action);
    }

    /**
     * Schedule updates are ignored.
     */
    @Override
    public void onScheduleUpdate(FulongPolicyScheduleJson policy) {}

    @Override
    public void onShutdown() {
        LOG.warn("Shutdown not supported yet");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LOG.debug("newConfig=<{}>", newConfig);
        // Orientation changes go to every desktop session.
        sessionManager.onOrientationChanged(newConfig.orientation);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.trace("+");

        DeviceInfo.logDeviceInfo();

        // The worker thread starts before the rest of onCreate, but its first task waits until the
        // state is inited. So messages and broadcasts queued during onCreate run only after setup.
        workerThread = new HandlerThread("serv");
        workerThread.start();
        workerHandler = new MessageHandler(workerThread.getLooper());

        // Block the work thread until all of the basic initialization is done.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Waits on the service's monitor; the notifyAll at the end of onCreate wakes it
                // after the INITED state is published. An interrupt ends the wait early.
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

        // The session host and broadcaster need the handler. refreshState uses the broadcaster, so
        // both exist before any state is published.
        sessionManager = new ServiceSessionHost(workerHandler);
        callbackHolder = new ListenerBroadcaster(workerHandler);

        streamerGlobal = new StreamerGlobal(getApplicationContext(), sessionManager);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        settings = getStreamerApp().getServiceSettings();

        // Setting 36 is the EULA flag. When it is false, the device name listener waits for
        // eulaListener.
        if ((boolean) settings.get(36)) {
            settings.registerListener(deviceNameListener);
        } else {
            LOG.info("Eula not accepted, add device name callback later");
            settings.addListener(eulaListener);
        }

        statusNotifier = new PhoneStateWatcher(this).setCallback(this::wakeOnPhoneRinging);

        fulongObserver = getStreamerApp().getIdleMonitor();
        if (fulongObserver != null) {
            fulongObserver.addObserver(idleObserver);
            fulongObserver.start();
        }
        eventBus.start(workerHandler.getLooper());

        // The factory's providers read live fields on each call: the stored UUID, scUuid, rmmInfo
        // and the lazy key pair.
        connectionFactory = new SessionFactory(getApplicationContext())
                .setLooper(workerHandler.getLooper())
                .setTokenProvider(DeviceInfo::resolveSerial)
                .setDeviceIdProvider(this::getStoredUuid)
                .setUuidProvider(this::getSecondaryId)
                .setPolicyProvider(this::getRmmInfo)
                .setKeyPairProvider(keyPairProvider);

        networkReceiver.register(this, workerHandler);

        // Dynamic registration of user present actions
        final IntentFilter serviceFilter = new IntentFilter();

        serviceFilter.addAction(Intent.ACTION_SCREEN_ON);
        serviceFilter.addAction(Intent.ACTION_SCREEN_OFF);
        serviceFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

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
                    receiver.setActivated(true);
                }
            }
        }
        // Own actions are registered as not exported and app receivers' actions as exported. Both
        // use the same receiver, running on workerHandler.
        ContextCompat.registerReceiver(this, actionReceiver, serviceFilter, null, workerHandler, ContextCompat.RECEIVER_NOT_EXPORTED);
        if (receiverFilter.countActions() > 0) {
            ContextCompat.registerReceiver(this, actionReceiver, receiverFilter, null, workerHandler, ContextCompat.RECEIVER_EXPORTED);
        }

        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("com.galsario.streamer.ACTION_MEDIA_PROJECTION");
        localFilter.addAction("com.galsario.streamer.ACTION_ZEBRA_OVERLAY");
        localFilter.addAction("com.galsario.streamer.ACTION_APPCONFIG_CHANGE");

        LocalBroadcastManager.getInstance(this).registerReceiver(projectionReceiver, localFilter);

        // autoStart starts from whether the screen is interactive.
        autoStart = ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive();

        connectionManager = getStreamerApp().getServiceListener();
        chatManager = getStreamerApp().getSessionManager();
        setupCallback = getStreamerApp().getSetupCallback();
        portalSession = getStreamerApp().getDeployClient();
        if (portalSession != null) {
            portalSession.addListener(deployListener);
        }

        // Setting 6 gives the fallback video size, and setting 8 picks the initial frame sink, as
        // onControl does.
        deviceInfo.setFallbackSize((Point) settings.get(6));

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
                .setSpecifiedPaths(getStreamerApp().getEnvironment())
                .build();

        // The HEVC probe creates and releases a hardware HEVC encoder. Success marks HEVC
        // supported unless the manufacturer string contains the checked name. Any exception means
        // not supported.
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

        // Setting 4 gives the transport type; both branches match onTransportType.
        StreamerSettings.AuthType authType = (StreamerSettings.AuthType) settings.get(4);
        switch (authType) {
            case DEFAULT:
                videoEncoder.setImplementation(CodecSpecBuilder.CodecImplementation.HW);
                allowStart = true;
                break;
            case GOOGLE:
                videoEncoder.setImplementation(CodecSpecBuilder.CodecImplementation.SW);
                allowStart = false;
                break;
        }

        int qualityCode = (int) settings.get(7);
        encoderFactory = new VideoEncoderFactory();
        encoderFactory.setQuality(qualityCode);

        // The quality factory is installed for all video renderers.
        VideoSurfaceController.setRendererFactory(encoderFactory);

        // DeviceManager

        deviceManager = new ProviderManager(this, workerHandler);
        List<AddonProvider> providers = new ArrayList<>();
        List<AddonProvider> factories = getStreamerApp().getAddons();
        if (factories != null) {
            providers.addAll(factories);
        }

        addonFactory = new ZebraAddon(this, workerHandler);
        providers.add(addonFactory);
        providers.add(new PlatformAddon(this, workerHandler));

        if ((Boolean) settings.get(9)) {
            providers.add(new KnoxAddon(this, workerHandler, (String) settings.get(12)));
        }

        if ((Boolean) settings.get(10)) {
            providers.add(new RootProvider(this, workerHandler, (String) settings.get(11)));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            providers.add(new AccessibilityInputProvider(this));
        }

        PointerViewAdapter pointerViewAdapter = getStreamerApp().getPointerViewAdapter();
        KeyViewAdapter keyViewAdapter = getStreamerApp().getKeyViewAdapter();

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

        final PermissionRegistry permissionRegistry = getStreamerApp().getPermissions();

        addonHost = new FileProvider2(permissionRegistry);
        providers.add(addonHost);
        deviceManager.setProviders(providers.toArray(new AddonProvider[0]));

        // Without the EULA, adapterListener is attached later by eulaListener.
        if ((Boolean) settings.get(36)) {
            deviceManager.setListener(adapterListener);
        } else {
            LOG.info("Eula not accepted, add addon adapter callback later");
        }

        sessionManager.setAudioCaptureFactory(new AudioDeviceFactory(deviceManager, screenCaptureAddon, settings));

        // Voice calls stop when RECORD_AUDIO becomes true. The overlay permission toggles
        // overlays, except on device type 13.
        permissionRegistry.register(new ContextPermission(this, Manifest.permission.RECORD_AUDIO))
                .addObserver(this::onVoiceChanged);
        if (getStreamerApp().getDeviceType() != 13) {
            overlayManager = new SessionOverlayController(getApplicationContext(), getStreamerApp());
            ObservableValue permissionState = permissionRegistry.find(Manifest.permission.SYSTEM_ALERT_WINDOW);
            if (permissionState != null) {
                permissionState.addObserver(this::onOverlayChanged);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ObservableValue permissionState = permissionRegistry.register(new ContextPermission(this, Manifest.permission.POST_NOTIFICATIONS));
            if (permissionState != null) {
                permissionState.addObserver(this::onIdleChanged);
            }
        }

        // Setting 13 gives the initial input enable, and setting 28 gives the inventory enable.
        streamerGlobal.setInputEnabled((boolean) settings.get(13));

        streamerGlobal.setAddon(deviceManager);

        {
            logManager = new LogProvider();
            logManager.setListener(logProvider);

            inventoryManager = new InventoryManager(this, deviceManager);
            inventoryManager.setEnabled((boolean) settings.get(28));

            scheduleManager = new ScheduleManager(getApplicationContext());
            scheduleManager.setHost(scheduleHost);

            alertManager = new AlertManager(getApplicationContext(), alertCondition);

            // The chat history binder runs on the main looper; engine chat messages reach both the
            // session and the history.
            chatHistoryBinder = new ChatHistoryBinder(Looper.getMainLooper())
                    .setSentListener(chatMessageListener)
                    .setSessionLookup(chatSessionProvider);

            streamerGlobal.setChatClient(new SessionEventListener() {
                @Override
                public void onMessage(long sessionId, String clientMessage) {
                    LOG.trace("sessionId:{} message:<{}>", sessionId, clientMessage);
                    SessionController controller = sessionManager.get(sessionId);
                    if (controller instanceof SessionEventListener) {
                        ((SessionEventListener) controller).onMessage(sessionId, clientMessage);
                    }
                    chatHistoryBinder.onMessage(sessionId, clientMessage);
                }
            });
            streamerGlobal.setCmptClient(this::sendSessionMessage);

        }

        stateBuilder.setProviders(deviceManager.getInfos());

        callbackHolder.registerListener(getStreamerApp().getRemoteCallback());

        // The card controller gets the private key and the service desk listener.
        cardController = new SrsSessionManager();
        cardController.attachKeyProvider(this::getPrivateKey);
        cardController.addCallback(serviceDeskListener);

        notificationManager = NotificationManagerCompat.from(this);

        connectionManager.onServerStarted();

        // Marks INITED and publishes it before notifyAll, because the waiting worker task checks
        // currentState.
        stateBuilder.markInited(); // notify init finish
        refreshState(); // update newest state as inited
        synchronized (this) {
            notifyAll();
        }

        // MSG_SERVER_INIT starts the server if a start was requested before init.
        workerHandler.sendEmptyMessage(MSG_SERVER_INIT);

        updateManager = getStreamerApp().getUpdateManager();
        if (updateManager != null) {
            // The observer stores the addon update state in the status of the Zebra, Knox or
            // platform addon, and the package name when waiting to install. It changes the status
            // in place without refreshState. observeForever must be called on the main thread, as
            // onCreate is.
            updateManager.getState(ComponentType.ADDON).observeForever(new Observer<UpdateManager.UpdateState>() {
                @Override
                public void onChanged(UpdateManager.UpdateState newState) {
                    UpdateManager.UpdateState.VendorType vendorType = newState.resolveVendor(getApplicationContext());

                    AddonStatus providerInfo = null;

                    switch (vendorType) {
                        case zebra:
                            providerInfo = getAddonStatus(AddonType.ZEBRA);
                            break;
                        case knox:
                            providerInfo = getAddonStatus(AddonType.KNOX);
                            break;
                        default:
                            providerInfo = getAddonStatus(AddonType.PLATFORM);
                            break;
                    }

                    if (providerInfo != null) {
                        providerInfo.description.state = newState;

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

        // Queues a final stop before quitSafely. Messages already due still run, so shutdown
        // happens on the worker thread before its looper ends.
        workerHandler.removeMessages(MSG_SERVER_STOP);

        workerHandler.obtainMessage(MSG_SERVER_STOP).sendToTarget();

        settings.removeListener(deviceNameListener);
        // The settings are released and the service desk listener removed from the card
        // controller.
        settings.addListener(null);
        settings.release();

        cardController.removeCallback(serviceDeskListener);

        if (statusNotifier != null) {
            statusNotifier.stopWatching();
        }

        if (fulongClient != null) {
            fulongClient.getScheduler().stop();
        }

        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            LOG.warn("Failed to unregister receiver - {}", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(projectionReceiver);

        networkReceiver.unregister(this);

        // Delayed messages due later are dropped by quitSafely.
        workerThread.quitSafely();
        synchronized (this) {
            if (fulongObserver != null) {
                fulongObserver.removeObserver(idleObserver);
                fulongObserver = null;
            }
        }

        // The service listener is told through onStartup, and the foreground notification is
        // removed.
        connectionManager.onStartup();

        stopForeground(true);

        if (portalSession != null) {
            portalSession.removeListener(deployListener);
            portalSession = null;
        }

        callbackHolder.unregisterListener(getStreamerApp().getRemoteCallback());

        LOG.trace("-");
    }

    /**
     * Handles the start actions. Every action returns the default value from
     * Service.onStartCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.trace("intent:{} flags:{} startId:{}", intent, flags, startId);

        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.galsario.streamer.action.DEPLOY_OVER": {
                    LOG.debug("ACTION_DEPLOY");

                    // A deploy-over logs out first. The logout is queued before the login, so it
                    // runs first. The tag, profile and policy ids go to the factory and the team
                    // info is kept for login.
                    if (isLoggedIn()) {
                        workerHandler.removeMessages(MSG_SERVER_LOGOUT);
                        workerHandler.obtainMessage(MSG_SERVER_LOGOUT).sendToTarget();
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

                    workerHandler.removeMessages(MSG_SERVER_LOGIN);
                    workerHandler.obtainMessage(MSG_SERVER_LOGIN).sendToTarget();
                    break;
                }
                case "com.galsario.streamer.action.WAKEUP": {
                    LOG.debug("ACTION_WAKEUP");

                    // When not logged in, a wakeup moves the service to the foreground and logs
                    // in. When logged in, it restarts the helper's connection. Either way a
                    // "Wakeup" event is tracked with setting 23.
                    if (!isLoggedIn()) {
                        Notification notification = connectionManager.createNotification(
                                NotificationResources.Id.SERVICE_STATUS);
                        if (notification != null) {
                            ForegroundHelper.startForeground(this,
                                    NotificationResources.Id.SERVICE_STATUS,
                                    notification,
                                    ForegroundTypes.STANDARD,
                                    false);
                        }
                        workerHandler.removeMessages(MSG_SERVER_LOGIN);
                        workerHandler.obtainMessage(MSG_SERVER_LOGIN).sendToTarget();
                    } else {
                        // The SRS connection is reset: stopped, then registered again.
                        if (connectionHelper != null) {
                            connectionHelper.stop();
                            connectionHelper.start();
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

                    // A run request logs in only without a deploy client or with a registered one.
                    if (portalSession == null || portalSession.isRegistered()) {

                        Notification notification = connectionManager.createNotification(
                                NotificationResources.Id.SERVICE_STATUS);
                        if (notification != null) {
                            ForegroundHelper.startForeground(this,
                                    NotificationResources.Id.SERVICE_STATUS,
                                    notification,
                                    ForegroundTypes.STANDARD,
                                    false);
                        }
                        workerHandler.removeMessages(MSG_SERVER_LOGIN);
                        workerHandler.obtainMessage(MSG_SERVER_LOGIN).sendToTarget();
                    }
                    break;
                }
                case "com.galsario.streamer.action.RESTART": {
                    LOG.debug("ACTION_RESTART");

                    // A restart moves the service to the foreground before the restart message is
                    // queued.
                    Notification notification = connectionManager.createNotification(
                            NotificationResources.Id.SERVICE_STATUS);
                    if (notification != null) {
                        ForegroundHelper.startForeground(this,
                                NotificationResources.Id.SERVICE_STATUS,
                                notification, ForegroundTypes.STANDARD,
                                false);
                    }
                    workerHandler.removeMessages(MSG_SERVER_RESTART);
                    workerHandler.obtainMessage(MSG_SERVER_RESTART).sendToTarget();
                    break;
                }

            }
        } else {
            LOG.trace("start service from handleStartCommand");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void applySchedulePolicy(FulongPolicyScheduleJson obj) {
        scheduleManager.addSchedule(1, obj);
    }

    @Override
    public void stopSessions(String[] ids) {
        if (ids == null)
            return;
        // Ids that do not parse are logged and skipped, and ids of unknown sessions are ignored.
        for (String id : ids) {
            Long sessionId = null;
            try {
                sessionId = Long.valueOf(id);
            } catch (Exception e) {
                LOG.error("onCommandStopSessions parse Long failed, exception:\n", e);
            }

            if (sessionId != null) {
                SessionController handler = sessionManager.findSession(sessionId);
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

    @Override
    public void sendAction(FulongActionJson actionJson) {
        scheduleManager.runAction(3, actionJson);
    }

    @Override
    public void setSessionUrl(long uid, String url) {
        SessionController sessionClient = sessionManager.get(uid);
        if (sessionClient instanceof SessionCmpt) {
            ((SessionCmpt) sessionClient).loadUrl(url);
        }
    }

    @Override
    public void reportInventory(List<FulongReportInventory> inventoryList) {
        // When logged in with a token, reports use a copy of the context carrying the decoded
        // token. Otherwise fulongClient is used, possibly null.
        FulongContext fulongContext = fulongClient;
        AuthInfo authInfo = launchState;
        if (authInfo != null && fulongContext != null) {
            if (authInfo.token != null) {
                FulongContext ctx = FulongContext.builder(fulongContext)
                        .setToken(util2.StringUtils.decode(launchState.token))
                        .build();
                fulongContext = ctx;
            }
        }
        inventoryManager.enqueueReports(inventoryList, fulongContext);
    }

    @Override
    public void changeUuid() {
        LOG.info("Command change UUID");
        // Queues the random UUID change.
        workerHandler.removeMessages(MSG_GENERATE_UUID);
        workerHandler.sendEmptyMessage(MSG_GENERATE_UUID);
    }

    @Override
    public void applyPolicy(FulongPolicyScheduleJson schedule) {
        scheduleManager.addSchedule(2, schedule);
    }

    @Override
    public void onStop() {
        // Stops every session for policy; the server keeps running.
        applyReason(SessionController.StopReason.REASON_POLICY);
    }

    @Override
    public void applyPolicyNow(FulongPolicyScheduleJson schedule) {
        scheduleManager.addSchedule(3, schedule);
    }

    @Override
    public void updateAlert(FulongPolicySystemAlert alertSettings,
                            FulongAlertProfileJson profiles) {
        // Alert settings update only when AlertManager exists.
        com.galsario.streamer.alert.AlertManager manager = alertManager;
        if (manager != null) {
            manager.updateAlertSettings(alertSettings, profiles);
        }
    }

    /**
     * Fans service state and session info out through a RemoteCallbackList. On the handler thread
     * it delivers at once. From another thread it posts, and a newer post replaces one still
     * pending, so only the latest update is delivered, even when the two concern different
     * sessions.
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
            // Returns null; this object is never sent across processes.
            return null;
        }

        @Override
        public void onServiceStatus(ServiceInfo2 info) {
            if (pendingServiceStatus != null) {
                handler.removeCallbacks(pendingServiceStatus);
            }
            Runnable r = new Runnable() {
                @Override
                public void run() {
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

    /**
     * Applies the latest force-auth flags and security code in connectionState on the worker
     * thread.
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
         * MSG_SETTINGS_CHANGED is queued again when a new non-empty auth code differs from the stored one,
         * or when force_auth changed. Removing it first keeps at most one copy pending. MSG_HEARTBEAT_INIT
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
                workerHandler.removeMessages(MSG_SETTINGS_CHANGED);
                workerHandler.obtainMessage(MSG_SETTINGS_CHANGED)
                        .sendToTarget();
            } else if (forceAuthChanged) {
                workerHandler.removeMessages(MSG_SETTINGS_CHANGED);
                workerHandler.obtainMessage(MSG_SETTINGS_CHANGED)
                        .sendToTarget();
            }

            if (forceAuthChanged) {
                workerHandler.removeMessages(MSG_HEARTBEAT_INIT);
                workerHandler.sendEmptyMessage(MSG_HEARTBEAT_INIT);
            }
        }
    }

    /**
     * Private message codes. The public MSG constants with equal values land in the same cases.
     */
    private final static int MSG_SERVER_INIT = 1;
    private final static int MSG_SERVER_START = 2;
    private final static int MSG_SERVER_RESTART = 3;
    private final static int MSG_SERVER_STOP = 4;
    private final static int MSG_SESSION_STOP = 5;
    private final static int MSG_RMM_CANCEL_PASSWORD = 7;
    private final static int MSG_REBOOT_DEVICE = 8;
    private final static int MSG_HEARTBEAT_INIT = 10;
    private final static int MSG_UPLOAD_LOG = 11;
    private final static int MSG_SCHEDULE_REBOOT = 12;
    private final static int MSG_SETTINGS_CHANGED = 21;
    private final static int MSG_SERVER_LOGIN = 31;
    private final static int MSG_SERVER_LOGOUT = 32;

    public final static int MSG_UPDATE_POLICY = 13;

    /**
     * Runs every posted message on the worker thread. Unknown codes are logged and passed to
     * Handler.
     */
    private final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SERVER_INIT:
                    LOG.trace("MSG_SERVER_INIT");
                    // running was set by a startServer that ran before init.
                    if (running) {
                        workerHandler.removeMessages(MSG_SERVER_START);
                        workerHandler.obtainMessage(MSG_SERVER_START)
                                .sendToTarget();
                    }
                    break;
                case MSG_SERVER_START:
                    LOG.trace("MSG_SERVER_START");
                    startServer();
                    break;
                case MSG_SERVER_LOGIN: {
                    LOG.trace("MSG_SERVER_LOGIN");
                    stateBuilder.setLogoutRequested(false);
                    // The account may be null; login then uses a stored one. The auth option comes
                    // from the message Bundle.
                    AccountInfo account = (AccountInfo) msg.obj;
                    AuthOption authOption = null;
                    Bundle extra = msg.getData();
                    if (extra != null) {
                        authOption = (AuthOption) extra.getSerializable(AuthOption.tag);
                    }
                    login(account, authOption);
                    break;
                }
                case MSG_SERVER_RESTART:
                    LOG.trace("MSG_SERVER_RESTART");
                    // When setting 23 is 2, a restart also forgets the support session and pending
                    // association. The server then shuts down, the login is cleared and login runs
                    // with stored data.
                    boolean permanent = (Integer) settings.get(23) == 2;
                    if (permanent) {
                        if (cardController != null) {
                            cardController.clearSession();
                        }
                        pendingToken = null;
                        associationType = null;
                    }
                    shutdown(false, false);
                    launchState = null;
                    login(null, null);
                    break;
                case MSG_SERVER_LOGOUT:
                    LOG.trace("MSG_SERVER_LOGOUT");
                    launchState = null;
                    shutdown(false, false);
                    break;
                case MSG_SERVER_STOP: {
                    LOG.trace("MSG_SERVER_STOP quitApp:{} forceLogout:{}", msg.arg1 > 0, msg.arg2 > 0);
                    // The arg1 and arg2 values come from stopServer; an empty message gives false
                    // and false.
                    boolean quitApp = msg.arg1 > 0;
                    boolean forceLogoff = msg.arg2 > 0;
                    shutdown(quitApp, forceLogoff);
                    break;
                }
                case MSG_SESSION_STOP: {
                    LOG.trace("MSG_SESSION_STOP arg1:{}", msg.arg1);
                    SessionController.StopReason reason = SessionController.StopReason.REASON_UNKNOWN;
                    try {
                        // arg1 must be a StopReason ordinal; an invalid one stays REASON_UNKNOWN.
                        reason = SessionController.StopReason.values()[msg.arg1];
                    } catch (Exception e) {
                        LOG.warn("Failed to parse reason {} - {}", msg.arg1, e.getMessage());
                    }
                    applyReason(reason);
                    break;
                }
                case MSG_SETTINGS_CHANGED:
                    LOG.trace("MSG_SETTINGS_CHANGED");
                    applyServerConfig(connectionState);
                    break;
                case MSG_UPDATE_POLICY:
                    LOG.trace("MSG_UPDATE_POLICY");
                    // Policy updates and heartbeat inits are skipped unless the server is started.
                    if (currentState.isStarted()) {
                        connectionHelper.prepare();
                    }
                    break;
                case MSG_UPLOAD_LOG:
                    LOG.trace("MSG_UPLOAD_LOG");
                    logManager.getUploader()
                            .upload();
                    break;
                case MSG_HEARTBEAT_INIT:
                    LOG.trace("MSG_HEARTBEAT_INIT");
                    if (currentState.isStarted()) {
                        connectionHelper.releaseResources();
                    }
                    break;
                case MSG_GENERATE_UUID: {
                    LOG.trace("MSG_GENERATE_UUID");
                    // Replaces the id's default part with a random UUID and computes the new id.
                    // It is stored in the app, in setting 21 and as the override, then the deploy
                    // settings are reloaded and the server restarts.
                    String oldUuid = DeviceInfo.getUniqueId(StreamerService.this);
                    DeviceInfo.setUniqueIdOverride(null);
                    DeviceInfo.setDefaultIdPart(UUID.randomUUID()
                            .toString());
                    String newUuid = DeviceInfo.getUniqueId(StreamerService.this);
                    LOG.info("Force use random UUID <{}> => <{}>", oldUuid, newUuid);
                    getStreamerApp().getDeviceInfo()
                            .setUuid(newUuid);
                    settings.set(21, newUuid);
                    DeviceInfo.setUniqueIdOverride(newUuid);

                    FulongDeployJson deployJson = null;
                    try {
                        DeployClient.DeployStorage fs = portalSession != null ? portalSession.getStorage() : null;
                        String jsonData = fs != null ? fs.loadCode() : null;
                        // The stored code is parsed as deploy JSON. Parse or read failures are
                        // only logged, and the restart still happens.
                        deployJson = jsonData != null ? new Gson().fromJson(jsonData, FulongDeployJson.class) : null;
                        if (deployJson != null) {
                            FulongDeployJson.FulongDeploySettingsJson deploySettingsJson = deployJson.getDeploymentSettings();
                            FulongDeployJson.FulongDeploySettingNode preferencePolicyId = deploySettingsJson.getPreferencePolicyId();
                            // A node that is absent (tag, alert profile or policy id) is passed
                            // as null.
                            connectionFactory.setTagInfo(
                                    deploySettingsJson.getTagId() != null ?
                                            deploySettingsJson.getTagId().getSetting() : null,
                                    deploySettingsJson.getAlertProfileId() != null ?
                                            deploySettingsJson.getAlertProfileId().getSetting() : null,
                                    preferencePolicyId != null ?
                                            preferencePolicyId.getSetting() : null);
                        }
                    } catch (Exception e) {
                        LOG.warn("Failed to load deploy settings - {}", e.getMessage());
                    }

                    workerHandler.removeMessages(MSG_SERVER_RESTART);
                    workerHandler.obtainMessage(MSG_SERVER_RESTART)
                            .sendToTarget();
                    break;
                }
                case MSG_REBOOT_DEVICE: {
                    LOG.trace("MSG_REBOOT_DEVICE");
                    PackageCallback rebootDevice = deviceManager.getSystemDevice();
                    try {
                        // Releasing the system device triggers the reboot; a failure is only
                        // logged.
                        rebootDevice.release();
                    } catch (Exception e) {
                        LOG.error("Reboot device failed", e);
                    }
                    break;
                }
                case MSG_SCHEDULE_REBOOT: {
                    LOG.trace("MSG_SCHEDULE_REBOOT");
                    final String scheduleId = (String) msg.obj;
                    // Reboots when the schedule confirms the action. A failed reboot drops the
                    // action and its notice, and a refusal only removes the notice.
                    scheduleManager.checkActionState(scheduleId, new ScheduleManager.ScheduleCallback() {
                        @Override
                        public void onResult(boolean action) {
                            if (action) {
                                PackageCallback rebootDevice = deviceManager.getSystemDevice();
                                try {
                                    rebootDevice.release();
                                } catch (Exception e) {
                                    LOG.error("Reboot device failed", e);
                                    scheduleManager.removeAction(scheduleId);
                                    notificationManager.cancel(ByteUnits.NotificationIds.SCHEDULE_REBOOT);
                                }
                            } else {
                                LOG.info("Reboot cancel by confirm schedule");
                                notificationManager.cancel(ByteUnits.NotificationIds.SCHEDULE_REBOOT);
                            }
                        }
                    });
                    break;
                }
                case MSG_RMM_CANCEL_PASSWORD: {
                    LOG.trace("MSG_RMM_CANCEL_PASSWORD");
                    LOG.info("RMM de-activate OTP");
                    // OTP expiry clears the password and rebuilds the config.
                    setRmmPassword(null, 0);
                    break;
                }
                default:
                    LOG.warn("Unknown message:" + msg);
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Fetches the cached ASPs for a source and reports the first one issued for it. Arguments are
     * checked at once, and the task starts in the constructor.
     */
    private static class SessionAspJob {
        public SessionAspJob(FulongContext flCtx, String srcUuid, @NonNull Callback callback) {
            if (srcUuid == null) {
                throw new IllegalArgumentException("SessionAspJob Illegal srcUuid = null");
            }
            if (callback == null) {
                throw new IllegalArgumentException("SessionAspJob Illegal cb = null");
            }
            if (flCtx == null) {
                throw new IllegalArgumentException("SessionAspJob Illegal flCtx = null");
            }
            FulongTask aspTask = new ResponseCapturingTask(flCtx, new SessionAspApi(flCtx));
            aspTask.setListener(new FulongTask.TaskCallback() {
                @Override
                public void onTaskFinished(FulongTask task, int resultCode, boolean isFinished) {
                    // Unfinished tasks are ignored. Status 2 is searched; anything else, or no
                    // match, reports null values.
                    if (!isFinished) {
                        return;
                    }
                    if (resultCode == 2) {
                        List<FulongSessionASPJson.CachedAsp> cachedAsps = ((FulongSessionASPJson) task.getLastResponse().getData())
                                .getCachedAsps();
                        if (!cachedAsps.isEmpty()) {
                            for (FulongSessionASPJson.CachedAsp asp : cachedAsps) {
                                String aspValue = asp.getAsp();
                                // only the ASP issued for the requested source counts
                                if (!TextUtils.isEmpty(aspValue) && srcUuid.equals(asp.getSrcUuid())) {
                                    callback.onResult(srcUuid, asp.getSrcSpid(), aspValue);
                                    return;
                                }
                            }
                        }
                    }
                    callback.onResult(srcUuid, null, null);
                }
            });
            aspTask.start();
        }

        public interface Callback {
            void onResult(String srcUuid, String srcSpid, @Nullable String asp);
        }
    }

    /**
     * Session manager owned by the service. It also receives StreamerGlobal callbacks for relays,
     * ports, session updates, files, audio capture and input.
     *
     * Receives StreamerGlobal callbacks and routes each one by session id to its controller, the
     * connection helper or the service's managers.
     */
    private class ServiceSessionHost extends SessionManager implements StreamerGlobal.StreamerCallback {
        /**
         * Session host for the service: routes engine callbacks by session id.
         */
        private AudioCapture.AudioCaptureFactory audioCaptureFactory;
        private VideoRenderer currentDevice;
        /**
         * These maps keep video encoders, audio captures and input dispatchers that arrive before
         * their session is created. onSessionCreate2 drains them.
         */
        private final Map<Long, VideoSurfaceController> deviceMap = new HashMap<>();
        private final ListMultimap<Long, AudioSinkEntry> channelSinks = ArrayListMultimap.create();
        private final Map<Long, InputController> pendingDispatchers = new HashMap<>();
        /**
         * The connector type decides whether the shared video source is wrapped in a
         * RenderingVideoSource, which happens only for TimedFrameSink.
         * Defaults to BlockingFrameSink until setDeviceFactory replaces it.
         */
        private StreamControl.StreamControlFactory connectorFactory = BlockingFrameSink::new;
        /**
         * Id of the session waiting for a permission answer. Only one can be pending, and setting
         * a new id replaces the old one.
         * Null means no auth request is pending. Reads and writes go through synchronized (this)
         * in onRequestAbort2.
         */
        private Long pendingAuthId = null;

        /**
         * Runs on the worker handler.
         */
        public ServiceSessionHost(Handler handler) {
            super(handler);
            connectorFactory = BlockingFrameSink::new;
        }

        private void requestStoragePermission() {
            getStreamerApp().requestPermission(ServiceContext.PermissionType.PERM_EXTERNAL_STORAGE, null);
        }

        /**
         * Setting 5, read by the wake lock pipeline of each session.
         */
        private boolean isFeatureEnabled() {
            return (Boolean) settings.get(5);
        }

        private void setPendingId(Long sessionId) {
            if (!Objects.equals(pendingAuthId, sessionId)) {
                pendingAuthId = sessionId;
            }
        }

        /**
         * Applies the result to the pending auth id and clears it. With nothing pending it is only
         * logged.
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
         * Session start and stop callbacks: notify clients, control idle monitoring, overlays and
         * chat, and track stopped sessions.
         */
        private final SessionController.SessionCallback sessionCallback = new SessionController.SessionCallback() {
            @Override
            public void onStarted(long id, SessionInfo info) {
                callbackHolder.onSessionInfo(info);
            }

            @Override
            public void onStatusChanged(long id, SessionStatus status, SessionInfo info) {
                callbackHolder.onSessionInfo(info);
                int appType = ((ServiceContext) StreamerService.this.getApplicationContext()).getDeviceType();
                switch (status) {
                    case STATUS_SESSION_START:
                        connectionManager.onSessionStart(info);

                        // The idle monitor stops while any session runs, and starts again when a
                        // stop leaves no active session.
                        if (fulongObserver != null) {
                            fulongObserver.stopMonitoring();
                        }
                        if (info.sessionType == SessionInfo.SessionType.DESKTOP) {
                            if (overlayManager != null)
                                overlayManager.onSessionAdded((StreamerSession) sessionManager.get(info.sessionId));
                        }
                        break;
                    case STATUS_SESSION_STOP:
                        connectionManager.onSessionStop(info);

                        if (fulongObserver != null) {
                            boolean activeExists = false;
                            for (SessionController entry : sessionManager.getSessions()) {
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

                        // Desktop sessions leave the overlay and resume chat, except on device
                        // type 13.
                        if (info.sessionType == SessionInfo.SessionType.DESKTOP && appType != 13) {
                            if (overlayManager != null) {
                                overlayManager.onSessionRemoved((StreamerSession) sessionClient);
                            }
                            if (chatManager != null) {
                                chatManager.onResume();
                            }
                        }

                        // Tracked duration is uptime minus start time, in seconds; 125000 ms gives
                        // 125.
                        int userId = (Integer) settings.get(23);
                        SessionEntry.SessionEntryBuilder sessionEntryBuilder = new SessionEntry.SessionEntryBuilder()
                                .setDbName(Build.BRAND)
                                .setDmName(Build.MODEL)
                                .setStatus(TrackingCodeMapper.toStreamerCode(userId))
                                .setStopCode(TrackingCodeMapper.toSessionTypeCode(info.sessionType,
                                        getStreamerApp().getDeviceType() == 13))
                                .setDuration(TimeUnit.MILLISECONDS.toSeconds(SystemClock.uptimeMillis() - info.startTime))
                                .setDrValue(TrackingCodeMapper.toDisconnectCode(info.stopReason));
                        if (sessionClient instanceof BaseSession.TrackingSource) {
                            final BaseSession.TrackingSource tracker = (BaseSession.TrackingSource) sessionClient;
                            for (SessionEntry.SessionItem sessionItem : tracker.getTrackingItems()) {
                                sessionEntryBuilder.addItem(sessionItem);
                            }
                        }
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
            // Empty, malformed or incomplete content is ignored. Zonal relays are converted and
            // given to the helper.
            if (TextUtils.isEmpty(content)) {
                return;
            }
            RelayResponseBean responseBean;
            try {
                responseBean = GsonHolder.getGson().fromJson(content,
                        RelayResponseBean.class);
            } catch (com.google.gson.JsonSyntaxException e) {
                responseBean = null;
            }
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
            // Unknown ids are ignored. The engine has stopped the session: it is finished (its
            // captures and call released) before it is removed from the connection helper.
            // Desktop sessions also drop their clipboard entry and notify the app.
            SessionController sessionClient = get(sessionId);
            if (sessionClient != null) {
                sessionClient.finish(stopReason);
                connectionHelper.endSession(sessionId);
                if (SessionInfo.SessionType.DESKTOP == sessionClient.getInfo().sessionType) {
                    clipboardManager.cancel(String.valueOf(sessionId));
                    getStreamerApp().onDesktopSessionClosed();
                }
            }
        }

        @Override
        public void onInetConnectorReady2(int port) {
            LOG.debug("Inet Connector listen on port:{}", port);
            if (connectionState.srsPort != port) {
                connectionState.srsPort = port;
                LOG.info("Reset the Inet port to {}", port);
                if (connectionHelper != null)
                    connectionHelper.setDevices(connectionState.srsPort, NetworkUtils.getAddresses());
            }
        }

        @Override
        public @androidx.annotation.WorkerThread
        void onSessionTracking(long id, @NonNull com.galsario.streamer.service.DeviceInfo info) {
            SessionController sessionClient = get(id);
            // Updates are forwarded only when the controller reports a change.
            if (sessionClient != null && sessionClient.updateTracking(info)) {
                connectionHelper.updateLogInfo(id, SessionMapper.toRecordInfo(sessionClient.getInfo()));
                connectionManager.onSessionUpdate(sessionClient.getInfo());
            }
        }

        @Override
        public @androidx.annotation.WorkerThread
        void onRelayReady2(int cat) {
            // cat must be a Category ordinal; an invalid one throws.
            ConnectionConfig.Category category = ConnectionConfig.Category.values()[cat];
            LOG.debug("Relay ready category:{}", category);
            if (connectionHelper != null) {
                connectionHelper.closeConnection(category);
            }
        }

        @Override
        public PropertyStore getFileDevice(long sessionId) {
            LOG.trace("sessionId:{}", sessionId);
            PropertyStore fileManager = deviceManager.createFileSystem();
            LOG.trace("create fileManager:{}", fileManager);
            AddonProvider fileProvider = deviceManager.getProvider(AddonType.FILE);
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
                Integer storageType = ((com.galsario.streamer.addon.FileProvider2) fileProvider).getGrantedCategory();
                if (storageType != null) {
                    logoutController.setCategory(storageType);
                }
            }
            SessionPathRegistry pathManager = logoutController.setGranted(fileManager != null)
                    .setAddon(fileManager instanceof ContentFileSystem).getRegistry();
            LOG.trace("create pathManager:{}", pathManager);
            StreamerService.this.setManager(pathManager);
            fileManagerRef = new WeakReference<>(new ForwardingFileSystem(fileManager));
            return fileManagerRef.get();
        }

        @Override
        protected void onAuthResult(long id, int result) {
            // Passes the auth result to the engine.
            streamerGlobal.setRequestPermission(id, result);
        }

        @Override
        public void setAudioCaptureFactory(AudioCapture.AudioCaptureFactory factory) {
            audioCaptureFactory = factory;
        }

        @Override
        public EventTranslator createInputSink2(long id, InputController dispatcher) {
            LOG.trace("id:{} dispatcher:{}", id, dispatcher);
            SessionController sessionClient = get(id);
            if (sessionClient instanceof StreamerSession) {
                ((StreamerSession) sessionClient).setInputDispatcher(dispatcher);
            }
            // When no session with this id is registered yet, the dispatcher is kept by id in
            // pendingDispatchers instead.
            if (sessionClient == null) {
                pendingDispatchers.put(id, dispatcher);
            }
            return new EventTranslator.DelegatingTranslator(dispatcher) {
                private void wakeDevice() {
                    if (!StreamerService.this.autoStart) {
                        StreamerService.this.autoStart = true;
                        LOG.info("Bring up device");
                        WakeLockManager.acquireScreenWakeLock(StreamerService.this);
                    }
                }

                @Override
                public void onPointer(int device, int action, int x, int y, int index) {
                    super.onPointer(device, action, x, y, index);
                    // Actions 0 and 2 of pointers and motions, and every key, wake the device once
                    // while autoStart is false.
                    if (action == 0 || action == 2) {
                        wakeDevice();
                    }
                }

                @Override
                public void onMotion(int device, int action, int x, int y) {
                    super.onMotion(device, action, x, y);
                    if (action == 0 || action == 2) {
                        wakeDevice();
                    }
                }

                @Override
                public void onKey(int device, int action, int unicode, int keyCode, int flag) {
                    super.onKey(device, action, unicode, keyCode, flag);
                    wakeDevice();
                }
            };
        }

        public void dispatchAction(long sessionId, int actionType, int action) {
            SessionController sessionClient = sessionManager.get(sessionId);
            if (sessionClient instanceof StreamerSession) {
                ((StreamerSession) sessionClient).dispatchAction(actionType, action);
            }
        }

        /**
         * Only connectors created later use the new factory.
         */
        public void setDeviceFactory(StreamControl.StreamControlFactory factory) {
            this.connectorFactory = factory;
        }

        public void resumeSession2(long sessionId) {
            final SessionController controller = sessionManager.get(sessionId);
            if (controller instanceof StreamerSession) {
                ((StreamerSession) controller).notifySessionId(sessionId);
            }
        }

        public void onOrientationChanged(int orientation) {
            LOG.trace("orientation:{}", orientation);
            for (SessionController controller : sessionManager.getSessions()) {
                if (controller instanceof StreamerSession) {
                    ((StreamerSession) controller).setOrientation(orientation);
                }
            }
        }

        @Override
        public void onRelayPing2(ConnectionConfig.Event reason) {
            LOG.debug("Relay ping reason={}", reason);
            if (connectionHelper != null) {
                connectionHelper.resume();
            }
            if (reason == ConnectionConfig.Event.CONNECT) {
                WakeLockManager.acquireCpuWakeLock(getApplicationContext());
            }
        }

        @Override
        public void onSessionAction2(long sessionId, int msgType, int actionType, int action) {
            LOG.trace("sessionId:{} msgType:{} actionType:{} action:{}", sessionId, msgType, actionType, action);
            // Message 7 resumes the session, 29 dispatches an action, 32 changes the size, and 23
            // with action type 12 goes to the overlay.
            switch (msgType) {
                case 7:
                    resumeSession2(sessionId);
                    break;
                case 29:
                    dispatchAction(sessionId, actionType, action);
                    break;
                case 32:
                    onSessionSizeAction(sessionId, actionType, action);
                    break;
                case 23:
                    if (actionType == 12) {
                        final SessionController controller = sessionManager.get(sessionId);
                        if (controller instanceof StreamerSession && overlayManager != null) {
                            overlayManager.onSessionAction((StreamerSession) controller, action);
                        }
                    }
                    break;
            }
        }

        public void onSessionSizeAction(long sessionId, int actionType, int action) {
            // Other devices set the session size. Device type 13 sends only type 5, as a type 3
            // action with 0 kept and any other value sent as 1; 7 becomes 1.
            if (((ServiceContext) getApplicationContext()).getDeviceType() != 13) {
                sessionManager.setSessionSize(sessionId, actionType, action, setupCallback);
            } else {
                // Product 13 only forwards action type 5 as a type 3 action
                if (actionType == 5) {
                    dispatchAction(sessionId, 3, action == 0 ? 0 : 1);
                }
            }
        }

        @Override
        public void addPendingAuth(long id) {
            super.addPendingAuth(id);
            // Only one auth request may be pending. A later one while another is pending is only
            // logged.
            synchronized (this) {
                if (pendingAuthId == null)
                    setPendingId(id);
                else
                    LOG.warn("onAuthRequest RuntimeException, Only one connection is allowed to initiate a auth permission request at the same time, pending id:{}, new requester id:{}",
                            pendingAuthId, id);
            }
        }

        @Override
        @androidx.annotation.WorkerThread
        public void onSessionStart2(long id) {
            LOG.trace("id:{}", id);

            // Unknown ids are ignored. Desktop sessions register their clip receiver, get the mic
            // grant (also sent to AR on type 13) and log event 30101. Then the session starts and
            // its info is reported.
            final SessionController controller = get(id);
            if (controller == null) {
                return;
            }

            final SessionInfo sessionInfo = controller.getInfo();

            if (SessionInfo.SessionType.DESKTOP == sessionInfo.sessionType) {
                ClipContentReceiver receiver = new ClipContentReceiver(getApplicationContext(), id, (ClipSink) controller);
                clipboardManager.sendClip(String.valueOf(id), receiver);

                boolean micGranted = checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                int productId = ((ServiceContext) getApplicationContext()).getDeviceType();
                ((StreamerSession) controller).setVoiceGranted(micGranted);
                if (productId == 13) {
                    streamerGlobal.sendArMicStatus(sessionInfo.sessionId, micGranted);
                }

                if (cardController != null && cardController.isEnabled()) {
                    cardController.provideLogServerUrl(new EventLog.EventLogBuilder()
                            .eventId(30101)
                            .technician(sessionInfo.peerAccount)
                            .object1(sessionInfo.peerName));
                }
            }
            controller.start();
            connectionHelper.reportError(
                    id,
                    sessionInfo
            );
        }

        @Override
        public AudioSink getAudioSource(long id, StreamerGlobal.ChannelType ch) {
            // Only desktop sessions create audio encoders; others return null.
            final SessionController sc = get(id);
            if (sc instanceof StreamerSession) {
                return ((StreamerSession) sc).createAudioEncoder(ch);
            }
            return null;
        }

        @Override
        public boolean attachAudioSink(long id, StreamerGlobal.ChannelType ch, AudioSink sink) {
            boolean ret = false;
            LOG.trace("id:{} ch:{} sink:{}", id, ch, sink);

            // Capture is created for device type 2 on audio or voice, and for type 13 on voice
            // only. A known desktop session starts it at once; an unknown id stores it. Returns
            // true when capture was created.
            int productType = ((ServiceContext) getApplicationContext()).getDeviceType();
            if ((productType == 2 &&
                    (StreamerGlobal.ChannelType.AUDIO.equals(ch)
                            || StreamerGlobal.ChannelType.VOICE.equals(ch))) ||
                    (productType == 13 &&
                            StreamerGlobal.ChannelType.VOICE.equals(ch))) {
                final AudioCapture ac = audioCaptureFactory.create(ch);
                if (ac != null) {
                    final SessionController sc = get(id);
                    if (sc instanceof StreamerSession) {
                        ((StreamerSession) sc).startCapture(ch, ac, sink);
                    }
                    if (sc == null) {
                        final AudioSinkEntry entry = new AudioSinkEntry();
                        entry.audioSink = sink;
                        entry.channel = ch;
                        entry.device = ac;
                        channelSinks.put(id, entry);
                    }
                    ret = true;
                }
            }
            return ret;
        }

        @Override
        @androidx.annotation.WorkerThread
        public void onFileTransferLog(long id, @androidx.annotation.NonNull SessionFileTransferLog log) {
            final SessionController sc = get(id);
            if (sc instanceof SessionFileTransferLog.TransferLogListener) {
                ((SessionFileTransferLog.TransferLogListener) sc).onLog(log);
            }

            // Successful uploads add a received chat message with a content URI to the file. The
            // helper always gets the status, and the card log gets event 30201 for uploads or
            // 30202 for downloads with the formatted size.
            if (sc != null && log.upload && log.result) {
                final Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", log.file);
                try {
                    final SessionInfo sessionInfo = sc.getInfo();
                    final ChatDeviceBean deviceBean = new ChatDeviceBean.Builder()
                            .setId(sessionInfo.peerUuid)
                            .setName(sessionInfo.peerName)
                            .build();
                    final ChatUserBean userBean = new ChatUserBean.Builder()
                            .setId(sessionInfo.peerAccount).setName(sessionInfo.peerDisplayName)
                            .build();
                    final ChatMessageBean messageBean = new ChatMessageBean.Builder()
                            .setUserId(sessionInfo.peerAccount)
                            .setDeviceId(sessionInfo.peerUuid)
                            .setContent(log.file.getName())
                            .setType(ChatMessageBean.MessageOrigin.Message_Received.ordinal())
                            .setStatus(ChatMessageBean.MessageReadState.Message_Unread.ordinal())
                            .setExtraType("text/uri")
                            .setExtraContent(uri.toString())
                            .build();
                    if (chatManager != null) {
                        chatManager.onMessage(messageBean, deviceBean, userBean);
                    }
                } catch (Exception e) {
                    LOG.warn("Failed to add new chat message - {}", e.toString());
                }
            }

            connectionHelper.reportStatus(id, log);
            if (cardController != null && cardController.isEnabled() && sc != null) {
                final SessionInfo sessionInfo = sc.getInfo();
                final FileUtils.FormattedSize fmtSize = FileUtils.toFormattedSize(getApplicationContext().getResources(), log.fileSize, 0);
                cardController.provideLogServerUrl(new EventLog.EventLogBuilder()
                        .eventId(log.upload ? 30201 : 30202)
                        .technician(sessionInfo.peerAccount)
                        .object1(sessionInfo.peerName)
                        .fileName(log.file.getName())
                        .path(log.file.getParent())
                        .info(String.format(Locale.getDefault(), "%s %s", fmtSize.value, fmtSize.units)));
            }
        }

        @Override
        @androidx.annotation.WorkerThread
        public Point getVideoSize(final int clientW, final int clientH) {
            LOG.debug("Client request resolution {}x{}", clientW, clientH);

            // The client size is the primary size. A selected size with either side 0, such as
            // 0x720, has area 0, so the display's real size is used.
            deviceInfo.setPrimarySize(new Point(clientW, clientH));
            Point preferSize = deviceInfo.getSelectedSize();

            // Get actual resolution from device
            Point displaySize = new Point();
            final WindowManager winManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            winManager.getDefaultDisplay().getRealSize(displaySize);

            LOG.trace("preferSize {}x{} displaySize {}x{}", preferSize.x, preferSize.y, displaySize.x, displaySize.y);

            if (preferSize.x * preferSize.y == 0)
                preferSize = displaySize;

            LOG.debug("Server response resolution {}x{}", preferSize.x, preferSize.y);

            return preferSize;
        }

        @Override
        @androidx.annotation.WorkerThread
        public void onRelayKeyExpire2(int cat, int tier, int requestId, String uuid) {
            LOG.trace("");
            if (connectionHelper != null) {
                // cat and tier must be valid ordinals; an expired key makes the helper open a new
                // connection.
                final ConnectionConfig.Category category = ConnectionConfig.Category.values()[cat];
                final ConnectionConfig.Tier tier1 = ConnectionConfig.Tier.values()[tier];
                LOG.debug("Relay key expired category:{} tier:{} requestId:{} uuid:<{}>", category, tier1, requestId, uuid);
                connectionHelper.openConnection(category, tier1, requestId, uuid);
            }
        }

        @Override
        public void onSessionCommand(final long sessionId) {
            LOG.debug("Session {} request reboot device", sessionId);

            // Before a reboot, the sharing token is saved for startServer to reuse. With provider
            // 3, the engine is told and the reboot follows after 3 s. Without it, a system chat
            // message says the reboot is unsupported.
            getStreamerApp().shutdown();

            // Save the token that allows connecting again
            if (!TextUtils.isEmpty(connectionState.sharingToken)) {
                prefs.edit().putString("KEY_SERVICE_TOKEN", connectionState.sharingToken).apply();
            }

            if (deviceManager.hasProvider(3)) {
                streamerGlobal.sendSessionRequest(sessionId, 5);
                workerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LOG.warn("Force reboot device");
                        try {
                            deviceManager.getSystemDevice().release();
                        } catch (Exception e) {
                            LOG.warn("Reboot device failed\n", e);
                        }
                    }
                }, 3000);
            } else {
                final SessionController sc = get(sessionId);
                if (sc == null) {
                    return;
                }
                try {
                    final SessionInfo sessionInfo = sc.getInfo();
                    final ChatDeviceBean deviceBean = new ChatDeviceBean.Builder()
                            .setId(sessionInfo.peerUuid)
                            .setName(sessionInfo.peerName)
                            .build();
                    final ChatUserBean userBean = new ChatUserBean.Builder()
                            .setId(sessionInfo.peerAccount).setName(sessionInfo.peerDisplayName)
                            .build();
                    final ChatMessageBean messageBean = new ChatMessageBean.Builder()
                            .setUserId(sessionInfo.peerAccount)
                            .setDeviceId(sessionInfo.peerUuid)
                            .setContent(getString(ErrorStringResources.Strings.reboot_unsupported))
                            .setType(ChatMessageBean.MessageOrigin.Message_System.ordinal())
                            .setStatus(ChatMessageBean.MessageReadState.Message_Unread.ordinal())
                            .build();
                    if (chatManager != null) {
                        chatManager.onMessage(messageBean, deviceBean, userBean);
                    }
                } catch (Exception ex) {
                    LOG.warn("Failed to add new chat message - {}", ex.toString());
                }
            }
        }

        @Override
        @androidx.annotation.WorkerThread
        public void onRelayNotification2(String jsonStr) {
            if (!TextUtils.isEmpty(jsonStr)) {
                RelayMsgJson rmj = GsonHolder.getGson().fromJson(jsonStr, RelayMsgJson.class);
                // The backend command is checked against the SRS uuid and account name only when an
                // account is known; with a null account every notification is accepted.
                if (currentState.account != null && !rmj.validateBECommand(connectionState.srsUuid, currentState.account.username)) {
                    LOG.warn("Relay notification validate failed, discard");
                    return;
                }
                if (rmj.updatePolicyCmd()) {
                    LOG.info("Relay notification request update policy command");
                    RelayMsgJson.BackendCmd.Commands.PolicyCmd policyCmd = rmj.backendCmd.commands.policyCmd;
                    sendCommand(policyCmd.cmdBitmap, policyCmd.apiDelay);
                } else if (rmj.updatePolicy()) {
                    LOG.info("Relay notification request update policy");
                    if (connectionHelper != null && isLoggedIn()) {
                        connectionHelper.prepare();
                    }
                }
                if (rmj.updatePrefPolicyCmd()) {
                    LOG.info("Relay notification request update preference policy command");
                    RelayMsgJson.BackendCmd.Commands.UpdatePrefPolicyCmd prefPolicyCmd = rmj.backendCmd.commands.prefPolicyCmd;
                    applyPolicy(prefPolicyCmd.policyId, prefPolicyCmd.policyMd5);
                }
                if (rmj.checkCredential()) {
                    LOG.info("Relay notification request check credential");
                    scheduleManager.cancelSession(rmj.getCheckCredentialSessionId());
                }
                if (rmj.updateSSLogCmd()) {
                    LOG.info("Relay notification request update support session command");
                    RelayMsgJson.BackendCmd.Commands.UpdateSSLogCmd ssLogCmd = rmj.backendCmd.commands.ssLogCmd;
                    cardController.onSessionEvent(ssLogCmd.sessionId, ssLogCmd.eventId);
                }
            }
        }

        @Override
        @androidx.annotation.WorkerThread
        public void onSessionDestroy2(long id) {
            LOG.trace("id:{}", id);

            // An empty host clears the shared video source, so the next sink creates a new one.
            remove(id);
            if (isEmpty()) currentDevice = null;
        }

        @Override
        @androidx.annotation.WorkerThread
        public void onRequestPermission2(long id, int type, @Nullable SessionPermBundle bundle) {
            switch (type) {
                case 0: {
                    // Setting 23 equal to 4 without an active card controller denies the request
                    // with 9.
                    if (4 == (Integer) settings.get(23) && !cardController.isActive()) {
                        LOG.warn("Remote permission for support session {} not granted", id);
                        streamerGlobal.setRequestPermission(id, 9);
                        return;
                    }
                    LOG.info("Session {} request auth permission", id);

                    sessionManager.addPendingAuth(id);
                    WakeLockManager.acquireScreenWakeLock(getApplicationContext());

                    Bundle permBundle = new Bundle();
                    if (bundle != null) {
                        permBundle.putString("ACCOUNT_NAME", bundle.cSPID);
                        permBundle.putString("DISPLAY_NAME", bundle.cDispName);
                        permBundle.putString("SRC_NAME", bundle.cDevName);
                        // With a bundle, the names are passed on. For non-basic connection types,
                        // the requester's ASP permission is used, or the cached ASP for its source
                        // when capability 115 holds; the permission is then requested
                        // asynchronously.
                        boolean granularControl = audioState.getSrs() != null && audioState.getSrs().has(115);
                        if (!ConnectionTypeUtils.isNotBasicType((Integer) settings.get(23))) {
                            if (bundle.cAsp != null) {
                                int aspPerm = new SessionPeer(bundle.cAsp).getMask();
                                LOG.info("Session:{} retrieve granular control of request permission:{} from SRC", id, aspPerm);
                                permBundle.putInt("ASP_PERM", aspPerm);
                            } else if (!TextUtils.isEmpty(bundle.cUUID) && granularControl) {
                                // Falls back to the cached ASP of the source before asking for permission
                                new SessionAspJob(fulongClient, bundle.cUUID, new SessionAspJob.Callback() {
                                    @Override
                                    public void onResult(String src, String peer, String asp) {
                                        if (asp != null) {
                                            int aspPerm = new SessionPeer(asp).getMask();
                                            LOG.info("Session:{} retrieve granular control of request permission:{} from cache", id, aspPerm);
                                            permBundle.putInt("ASP_PERM", aspPerm);
                                        }
                                        getStreamerApp().requestPermission(ServiceContext.PermissionType.PERM_AUTH, permBundle);
                                    }
                                });
                                return;
                            }
                        }
                    } else {
                        LOG.warn("Session {}'s auth request with a null bundle", id);
                    }
                    getStreamerApp().requestPermission(ServiceContext.PermissionType.PERM_AUTH, permBundle);
                    break;
                }

                case 1: {
                    LOG.info("Session {} request storage permission", id);
                    // Storage permission is requested after 2 s.
                    workerHandler.postDelayed(() -> requestStoragePermission(), TimeUnit.SECONDS.toMillis(2L));
                    break;
                }

                case 2: {
                    // Checks the cached ASPs of the source for permission bit 21
                    final FulongTask task = new ResponseCapturingTask(fulongClient, new SessionAspApi(fulongClient));
                    task.setListener(new FulongTask.TaskCallback() {
                        @Override
                        public void onTaskFinished(FulongTask task, int status, boolean success) {
                            if (!success)
                                return;
                            boolean enableCSR = false;
                            if (status == 2) {
                                FulongSessionASPJson fulongSessionASPJson = (FulongSessionASPJson) task.getLastResponse().getData();
                                List<FulongSessionASPJson.CachedAsp> cachedAsps = fulongSessionASPJson.getCachedAsps();
                                if (!cachedAsps.isEmpty()) {
                                    String cUUID = bundle != null ? bundle.cUUID : null;
                                    for (FulongSessionASPJson.CachedAsp cachedAsp : cachedAsps) {
                                        String asp = cachedAsp.getAsp();
                                        if (!TextUtils.isEmpty(asp)) {
                                            SessionPeer sessionPeer = new SessionPeer(asp);
                                            if (TextUtils.isEmpty(cUUID)) {
                                                enableCSR = sessionPeer.hasPermission(21);
                                                if (enableCSR) {
                                                    break;
                                                }
                                            } else {
                                                if (cachedAsp.getSrcUuid().equals(cUUID)) {
                                                    enableCSR = sessionPeer.hasPermission(21);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            streamerGlobal.setEnableCsr(id, enableCSR);
                        }
                    });
                    task.start();
                    break;
                }
            }
        }

        @Override
        public void onRequestAbort2(long id) {
            // Clears the pending request only for its own requester. Result 9 is always
            // dispatched.
            synchronized (this) {
                if (Objects.equals(pendingAuthId, id)) {
                    LOG.info("auth requester id({}) aborted, cancel permission request", id);
                    setPendingId(null);
                    getStreamerApp().clearPendingPermissions();
                } else {
                    LOG.warn("auth requester id({}) aborted, ignore", id);
                }
            }
            dispatchResult(9);
        }

        @Override
        @androidx.annotation.WorkerThread
        public void onSessionCreate2(long id, SessionInfo sessionInfo) {
            LOG.trace("id:{} info:{}", id, sessionInfo);

            LOG.info("SRC version=<{}> device={} uuid=<{}> account=<{}> name=<{}>({}) session={} connType={}({}) auth={}",
                    sessionInfo.peerVersion,
                    sessionInfo.peerDeviceType,
                    sessionInfo.peerUuid,
                    sessionInfo.peerAccount,
                    sessionInfo.peerName,
                    sessionInfo.peerDisplayName,
                    sessionInfo.sessionType,
                    sessionInfo.connectionTypeName(),
                    sessionInfo.connectionType,
                    sessionInfo.authType
            );

            try {
                PackageInfo packageInfo = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);
                LOG.info("SRS version=<{}>({}) uuid=<{}> Android{} API-{}",
                        packageInfo.versionName,
                        packageInfo.versionCode,
                        DeviceInfo.getUniqueId(getApplicationContext()),
                        Build.VERSION.RELEASE,
                        Build.VERSION.SDK_INT
                );
            } catch (PackageManager.NameNotFoundException e) {
                LOG.warn("Failed to get app info - {}", e.getMessage());
            }

            // The resolved channel code is replaced by associationCode when set. Control depends
            // on provider 2, and the current token is stamped.
            int channelCode = new SessionInfo.ChannelCodeResolver()
                    .setLevel(sessionInfo.authType)
                    .setSessionType(sessionInfo.sessionType)
                    .setFlag(launchState.authType == PortalClient.PortalAuthType.SOS)
                    .resolveCode();

            sessionInfo = SessionInfo.Builder.from(sessionInfo)
                    .setCategory(associationCode != -1 ? associationCode : channelCode)
                    .setHasControl(deviceManager.hasProvider(2))
                    .setToken(currentState.token)
                    .build();

            SessionController sessionController = new SessionBuilder()
                    .setContext(getApplicationContext())
                    .setStreamerGlobal(streamerGlobal)
                    .setInfo(sessionInfo)
                    .setType(sessionInfo.sessionType)
                    .setCallback(sessionCallback)
                    .setCapture(deviceMap.remove(id))
                    .setFulongContext(fulongClient)
                    .setTrustStore(!currentState.account.ignoreCert ? getStreamerApp().getTrustStore() : null)
                    .setFps(getFps())
                    .setMaxFps(getMaxFps())
                    .setDeviceProvider(new FileStoreProvider() {
                        @Override
                        public FileStore getFileStore() {
                            return deviceManager.getShellDevice();
                        }
                    })
                    .setAudioEnabled(connectionState.enablePolicyRemoteControl)
                    .setHideCursor(connectionState.enablePolicyKeyStroke)
                    .build();

            if (sessionController instanceof StreamerSession) {
                StreamerSession session = (StreamerSession) sessionController;

                // Audio and input that arrived early are attached and removed.
                for (AudioSinkEntry sinkEntry : channelSinks.get(id)) {
                    if (sinkEntry == null) {
                        continue;
                    }

                    session.startCapture(sinkEntry.channel, sinkEntry.device, sinkEntry.audioSink);
                }

                channelSinks.removeAll(id);

                session.setPipeline(new WakeLockManager(
                                getApplicationContext(), () -> isFeatureEnabled())
                        ).setService(new AudioFocusManager(getApplicationContext()))
                        .setInputDispatcher(pendingDispatchers.get(id));
                pendingDispatchers.remove(id);
                session.setVoipController(sessionManager.getVoipManager());
                // Voice call events map to setup callback methods; an accepted call moves the
                // service to the foreground with the call type.
                session.addVoiceCallListener(new VoiceCallClient.CallHandler.CallListener() {
                    @Override
                    public void onCallEnded() {
                        setupCallback.onStarted();
                    }

                    @Override
                    public void onCallAccepted() {
                        Notification notification = connectionManager.createNotification(NotificationIds.Type.VOICE_CALL);
                        if (notification != null) {
                            foreground.ForegroundHelper.startForeground(StreamerService.this, NotificationIds.Type.VOICE_CALL, notification, ForegroundTypes.CALL, true);
                        }
                        setupCallback.onFinished();
                    }

                    @Override
                    public void onIncomingCall(long id) {
                        SessionController controller = sessionManager.get(id);
                        if (controller instanceof VoiceCallHolder) {
                            setupCallback.onError(controller.getInfo());
                        } else {
                            LOG.warn("Invalid session to handle of onVoiceCallRequest");
                        }
                    }

                    @Override
                    public void onAudioMuteChanged(boolean isMute) {
                        setupCallback.onReady(isMute);
                    }

                    @Override
                    public void onMicMuteChanged(boolean isMute) {
                        setupCallback.onVerified(isMute);
                    }
                });
            }

            if (sessionController != null) {
                // Multiple concurrent sessions are tracked once, when the count first goes above
                // one.
                boolean wasMulti = sessionManager.isMultiSession();

                addSession(id, sessionController);

                if (!wasMulti && sessionManager.isMultiSession()) {
                    int sessionType = (Integer) settings.get(23);
                    Tracker.track(new EventEntry.EventEntryBuilder()
                            .setKeyAndValue(3, "Concurrent session")
                            .setDbName(Build.BRAND)
                            .setDmName(Build.MODEL)
                            .setStatus(TrackingCodeMapper.toStreamerCode(sessionType))
                            .build());
                }
            }
        }

        @Override
        public void attachVideoSink(long id, VideoSink videoSink, int width, int height, boolean rotation, boolean isHEVCSupported) {
            LOG.trace("+ id:{} sink:{} width:{} height:{} rotation:{} hevc:{}", id, videoSink, width, height, rotation, isHEVCSupported);

            // The video source is created once and shared. A TimedFrameSink at that moment wraps
            // it in RenderingVideoSource, and later factory changes do not rewrap it until the
            // host empties.
            StreamControl connector = connectorFactory.create();
            if (currentDevice == null) {
                currentDevice = deviceManager.getVideoSource();
                if (connector instanceof TimedFrameSink) {
                    currentDevice = new RenderingVideoSource(currentDevice);
                }
            }

            // HEVC is used only when the client, the device probe and allowStart all allow it.
            boolean codecNeeded = isHEVCSupported && hevcSupported && allowStart;
            videoEncoder.setMime(codecNeeded ? CodecSpecBuilder.CodecMime.HEVC : CodecSpecBuilder.CodecMime.AVC);

            VideoSurfaceController.setSinkFactory(videoEncoder.getFactory());

            VideoSurfaceController encoder = new VideoSurfaceController(getApplicationContext(), connector);
            encoder.setSource(currentDevice);
            InputController inputController = streamerGlobal.getInputSink();
            encoder.setSizeListener(new VideoSurfaceController.SizeListener() {
                @Override
                public void onSizeChanged(int width, int height, int degree) {
                    LOG.debug("Local width:{} height:{} rotation degree:{}", width, height, degree);
                    if (inputController != null) {
                        inputController.setLocalScreen(width, height, degree);
                    }
                }
            });
            encoder.setDecodedSizeListener(new VideoSurfaceController.SizeListener() {
                @Override
                public void onSizeChanged(int width, int height, int degree) {
                    LOG.debug("Remote width:{} height:{} rotation degree:{}", width, height, degree);
                    if (inputController != null) {
                        inputController.setRemoteScreen(width, height, degree);
                    }
                }
            });

            videoSink.setHevc(codecNeeded);
            // The sink drives the encoder. Overlap sets 5. Frame rate changes update the encoder
            // and the host.
            videoSink.setClient(new VideoSink.SinkListener() {
                static final int OVERLAP_VALUE = 5;
                @Override
                public void onError() {
                    LOG.trace("");
                    encoder.stop();
                }

                @Override
                public void onStarted(boolean overlap) {
                    LOG.trace("overlap:{}", overlap);
                    if (overlap) {
                        encoder.setOverlap(OVERLAP_VALUE);
                    }
                    encoder.start();
                }

                @Override
                public void onStopped() {
                    LOG.trace("");
                    encoder.startEncoding();
                }

                @Override
                public void onReady(boolean isReady) {
                    encoder.onKeyFrame(isReady);
                }

                @Override
                public void onFlushed() {
                    LOG.trace("");
                    encoder.pauseEncoder();
                }

                @Override
                public void onSizeChanged(int fps1, int fps2) {
                    LOG.trace("fps1:{} fps2:{}", fps1, fps2);
                    encoder.setFrameRate(fps1);
                    ServiceSessionHost.this.updateFps(fps1);
                }
            });
            encoder.setSink(videoSink);
            encoder.setPreferSize(width, height);
            encoder.setRotateToFit(rotation);
            encoder.onOrientationChanged(getResources().getConfiguration().orientation);

            // An unknown session keeps the encoder for onSessionCreate2.
            SessionController controller = get(id);
            if (controller instanceof StreamerSession) {
                ((StreamerSession) controller).setVideoCapture(encoder);
            } else {
                deviceMap.put(id, encoder);
            }

            LOG.trace("-");
        }
    }
}
