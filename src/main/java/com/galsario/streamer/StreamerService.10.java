package com.galsario.streamer;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.gson.Gson;
import com.galsario.fulong.api.srs.SessionAspApi;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongDeployJson;
import com.galsario.fulong.json.FulongSessionASPJson;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ResponseCapturingTask;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.addon.AudioRecordProvider;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.device.PackageCallback;
import com.galsario.streamer.device.PropertyStore;
import com.galsario.streamer.firebase.FcmRegistrar;
import com.galsario.streamer.log.LogManager;
import com.galsario.streamer.portal.AuthInfo;
import com.galsario.streamer.portal.AuthOption;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.PortalListener;
import com.galsario.streamer.schedule.ScheduleManager;
import com.galsario.streamer.service.ConnectionHelper;
import com.galsario.streamer.service.JitteredBackoff;
import com.galsario.streamer.service.ServerState;
import com.galsario.streamer.service.SessionFactory;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.SetupCallback;
import com.galsario.streamer.service.SrsManager;
import com.galsario.streamer.service.SrsSessionManager;
import com.galsario.streamer.service.StreamerCallback;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.streamer.service.ServiceListener;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.utils.UuidUtils;
import res.ByteUnits;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamerService extends Service
        implements StreamerCallback, StreamerControl, PortalListener {


    public interface CallbackListener {
        void onRegistered(String owner, String serial, String imei);
        void onStatusCode(int code);
    }

    public static final int CONFIG_VERSION = 3;
    private boolean running;
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private final static int MSG_SERVER_INIT = 1;
    private final static int MSG_SERVER_START = 2;
    private final static int MSG_SERVER_RESTART = 3;
    private final static int MSG_SERVER_STOP = 4;
    private final static int MSG_SESSION_STOP = 5;
    private final static int MSG_RMM_CANCEL_PASSWORD = 7;
    private final static int MSG_REBOOT_DEVICE = 8;
    private final static int MSG_GENERATE_UUID = 9;
    private final static int MSG_HEARTBEAT_INIT = 10;
    private final static int MSG_UPLOAD_LOG = 11;
    private final static int MSG_SCHEDULE_REBOOT = 12;
    private final static int MSG_SETTINGS_CHANGED = 21;
    private final static int MSG_SERVER_LOGIN = 31;
    private final static int MSG_SERVER_LOGOUT = 32;

    public final static int MSG_UPDATE_POLICY = 13;

    /**
     * Runs every message on the looper passed in, so all cases execute one at a time on that
     * thread and never overlap each other.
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
                    // A start request is honoured only while the service is marked running;
                    // otherwise the message is dropped, not deferred.
                    if (running) {
                        // Any queued start is removed first, so several init requests in a row
                        // lead to a single startServer call.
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
                    // The logout flag is cleared before logging in, so an earlier logout request
                    // does not carry over into this login.
                    stateBuilder.setLogoutRequested(false);
                    AccountInfo account = (AccountInfo) msg.obj;
                    AuthOption authOption = null;
                    Bundle extra = msg.getData();
                    if (extra != null) {
                        // The auth option is optional; without an extra it stays null and login
                        // receives null.
                        authOption = (AuthOption) extra.getSerializable(AuthOption.EXTRA_KEY);
                    }
                    login(account, authOption);
                    break;
                }
                case MSG_SERVER_RESTART:
                    LOG.trace("MSG_SERVER_RESTART");
                    // Only when setting 23 equals 2 are the cached session, pending token and
                    // association type dropped; otherwise they survive into the new login.
                    boolean permanent = (Integer) settings.get(23) == 2;
                    if (permanent) {
                        if (cardController != null) {
                            cardController.clearSession();
                        }
                        pendingToken = null;
                        associationType = null;
                    }
                    // The server is shut down and the stored auth cleared before login(null,
                    // null), so the new login starts from no launch state.
                    shutdown(false, false);
                    launchState = null;
                    login(null, null);
                    break;
                case MSG_SERVER_LOGOUT:
                    LOG.trace("MSG_SERVER_LOGOUT");
                    // Launch state is cleared before shutdown, so a later restart cannot reuse it.
                    launchState = null;
                    shutdown(false, false);
                    break;
                case MSG_SERVER_STOP: {
                    LOG.trace("MSG_SERVER_STOP quitApp:{} forceLogout:{}", msg.arg1 > 0, msg.arg2 > 0);
                    // Any arg1 or arg2 of zero or below means false; only positive values enable
                    // quitting or forced logoff.
                    boolean quitApp = msg.arg1 > 0;
                    boolean forceLogoff = msg.arg2 > 0;
                    shutdown(quitApp, forceLogoff);
                    break;
                }
                case MSG_SESSION_STOP: {
                    LOG.trace("MSG_SESSION_STOP arg1:{}", msg.arg1);
                    SessionController.StopReason reason = SessionController.StopReason.REASON_UNKNOWN;
                    try {
                        // arg1 is taken as a StopReason ordinal; a negative or too large value
                        // throws here and falls back to REASON_UNKNOWN, e.g. arg1 = -1 gives
                        // REASON_UNKNOWN.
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
                // This constant is public so other classes can post it; it has effect only while
                // the server is started.
                case MSG_UPDATE_POLICY:
                    LOG.trace("MSG_UPDATE_POLICY");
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
                    String oldUuid = UuidUtils.getUuid(StreamerService.this);
                    // The custom UUID is cleared while the random one is set and read back, then
                    // the value read back is pinned as the custom UUID and stored in setting 21.
                    UuidUtils.setCustomUuid(null);
                    UuidUtils.setRandomUuid(UUID.randomUUID()
                            .toString());
                    String newUuid = UuidUtils.getUuid(StreamerService.this);
                    LOG.info("Force use random UUID <{}> => <{}>", oldUuid, newUuid);
                    getStreamerApp().getDeviceInfo()
                            .setUuid(newUuid);
                    settings.set(21, newUuid);
                    UuidUtils.setCustomUuid(newUuid);

                    FulongDeployJson deployJson = null;
                    try {
                        DeployClient.FulongStorage fs = portalSession != null ? portalSession.getStorage() : null;
                        String jsonData = fs != null ? fs.getDeployData() : null;
                        deployJson = jsonData != null ? new Gson().fromJson(jsonData, FulongDeployJson.class) : null;
                        // Missing storage or deploy data just skips the tag update; the restart
                        // below is still queued.
                        if (deployJson != null) {
                            FulongDeployJson.FulongDeploySettingsJson deploySettingsJson = deployJson.getDeploymentSettings();
                            FulongDeployJson.FulongDeploySettingNode preferencePolicyId = deploySettingsJson.getPreferencePolicyId();
                            // The policy id may be absent and is then passed as null; a missing
                            // tag or alert profile node throws and is only logged.
                            connectionFactory.setTagInfo(
                                    deploySettingsJson.getTagId().getSetting(),
                                    deploySettingsJson.getAlertProfileId().getSetting(),
                                    preferencePolicyId != null ?
                                            preferencePolicyId.getSetting() : null);
                        }
                    } catch (Exception e) {
                        LOG.warn("Failed to load deploy settings - {}", e.getMessage());
                    }

                    // Pending restarts are removed first, so exactly one restart runs, after this
                    // message has returned.
                    workerHandler.removeMessages(MSG_SERVER_RESTART);
                    workerHandler.obtainMessage(MSG_SERVER_RESTART)
                            .sendToTarget();
                    break;
                }
                case MSG_REBOOT_DEVICE: {
                    LOG.trace("MSG_REBOOT_DEVICE");
                    PackageCallback rebootDevice = deviceManager.getSystemDevice();
                    try {
                        rebootDevice.release();
                    } catch (Exception e) {
                        LOG.error("Reboot device failed", e);
                    }
                    break;
                }
                case MSG_SCHEDULE_REBOOT: {
                    LOG.trace("MSG_SCHEDULE_REBOOT");
                    // msg.obj must hold the schedule id as a String.
                    final String scheduleId = (String) msg.obj;
                    scheduleManager.checkActionState(scheduleId, new ScheduleManager.ConfirmCallback() {
                        @Override
                        public void onResult(boolean action) {
                            // The device reboots only when the schedule confirms the action.
                            if (action) {
                                PackageCallback rebootDevice = deviceManager.getSystemDevice();
                                try {
                                    rebootDevice.release();
                                } catch (Exception e) {
                                    LOG.error("Reboot device failed", e);
                                    // On a failed reboot the schedule action is removed.
                                    scheduleManager.removeAction(scheduleId);
                                    notificationManager.c(ByteUnits.NotificationIds.SCHEDULE_REBOOT);
                                }
                            } else {
                                LOG.info("Reboot cancel by confirm schedule");
                                notificationManager.c(ByteUnits.NotificationIds.SCHEDULE_REBOOT);
                            }
                        }
                    });
                    break;
                }
                case MSG_RMM_CANCEL_PASSWORD: {
                    LOG.trace("MSG_RMM_CANCEL_PASSWORD");
                    LOG.info("RMM de-activate OTP");
                    setRmmPassword(null, 0);
                    break;
                }
                default:
                    LOG.warn("Unknown message:" + msg);
                    // Unknown messages are logged and then passed to the base Handler.
                    super.handleMessage(msg);
            }
        }
    };

    public interface StatusListener extends IInterface {
        int SUCCESS = 0;
        int FAILURE = -1;

        void onServerStateChanged(ServerState state);

        void onSessionChanged(SessionInfo session);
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

    public interface DeviceIdCallback {
        void onIdType(IdType type);

        enum IdType {
            SERIAL,
            IMEI
        }
    }

    public interface RequestHandler {
        boolean handle(int request);
    }

    public enum LogoffReason {
        FORCE_LOGOFF,
        IDLE_TIMEOUT
    }

    /**
     * Starting the ASP request is a side effect of construction; null arguments are rejected
     * before any task is created.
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
            aspTask.setTaskCallback(new FulongTask.TaskCallback() {
                @Override
                public void onTaskResult(FulongTask task, int resultCode, boolean isFinished) {
                    // Intermediate task results are ignored; only the finished result reaches the
                    // callback.
                    if (!isFinished) {
                        return;
                    }
                    // Cached ASPs are read only for result code 2; any other code goes straight to
                    // the null result below.
                    if (resultCode == 2) {
                        List<FulongSessionASPJson.CachedAsp> cachedAsps = ((FulongSessionASPJson) task.getResponse().getResult())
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
                    // The callback runs exactly once per finished task, either with the first
                    // matching ASP or with null spid and ASP.
                    callback.onResult(srcUuid, null, null);
                }
            });
            aspTask.execute();
        }

        public interface Callback {
            void onResult(String srcUuid, String srcSpid, @Nullable String asp);
        }
    }

    public enum SessionStatus {
        STATUS_SESSION_STOP,
        STATUS_SESSION_START,
        STATUS_SESSION_PAUSED
    }

    private StreamerCallback.AccessType associationType;
    private SrsSessionManager cardController;
    private ServiceListener connectionManager;
    private final SrsManager.Backoff retryPolicy = new JitteredBackoff(60L, 3600L, 60);
    private String pendingToken;
    private AudioRecordProvider screenCaptureAddon;
    private SessionFactory connectionFactory;
    private ConnectionHelper connectionHelper;
    private ProviderManager deviceManager;


    private DeployClient portalSession;


    public static final String ACTION_VOICE_UPDATE_PLAYER = "com.galsario.streamer.action.VOICE_UPDATE_PLAYER";
    public static final String ACTION_PERMISSION_ACCEPT = "com.galsario.streamer.action.PERMISSION_ACCEPT";

    private FcmRegistrar fcmManager;
    /**
     * Volatile so that a handler or thread assigned on one thread is visible to threads that post
     * messages to it.
     */
    private volatile Handler workerHandler;
    private volatile HandlerThread workerThread;
    private ScheduleManager scheduleManager;
    private StreamerSettings settings;
    private SetupCallback appContext;
    private LogManager logManager;
    private androidx.core.app.s0_2 notificationManager;
    private AuthInfo launchState;
    private final SessionConfig connectionState = new SessionConfig();
    private final PropertyStore deviceProperties = new PropertyStore();
    private final ServerState.Builder stateBuilder = new ServerState.Builder();
    /**
     * Declared after stateBuilder, so the builder already exists when the initial state is built.
     */
    private ServerState currentState = stateBuilder.build();
}
