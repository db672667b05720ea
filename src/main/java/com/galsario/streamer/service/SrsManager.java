package com.galsario.streamer.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongAlertProfileJson;
import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.fulong.json.FulongPolicyScheduleJson;
import com.galsario.fulong.json.FulongPolicySystemAlert;
import com.galsario.fulong.json.FulongPolicysJson;
import com.galsario.fulong.json.FulongReportInventory;
import com.galsario.streamer.utils.NetworkUtils;

import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import provider.Provider;

/**
 * The SRS connection (the "SRS controller"): registers the device with the server, keeps the
 * heartbeat and the policy in step, asks for relays and access tokens, and reports the sessions,
 * all through the PolicyClient its factory builds. What the server answers comes back through
 * PolicyClient.PolicyListener and the sessions' SessionEventListener, and is handed on to the
 * StreamerCallback. Everything runs on the looper given to the constructor.
 */
public class SrsManager implements SessionController {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_READY = 2;
    public static final int STATUS_PAUSED = 3;

    /** Request code of the server init in PolicyListener.onRequestResult. */
    private static final int REQUEST_SERVER_INIT = 3;
    private static final long DEFAULT_HEARTBEAT_SEC = 60;
    private static final long DEFAULT_SESSION_INTERVAL_SEC = 60;

    /** Delays in seconds between attempts of something that failed. */
    public interface Backoff {
        long nextDelay();

        Backoff withBase(long base);

        Backoff reset();

        interface BackoffFactory {
            Backoff create();
        }
    }

    /** The server side of the connection (ServerSyncManager). */
    public interface PolicyClient {
        void start();

        void stop();

        void reset();

        void disconnect();

        void initSrs(String displayName, String deviceName);

        void heartbeat();

        void updatePolicy();

        void refreshPolicy();

        void updatePreferencePolicy(String id, String md5);

        void applyPolicyMapNow(String policyMap);

        void networkChanged(int port, List<NetworkUtils.InterfaceAddress> netInterfaces);

        void getRelay(@NonNull ConnectionConfig.Category category, @NonNull ConnectionConfig.Tier tier, int local,
                      String myDeviceUUID, String zoneName);

        void createToken(StreamerCallback.AccessType category, TokenParam param);

        void updateToken(StreamerCallback.AccessType category, TokenParam param);

        void deleteToken(StreamerCallback.AccessType category, TokenParam param);

        boolean updateCapabilities(boolean supportSysSettings, boolean supportApk, boolean supportFile,
                                   boolean supportShell, boolean hasDeviceId);

        interface PolicyClientFactory {
            PolicyClient create(PolicyListener listener);
        }

        /** What the server answered or asked for. */
        interface PolicyListener {
            void onRequestResult(int requestCode, int status, int resultCode);

            void setResultInfo(int requestCode, int httpCode, int subCode, List<String> details);

            void setCertChain(X509Certificate[] certs);

            void onAuthFailed(boolean retry);

            void onAuthSuccess();

            void setNotifications(List<FulongNotificationJson> notifications, Integer defaultInterval,
                                  Integer relayInterval, Integer sessionInterval);

            void setHeartbeatDelay(int seconds);

            void setRelayServer(ConnectionConfig.Category category, ConnectionConfig.Tier tier,
                                InetSocketAddress address, String keySrs, String keySrc, String fqdn, String addr,
                                int port, String enforceSrs, String enforceSrc, Map<String, String> zoneRelays);

            void onRelayError(ConnectionConfig.Category category, ConnectionConfig.Tier tier, int local,
                              String myDeviceUUID, int error);

            void setToken(StreamerCallback.AccessType category, TokenParam param);

            void setAccessError(StreamerCallback.AccessType category, int error);

            void setPolicies(FulongPolicysJson policies);

            void resetPeriodicUpdate();

            void onEmmPolicy(String policyId, String version, String policyJson);

            void onPolicyUpdate(String policyId, String md5, String policyJson);

            void setEmmState(Boolean enabled, Integer interval);

            void setUpdateInterval(int interval);

            void setSessionLimit(SessionInfo.SessionType type, int limit);

            void setCustomToken(boolean enabled, String teamId);

            void setRemoteEnabled(boolean enabled);

            void setSharingToken(boolean enabled);

            void setLocalEnabled(boolean enabled);

            void setPolicyEnabled(boolean enabled);

            void setDeviceName(String name);

            void setSystemAlert(FulongPolicySystemAlert alert, FulongAlertProfileJson profile);

            void setFileSchedule(FulongPolicyScheduleJson policy);

            void setAccessSchedule(FulongPolicyScheduleJson policy);

            void setRebootSchedule(FulongPolicyScheduleJson policy);

            void setShellSchedule(FulongPolicyScheduleJson policy);

            void setApkSchedule(FulongPolicyScheduleJson policy);

            void autoUpdate();

            void uploadInventory(List<FulongReportInventory> inventory);

            void logOff();

            void runFileAction(FulongActionJson action);

            void runApkAction(FulongActionJson action);

            void runShellAction(FulongActionJson action);

            void runRebootAction(FulongActionJson action);

            void removeRmm();

            void setInfraGen(int infraGen);

            void restartServer();

            void forceUpdatePolicy();

            void stopAllSessions();

            void stopSessions(String[] logIds);

            void rebootDevice();

            void uploadLog();

            void changeUniqueId();

            void resetRelay();

            void redeploy(String code);

            void shutdown();
        }
    }

    /** One access token and what the server said about it. */
    public static class TokenParam {
        public int category;
        public int mode;
        public int kind;
        public int status;
        public String token;
        public String teamCode;
        public String cardCode;
        public String userName;
        public String issue;
        /** A new code replaces the token with an update (not a new token). */
        public boolean update;
        /** The token is deleted on the server when it is dropped. */
        public boolean recycle;
        public String supportSessionId;
        public String supportTeamId;
        public String supportPermission;

        public interface TokenParamFactory {
            TokenParam create(String code);
        }

        @Override
        public String toString() {
            return "TokenParam{category=" + category + ", mode=" + mode + ", kind=" + kind + ", token="
                    + (TextUtils.isEmpty(token) ? token : "<hidden>") + ", team=" + teamCode + "}";
        }
    }

    private final Context context;
    private final Handler handler;
    private final StreamerCallback callback;
    private final Map<StreamerCallback.AccessType, TokenParam.TokenParamFactory> tokenFactories =
            new EnumMap<>(StreamerCallback.AccessType.class);
    private final Map<StreamerCallback.AccessType, TokenParam> tokens =
            new EnumMap<>(StreamerCallback.AccessType.class);
    private final Map<Long, SessionListener> sessions = new ConcurrentHashMap<>();
    private final Backoff initRetry = new JitteredBackoff(30L, 3600L, 10);
    private final Backoff relayRetry = new JitteredBackoff(10L, 600L, 5);

    private SessionListener.SessionListenerFactory sessionJobFactory;
    private PolicyClient.PolicyClientFactory policyClientFactory;
    private ZoneProber.ZoneProberFactory relayClientFactory;
    private Provider<String> deviceIdProvider;
    private Provider<String> accountIdProvider;
    private Provider<String> deviceNameProvider;
    private SessionConfig srsOptions;

    private PolicyClient policyClient;
    private ZoneProber zoneProber;
    private volatile int status = STATUS_IDLE;
    private boolean enabled = true;
    private long heartbeatSec = DEFAULT_HEARTBEAT_SEC;
    private long relayHeartbeatSec;
    private long sessionIntervalSec = DEFAULT_SESSION_INTERVAL_SEC;
    private long policyIntervalSec;
    private long emmIntervalSec;
    private int port;
    private List<NetworkUtils.InterfaceAddress> addresses = new ArrayList<>();
    private X509Certificate[] certificates;
    private final StatusInfo statusInfo = new StatusInfo();
    private String username;
    private boolean policyDue;
    private boolean emmDue;

    private final Runnable initRunnable = this::sendInit;
    private final Runnable heartbeatRunnable = () -> {
        if (status == STATUS_READY) {
            policyClient.heartbeat();
        }
    };
    private final Runnable policyRunnable = () -> {
        if (status == STATUS_READY) {
            policyClient.updatePolicy();
        } else if (status == STATUS_PAUSED) {
            policyDue = true;
        }
    };
    private final Runnable emmRunnable = () -> {
        if (status == STATUS_READY) {
            policyClient.refreshPolicy();
        } else if (status == STATUS_PAUSED) {
            emmDue = true;
        }
    };

    public SrsManager(Context context, Looper looper, StreamerCallback callback) {
        this.context = context;
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        this.callback = callback;
    }

    public void setSessionJobFactory(SessionListener.SessionListenerFactory factory) {
        this.sessionJobFactory = factory;
    }

    public void setPolicyClientFactory(PolicyClient.PolicyClientFactory factory) {
        this.policyClientFactory = factory;
    }

    public void putTokenParamFactory(StreamerCallback.AccessType type, TokenParam.TokenParamFactory factory) {
        tokenFactories.put(type, factory);
    }

    public void setRelayClientFactory(ZoneProber.ZoneProberFactory factory) {
        this.relayClientFactory = factory;
    }

    /** The device's own token value (serial or machine id), used for the custom token. */
    public void setDeviceIdProvider(Provider<String> provider) {
        this.deviceIdProvider = provider;
    }

    public void setAccountIdProvider(Provider<String> provider) {
        this.accountIdProvider = provider;
    }

    /** The display name sent with the server init. */
    public void setDeviceNameProvider(Provider<String> provider) {
        this.deviceNameProvider = provider;
    }

    public void setSrsOptions(SessionConfig options) {
        this.srsOptions = options;
    }

    /** Builds the policy client and the relay zone prober; called once all factories are set. */
    public void initialize() {
        policyClient = policyClientFactory.create(policyListener);
        if (relayClientFactory != null) {
            zoneProber = relayClientFactory.create();
        }
    }

    private static String get(Provider<String> provider) {
        return provider != null ? provider.get() : null;
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    private void schedule(Runnable r, long seconds) {
        handler.removeCallbacks(r);
        handler.postDelayed(r, TimeUnit.SECONDS.toMillis(Math.max(seconds, 0)));
    }

    private void sendInit() {
        if (status == STATUS_IDLE) {
            return;
        }
        logger.debug("server init, account:<{}>", get(accountIdProvider));
        policyClient.initSrs(get(deviceNameProvider), get(deviceIdProvider));
    }

    @Override
    public void start() {
        post(() -> {
            if (status != STATUS_IDLE) {
                return;
            }
            status = STATUS_CONNECTING;
            initRetry.reset();
            policyClient.start();
            policyClient.updateCapabilities(false, false, false, false, !TextUtils.isEmpty(get(deviceIdProvider)));
            sendInit();
        });
    }

    @Override
    public void stop() {
        post(() -> {
            if (status == STATUS_IDLE) {
                return;
            }
            status = STATUS_IDLE;
            policyDue = false;
            emmDue = false;
            handler.removeCallbacks(initRunnable);
            handler.removeCallbacks(heartbeatRunnable);
            handler.removeCallbacks(policyRunnable);
            handler.removeCallbacks(emmRunnable);
            for (SessionListener session : sessions.values()) {
                session.onClosed();
            }
            sessions.clear();
            policyClient.stop();
            if (zoneProber != null) {
                zoneProber.stop();
            }
        });
    }

    @Override
    public void pause() {
        post(() -> {
            if (status == STATUS_READY) {
                status = STATUS_PAUSED;
                handler.removeCallbacks(heartbeatRunnable);
            }
        });
    }

    @Override
    public void resume() {
        post(() -> {
            if (status == STATUS_PAUSED) {
                status = STATUS_READY;
                handler.post(heartbeatRunnable);
                if (policyDue) {
                    policyDue = false;
                    handler.post(policyRunnable);
                }
                if (emmDue) {
                    emmDue = false;
                    handler.post(emmRunnable);
                }
            }
        });
    }

    @Override
    public int getStatus() {
        return status;
    }

    /** Leaves the server: the device goes offline there, then everything stops. */
    @Override
    public void cancel() {
        post(() -> policyClient.disconnect());
        stop();
    }

    @Override
    public void setCredentials(String username, String password) {
        this.username = username;
    }

    /** Asks the server for the policy again. */
    @Override
    public void prepare() {
        post(() -> {
            if (status == STATUS_READY) {
                policyClient.updatePolicy();
            }
        });
    }

    @Override
    public void setDevices(int port, List<NetworkUtils.InterfaceAddress> addresses) {
        post(() -> {
            this.port = port;
            this.addresses = addresses != null ? new ArrayList<>(addresses) : new ArrayList<>();
            if (status == STATUS_READY || status == STATUS_PAUSED) {
                policyClient.networkChanged(port, this.addresses);
            }
        });
    }

    /** Asks for a new token of that access type. */
    @Override
    public void setStreamOptions(StreamerCallback.AccessType accessFlags) {
        setClientOption(accessFlags, null);
    }

    @Override
    public void addRelay(String vendorKey, int quality) {
        logger.debug("relay key present:{} quality:{}", vendorKey != null, quality);
        openConnection(ConnectionConfig.Category.COMMAND, quality > 0 ? ConnectionConfig.Tier.PREMIUM
                : ConnectionConfig.Tier.DEFAULT, 0, null);
    }

    /** The relay zones to probe; the fastest is asked for when a relay is needed. */
    @Override
    public void setRelays(List<ZoneInfo> relayAdds) {
        post(() -> {
            if (zoneProber != null) {
                zoneProber.setCandidates(relayAdds).start();
            }
        });
    }

    /** Publishes the device's features as capability bits; true when they changed. */
    @Override
    public boolean canStart(boolean streamerMode, boolean dedicatedMode, boolean screenLockMode, boolean fileTransferEnabled) {
        if (policyClient == null) {
            return false;
        }
        boolean changed = policyClient.updateCapabilities(streamerMode, dedicatedMode, fileTransferEnabled,
                screenLockMode, !TextUtils.isEmpty(get(deviceIdProvider)));
        if (changed && status == STATUS_READY) {
            post(this::sendInit);
        }
        return changed;
    }

    @Override
    public StatusInfo getSessionInfo() {
        return statusInfo;
    }

    private SessionListener session(long logId) {
        SessionListener session = sessions.get(logId);
        if (session == null && sessionJobFactory != null) {
            session = sessionJobFactory.create(handler, sessionEvents, TimeUnit.SECONDS.toMillis(sessionIntervalSec));
            sessions.put(logId, session);
        }
        return session;
    }

    /** Sends the session's start log built from its info. */
    @Override
    public void reportError(long logId, @NonNull SessionInfo info) {
        updateLogInfo(logId, SessionMapper.toRecordInfo(info));
    }

    @Override
    public void reportStatus(long logId, @NonNull SessionFileTransferLog stats) {
        post(() -> {
            SessionListener session = sessions.get(logId);
            if (session != null) {
                session.onStatusUpdate(stats);
            }
        });
    }

    @Override
    public void updateLogInfo(long logId, @NonNull SessionLogInfo logInfo) {
        post(() -> {
            SessionListener session = session(logId);
            if (session != null) {
                session.onSessionLog(logInfo);
            }
        });
    }

    /** Cancels a pending relay retry of that category. */
    @Override
    public void closeConnection(ConnectionConfig.Category category) {
        handler.removeCallbacksAndMessages(category);
    }

    /**
     * A code for an access type: a new token is asked for, or the existing one updated when its
     * factory says so. A null code drops the token of that type.
     */
    @Override
    public void setClientOption(StreamerCallback.AccessType accessFlags, String requestId) {
        post(() -> {
            TokenParam.TokenParamFactory factory = tokenFactories.get(accessFlags);
            if (factory == null || policyClient == null) {
                logger.warn("no token factory for {}", accessFlags);
                return;
            }
            TokenParam current = tokens.get(accessFlags);
            TokenParam param = factory.create(requestId);
            if (requestId == null && current != null && accessFlags != StreamerCallback.AccessType.SHARED) {
                tokens.remove(accessFlags);
                if (current.recycle) {
                    policyClient.deleteToken(accessFlags, current);
                }
                return;
            }
            if (param.update && current != null && !TextUtils.isEmpty(current.token) && requestId != null) {
                current.token = requestId;
                policyClient.updateToken(accessFlags, current);
                return;
            }
            policyClient.createToken(accessFlags, param);
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        post(() -> {
            if (this.enabled == enabled) {
                return;
            }
            this.enabled = enabled;
            if (status == STATUS_READY) {
                policyClient.updatePolicy();
            }
        });
    }

    /** Sends the session's stop log; the reporter is dropped once the server has it. */
    @Override
    public void endSession(long sessionId) {
        post(() -> {
            SessionListener session = sessions.get(sessionId);
            if (session != null) {
                session.onClosed();
            }
        });
    }

    /** Asks the server for a relay of that category, in the fastest zone probed. */
    @Override
    public void openConnection(ConnectionConfig.Category category, ConnectionConfig.Tier tier, int sessId, String cookie) {
        post(() -> {
            if (policyClient == null) {
                return;
            }
            String zone = zoneProber != null ? zoneProber.getBestZoneId() : null;
            policyClient.getRelay(category, tier, sessId, cookie, zone);
        });
    }

    /** Registers the device with the server again, with the settings of its init changed (the service's heartbeat init). */
    @Override
    public void releaseResources() {
        stop();
        start();
    }

    @Override
    public void sendCommand(String policyMap, int delay) {
        handler.postDelayed(() -> policyClient.applyPolicyMapNow(policyMap), TimeUnit.SECONDS.toMillis(Math.max(delay, 0)));
    }

    @Override
    public void applyPolicy(String policyId, String policyMd5) {
        post(() -> policyClient.updatePreferencePolicy(policyId, policyMd5));
    }

    @Override
    public X509Certificate[] getCertificates() {
        return certificates;
    }

    private static StreamerCallback.ConnectStatus toConnectStatus(int status) {
        switch (status) {
            case 2:
                return StreamerCallback.ConnectStatus.CONNECT_TIMEOUT;
            case 4:
                return StreamerCallback.ConnectStatus.ACCOUNT_INVALID;
            case 5:
                return StreamerCallback.ConnectStatus.CERTIFICATE_INVALID;
            case 6:
                return StreamerCallback.ConnectStatus.PROXY_AUTH;
            case 7:
                return StreamerCallback.ConnectStatus.CC_INVALID;
            default:
                return StreamerCallback.ConnectStatus.CONNECT_FAILED;
        }
    }

    private void onReady() {
        status = STATUS_READY;
        initRetry.reset();
        callback.onStateChanged(StreamerCallback.ConnectStatus.READY);
        handler.post(heartbeatRunnable);
        handler.post(policyRunnable);
        if (!addresses.isEmpty()) {
            policyClient.networkChanged(port, addresses);
        }
    }

    /** Forgets the token (deleted on the server when it recycles); returns it, or null when none was held. */
    private TokenParam dropToken(StreamerCallback.AccessType type) {
        TokenParam current = tokens.remove(type);
        if (current != null && current.recycle) {
            policyClient.deleteToken(type, current);
        }
        return current;
    }

    private void requestToken(StreamerCallback.AccessType type, String code) {
        TokenParam.TokenParamFactory factory = tokenFactories.get(type);
        if (factory != null) {
            policyClient.createToken(type, factory.create(code));
        }
    }

    /** Runs on the looper: ServerSyncManager answers from the task threads. */
    private final PolicyClient.PolicyListener policyListener = new PolicyClient.PolicyListener() {
        @Override
        public void onRequestResult(int requestCode, int result, int resultCode) {
            post(() -> {
                if (requestCode != REQUEST_SERVER_INIT || status == STATUS_IDLE) {
                    return;
                }
                if (result == 0) {
                    onReady();
                    return;
                }
                status = STATUS_CONNECTING;
                callback.onStateChanged(toConnectStatus(result));
                if (result != 4) {
                    long delay = initRetry.nextDelay();
                    logger.debug("server init failed ({}), retry in {}s", resultCode, delay);
                    schedule(initRunnable, delay);
                }
            });
        }

        @Override
        public void setResultInfo(int requestCode, int httpCode, int subCode, List<String> details) {
            statusInfo.errorCode = subCode;
            statusInfo.reasons = details;
            statusInfo.category = requestCode;
            statusInfo.connectionType = httpCode;
        }

        @Override
        public void setCertChain(X509Certificate[] certs) {
            certificates = certs;
        }

        @Override
        public void onAuthFailed(boolean retry) {
            post(() -> {
                if (retry) {
                    callback.onLoginRetry(true);
                } else {
                    callback.onStateChanged(StreamerCallback.ConnectStatus.ACCOUNT_INVALID);
                }
            });
        }

        @Override
        public void onAuthSuccess() {
            logger.trace("auth ok, user:<{}>", username);
        }

        @Override
        public void setNotifications(List<FulongNotificationJson> notifications, Integer defaultInterval,
                                     Integer relayInterval, Integer sessionInterval) {
            post(() -> {
                FulongNotificationJson priority = null;
                if (notifications != null) {
                    for (FulongNotificationJson n : notifications) {
                        if (n.getSeverity() != null && (priority == null || priority.getSeverity() < n.getSeverity())) {
                            priority = n;
                        }
                    }
                }
                callback.onNotifications(notifications, priority);
                if (defaultInterval != null && defaultInterval > 0) {
                    heartbeatSec = defaultInterval;
                }
                if (relayInterval != null && relayInterval > 0) {
                    relayHeartbeatSec = relayInterval;
                }
                if (sessionInterval != null && sessionInterval > 0) {
                    sessionIntervalSec = sessionInterval;
                }
                if (status == STATUS_READY) {
                    schedule(heartbeatRunnable, heartbeatSec);
                }
            });
        }

        @Override
        public void setHeartbeatDelay(int seconds) {
            post(() -> {
                if (status == STATUS_READY) {
                    schedule(heartbeatRunnable, seconds > 0 ? seconds : heartbeatSec);
                }
            });
        }

        @Override
        public void setRelayServer(ConnectionConfig.Category category, ConnectionConfig.Tier tier,
                                   InetSocketAddress address, String keySrs, String keySrc, String fqdn, String addr,
                                   int port, String enforceSrs, String enforceSrc, Map<String, String> zoneRelays) {
            post(() -> {
                relayRetry.reset();
                if (zoneProber != null) {
                    zoneProber.setHostMappings(zoneRelays);
                }
                callback.onCommand(new ConnectionConfig.Builder()
                        .setCategory(category)
                        .setTier(tier)
                        .setAddress(address)
                        .setLicenseKey(keySrs)
                        .setAuthKey(keySrc)
                        .setSrcHost(fqdn)
                        .setSrcAddr(addr)
                        .setSrcPort(port)
                        .setSrsEnforceUrl(enforceSrs)
                        .setSrcEnforceUrl(enforceSrc)
                        .setHeartbeat((int) relayHeartbeatSec)
                        .build());
            });
        }

        @Override
        public void onRelayError(ConnectionConfig.Category category, ConnectionConfig.Tier tier, int local,
                                 String myDeviceUUID, int error) {
            post(() -> {
                if (status != STATUS_READY) {
                    return;
                }
                long delay = relayRetry.nextDelay();
                logger.debug("relay {} {} error {}, retry in {}s", category, tier, error, delay);
                // Posted under the category, so closeConnection cancels it.
                handler.postAtTime(() -> openConnection(category, tier, local, myDeviceUUID), category,
                        SystemClock.uptimeMillis() + TimeUnit.SECONDS.toMillis(delay));
            });
        }

        @Override
        public void setToken(StreamerCallback.AccessType category, TokenParam param) {
            post(() -> {
                if (TextUtils.isEmpty(param.token)) {
                    tokens.remove(category);
                } else {
                    tokens.put(category, param);
                }
                callback.onNewAccessToken(category, param.token, param);
            });
        }

        @Override
        public void setAccessError(StreamerCallback.AccessType category, int error) {
            logger.warn("token {} refused, error {}", category, error);
            post(() -> {
                TokenParam current = tokens.remove(category);
                if (current != null) {
                    callback.onNewAccessToken(category, null, current);
                }
            });
        }

        @Override
        public void setPolicies(FulongPolicysJson policies) {
            post(() -> {
                callback.onPolicies(policies);
                resetPeriodicUpdate();
            });
        }

        @Override
        public void resetPeriodicUpdate() {
            post(() -> {
                if (policyIntervalSec > 0 && status != STATUS_IDLE) {
                    schedule(policyRunnable, policyIntervalSec);
                }
            });
        }

        @Override
        public void onEmmPolicy(String policyId, String version, String policyJson) {
            post(() -> callback.onSettingsPolicyUpdated(policyId, version, policyJson));
        }

        @Override
        public void onPolicyUpdate(String policyId, String md5, String policyJson) {
            post(() -> callback.onPolicyUpdate(policyId, md5, policyJson));
        }

        @Override
        public void setEmmState(Boolean enabled, Integer interval) {
            post(() -> {
                if (interval != null && interval > 0) {
                    emmIntervalSec = interval;
                }
                if (enabled != null) {
                    callback.applyEnabled(enabled);
                }
                if (Boolean.TRUE.equals(enabled)) {
                    policyClient.refreshPolicy();
                    if (emmIntervalSec > 0) {
                        schedule(emmRunnable, emmIntervalSec);
                    }
                } else if (Boolean.FALSE.equals(enabled)) {
                    emmDue = false;
                    handler.removeCallbacks(emmRunnable);
                }
            });
        }

        @Override
        public void setUpdateInterval(int interval) {
            post(() -> {
                policyIntervalSec = interval;
                resetPeriodicUpdate();
            });
        }

        @Override
        public void setSessionLimit(SessionInfo.SessionType type, int limit) {
            post(() -> callback.onFeatureToggled(type, limit));
        }

        @Override
        public void setCustomToken(boolean enabled, String teamId) {
            post(() -> {
                if (enabled) {
                    requestToken(StreamerCallback.AccessType.CUSTOM, get(deviceIdProvider));
                } else {
                    dropToken(StreamerCallback.AccessType.CUSTOM);
                }
            });
        }

        @Override
        public void setRemoteEnabled(boolean enabled) {
            post(() -> callback.setInventoryEnabled(enabled));
        }

        @Override
        public void setSharingToken(boolean enabled) {
            post(() -> {
                if (enabled) {
                    if (!tokens.containsKey(StreamerCallback.AccessType.SHARED)) {
                        requestToken(StreamerCallback.AccessType.SHARED, null);
                    }
                } else {
                    // A held sharing token is dropped and the service told, with the token's own parameters
                    TokenParam current = dropToken(StreamerCallback.AccessType.SHARED);
                    if (current != null) {
                        callback.onNewAccessToken(StreamerCallback.AccessType.SHARED, null, current);
                    }
                }
            });
        }

        @Override
        public void setLocalEnabled(boolean enabled) {
            post(() -> callback.onPolicyFcm(enabled));
        }

        @Override
        public void setPolicyEnabled(boolean enabled) {
            post(() -> callback.setTransferEnabled(enabled));
        }

        @Override
        public void setDeviceName(String name) {
            post(() -> callback.onDeviceNameChanged(name));
        }

        @Override
        public void setSystemAlert(FulongPolicySystemAlert alert, FulongAlertProfileJson profile) {
            post(() -> callback.updateAlert(alert, profile));
        }

        @Override
        public void setRebootSchedule(FulongPolicyScheduleJson policy) {
            post(() -> callback.applySchedulePolicy(policy));
        }

        @Override
        public void setApkSchedule(FulongPolicyScheduleJson policy) {
            post(() -> callback.applyPolicy(policy));
        }

        @Override
        public void setFileSchedule(FulongPolicyScheduleJson policy) {
            post(() -> callback.applyPolicyNow(policy));
        }

        @Override
        public void setShellSchedule(FulongPolicyScheduleJson policy) {
            post(() -> callback.onSchedulePolicy(policy));
        }

        @Override
        public void setAccessSchedule(FulongPolicyScheduleJson policy) {
            post(() -> callback.onScheduleUpdate(policy));
        }

        @Override
        public void autoUpdate() {
            post(callback::onUpdateCheck);
        }

        @Override
        public void uploadInventory(List<FulongReportInventory> inventory) {
            post(() -> callback.reportInventory(inventory));
        }

        @Override
        public void logOff() {
            post(callback::onForceLogoff);
        }

        @Override
        public void runRebootAction(FulongActionJson action) {
            post(() -> callback.onActionPrimary(action));
        }

        @Override
        public void runApkAction(FulongActionJson action) {
            post(() -> callback.onActionSecondary(action));
        }

        @Override
        public void runFileAction(FulongActionJson action) {
            post(() -> callback.sendAction(action));
        }

        @Override
        public void runShellAction(FulongActionJson action) {
            post(() -> callback.onActionTertiary(action));
        }

        @Override
        public void removeRmm() {
            post(callback::onPolicyRevoked);
        }

        @Override
        public void setInfraGen(int infraGen) {
            post(() -> callback.onInfraGenChanged(infraGen));
        }

        @Override
        public void restartServer() {
            post(callback::onSyncRequested);
        }

        @Override
        public void forceUpdatePolicy() {
            post(callback::onPolicyUpdateRequested);
        }

        @Override
        public void stopAllSessions() {
            post(callback::onStop);
        }

        @Override
        public void stopSessions(String[] logIds) {
            post(() -> callback.stopSessions(logIds));
        }

        @Override
        public void rebootDevice() {
            // StreamerCallback has no reboot request; scheduled reboots come as reboot actions.
            logger.warn("Reboot command not supported");
        }

        @Override
        public void uploadLog() {
            post(callback::onRefresh);
        }

        @Override
        public void changeUniqueId() {
            post(callback::changeUuid);
        }

        @Override
        public void resetRelay() {
            post(() -> {
                if (zoneProber != null) {
                    zoneProber.clear();
                }
                openConnection(ConnectionConfig.Category.COMMAND, ConnectionConfig.Tier.DEFAULT, 0, null);
            });
        }

        @Override
        public void redeploy(String code) {
            post(() -> callback.onRedeployCommand(code));
        }

        @Override
        public void shutdown() {
            post(callback::onShutdown);
        }
    };

    /** Commands the server gave for one session, from its session logs. */
    private final SessionListener.SessionEventListener sessionEvents = new SessionListener.SessionEventListener() {
        @Override
        public void onStart(long sessionId) {
            sessions.remove(sessionId);
        }

        @Override
        public void onProgress(long sessionId, int maxDuration) {
            callback.onDelayedPolicy(sessionId, maxDuration);
        }

        @Override
        public void onToggle(long sessionId, boolean fileTransfer) {
            callback.setFileTransferEnabled(sessionId, fileTransfer);
        }

        @Override
        public void onEnd(long sessionId) {
            callback.onSessionPolicyRevoked(sessionId);
        }

        @Override
        public void onNameChanged(long sessionId, String permission) {
            callback.onKeyStrokePolicy(sessionId, permission);
        }

        @Override
        public void onEnabledChanged(long sessionId, boolean copyPaste) {
            callback.setSessionMute(sessionId, copyPaste);
        }

        @Override
        public void onQualityChanged(int status, int quality, int result) {
            logger.trace("session log quality:{} result:{}", quality, result);
        }

        @Override
        public void onMessage(long sessionId, String chatTranscript) {
            callback.onSessionEvent(sessionId, chatTranscript);
        }

        @Override
        public void onAlert(long sessionId, String uploadUrl) {
            callback.setSessionUrl(sessionId, uploadUrl);
        }

        @Override
        public void onDuration(long sessionId, long logId) {
            callback.onSessionLogId(sessionId, logId);
        }

        @Override
        public void onCertificates(X509Certificate[] certs) {
            if (certs != null) {
                certificates = certs;
            }
        }
    };
}
