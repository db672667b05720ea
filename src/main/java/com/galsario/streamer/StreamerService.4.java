package com.galsario.streamer;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.app.NotificationManagerCompat;
import com.galsario.fulong.FulongContext;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.addon.AudioRecordProvider;
import com.galsario.streamer.addon.FileProvider2;
import com.galsario.streamer.addon.MediaProjectionProvider;
import com.galsario.streamer.addon.OverlayProvider;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.addon.ZebraAddon;
import com.galsario.streamer.alert.AlertManager;
import com.galsario.streamer.chat.bean.ChatDeviceBean;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatUserBean;
import com.galsario.streamer.clipboard.ClipSessionHandler;
import com.galsario.streamer.device.SizeSelector;
import com.galsario.streamer.inventory.InventoryManager;
import com.galsario.streamer.log.LogManager;
import com.galsario.streamer.log.LogUploader;
import com.galsario.streamer.overlay.SessionOverlayListener;
import com.galsario.streamer.portal.AuthInfo;
import com.galsario.streamer.portal.AuthOption;
import com.galsario.streamer.portal.AuthResult;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.PortalClient;
import com.galsario.streamer.portal.PortalListener;
import com.galsario.streamer.schedule.ScheduleManager;
import com.galsario.streamer.service.ChatManager;
import com.galsario.streamer.service.ConfigStore;
import com.galsario.streamer.service.ConnectionHelper;
import com.galsario.streamer.service.ConnectionManager;
import com.galsario.streamer.service.JitteredBackoff;
import com.galsario.streamer.service.ProviderChain;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.ServiceController;
import com.galsario.streamer.service.ServiceHelper;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.SrsManager;
import com.galsario.streamer.service.SrsSessionManager;
import com.galsario.streamer.service.StreamerCallback;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.streamer.service.StreamerSettingsStore;
import com.galsario.streamer.service.SupportSession;
import com.galsario.streamer.session.BaseSession;
import com.galsario.streamer.session.MessageSession;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.session.SessionManager;
import com.galsario.streamer.session.StreamerSession;
import com.galsario.streamer.session.VoiceCallClient;
import com.galsario.streamer.session.VoiceCallHolder;
import com.galsario.streamer.update.ComponentType;
import com.galsario.streamer.update.UpdateManager;
import com.galsario.streamer.utils.DeviceInfo;
import java.security.Key;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamerService extends Service implements StreamerCallback, StreamerControl, PortalListener {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    public static final int CONFIG_VERSION = 3;

    public static final String ACTION_LOGOUT = "com.galsario.streamer.action.LOGOUT";
    public static final String ACTION_CLEAR_GATEWAY = "com.galsario.streamer.action.CLEAR_GATEWAY";
    public static final String ACTION_VOICE_HANGUP = "com.galsario.streamer.action.VOICE_HANGUP";
    public static final String ACTION_PERMISSION_ACCEPT = "com.galsario.streamer.action.PERMISSION_ACCEPT";

    private AuthInfo launchState;
    private RmmInfo rmmInfo;
    private DeployClient.Listener deployListener;

    private SrsSessionManager           cardController;         // controller for card
    private StreamerCallback.AccessType associationType;        // one of CARD, TOKEN or null (if not associated yet)
    private String                      pendingToken;           // authentication token to be used if associationType=TOKEN

    private FileProvider2           addonLoader;
    private OverlayProvider         overlayProvider;
    private MediaProjectionProvider screenCaptureProvider;
    private AudioRecordProvider     audioRecordProvider;
    private ZebraAddon              addonFactory;

    private StreamerGlobal          streamerGlobal;
    private SharedPreferences       preferences;
    private ServiceController       serviceController;
    private ProviderManager         providerManager;
    private ServiceHelper           serviceHelper;
    private InventoryManager        inventoryManager;
    private ScheduleManager         scheduleManager;
    private UpdateManager           updateManager;
    private AlertManager            alertManager;
    private SessionOverlayListener  overlayManager;
    private ClipSessionHandler      clipboardManager;
    private ConnectionHelper        connectionHelper;
    private NotificationManagerCompat notificationManager;
    private ConnectionManager       connectionManager;
    private ChatManager             chatManager;
    private volatile Handler        workerHandler;
    private LogManager              logManager;
    private StreamerSettings        settingsStore;
    private DeployClient            portalSession;
    private PortalClient            portalClient;
    private FulongContext           fulongClient;

    /**
     * Delays from nextDelay() are in seconds; onLoginRetry converts them to milliseconds for the
     * handler, so a delay of 60 is posted as 60000 ms. A successful login (onResult with code 0)
     * resets the sequence.
     */
    private final SrsManager.Backoff retryPolicy = new JitteredBackoff(60L, 3600L, 60);
    private final NotificationScheduler eventBus = new NotificationScheduler();

    private final SessionConfig connectionState = new SessionConfig();
    private final SizeSelector deviceInfo      = new SizeSelector();
    private final SessionEndpoints audioState       = new SessionEndpoints();

    private final ServiceInfo2.Builder stateBuilder = new ServiceInfo2.Builder();
    /**
     * Built once from stateBuilder; throughout this class each group of stateBuilder setters is
     * followed by refreshState(), and new setters should be too.
     */
    private       ServiceInfo2 currentState = stateBuilder.build();

    private ServiceSessionHost sessionManager;
    private boolean            running;

    public enum LogoffReason {FORCE_LOGOFF, IDLE_TIMEOUT}

    public interface ForegroundNotificationFactory {
        Notification createNotification(Context context, LogoffReason reason);
    }

    public interface CapabilityCheck {
        public boolean accept(int error);
    }

    private static ForegroundNotificationFactory logoffNotificationFactory;

    /**
     * Portal logout runs before the idle check, so even an already idle service drops its portal
     * client. When idle, nothing else is torn down and the service stops only if quitApp is set.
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

        settingsStore.removeListener(optionListener);

        // stopAll is followed by a per-session stop and onSessionDestroyed for each remaining
        // entry; null entries are skipped.
        if (sessionManager != null) {
            sessionManager.stopAll(SessionController.StopReason.REASON_UI);
            for (SessionController s : sessionManager.getAllSessions()) {
                if(s == null) {
                    continue;
                }
                long sid = s.getInfo().sessionId;
                sessionManager.stopSession(sid, SessionController.StopReason.REASON_UI);
                sessionManager.onSessionDestroyed(sid);
            }
        }

        if (clipboardManager != null) {
            clipboardManager.release();
        }

        // stopSelf() only requests the stop, so the rest of the teardown still runs in this call.
        if (quitApp) {
            LOG.debug("Stop service");
            stopSelf();
        }
        // A second idle check: if the state is already idle here, flags and builder state are left
        // untouched.
        if (currentState.isIdle()) {
            LOG.trace("- server stopped");
            return;
        }

        running = false;

        if (connectionHelper != null) {
            connectionHelper.stop();
        }
        // Host, credential and RMM flags are cleared and "stopping" is published before the
        // helpers and the global are torn down.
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
            this.stopForeground(true);
            if (scheduleManager != null) {
                scheduleManager.clearSchedules();
            }
            if (connectionHelper != null) {
                connectionHelper.disconnect();
            }
            settingsStore.set(0, null);
            if (portalSession != null) {
                portalSession.reset();
            }
            if (chatManager != null) {
                chatManager.reset();
            }
            // setAccount(null, null) posts message 31 with a null account, and only when rmmInfo
            // is still set.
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

        setManager(null);

        if (streamerGlobal.isInitialized()) {
            streamerGlobal.stop();
            streamerGlobal.deinitialize();
        }
        stateBuilder.markStop();
        refreshState();

        // The logout and quit flags stay set until connectionManager has seen this stop, then they
        // are cleared so they apply to this stop only.
        connectionManager.onQuitRequest(quitApp, isForceLogoff);

        stateBuilder.setLogoutRequested(false);
        stateBuilder.setQuitRequested(false);

        LOG.trace("-");

    }

    private void applyReason(SessionController.StopReason reason) {
        LOG.trace("reason:{}", reason);
        sessionManager.stopAll(reason);
    }

    private boolean isLoggedIn() {
        return launchState != null;
    }

    private String getMachineId() {
        return DeviceInfo.getDeviceId(this.getApplicationContext());
    }

    // Takes the UUID from the provider when syncing is enabled and it differs from the stored one
    private String getStoredUuid() {
        // Setting 24 must hold a Boolean; a null would throw on unboxing. The provider value wins
        // only when non-empty and different from setting 0, and is written back there. Otherwise
        // connectionState.uuid is returned, not setting 0.
        if ((Boolean) settingsStore.get(24)) {
            ProviderChain provider = getStreamerApp().getSettings();
            if (provider != null) {
                String data = provider.get();
                String current = (String) settingsStore.get(0);
                if (!TextUtils.isEmpty(data) && !data.equals(current)) {
                    settingsStore.set(0, data);
                    return data;
                }
            }
        }
        return connectionState.uuid;
    }

    private String getSecondaryId() {
        return connectionState.secondaryId;
    }

    private RmmInfo getRmmInfo() {
        return rmmInfo;
    }

    public static class RmmInfo {
        public String code;
        public String servInfo;
        public String security;
        public AccountInfo account;

        public RmmInfo(String code, String desc, String security) {
            this(code, desc, security, null);
        }

        public RmmInfo(String code, String desc, String security, AccountInfo account) {
            this.code = code;
            this.servInfo = desc;
            this.security = security;
            this.account = account;
        }

        /**
         * TextUtils.equals treats two nulls as equal, so a null code matches an RmmInfo whose code
         * is null.
         */
        public boolean matchesCode(String code) {
            return TextUtils.equals(this.code, code);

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

    /**
     * newValue must be a Boolean; a null would throw on unboxing. Voice sessions are stopped only
     * when it becomes true.
     */
    private void onVoiceChanged(Object old, Object newValue){
        if ( (Boolean) newValue ){
            stopVoiceSessions();
        }
    }

    private void onOverlayChanged(Object old, Object newValue){
        overlayManager.setEnabled((Boolean)newValue);
    }

    private void onIdleChanged(Object old, Object newValue) {
        if ((Boolean)newValue) {
            connectionManager.onSessionIdle();
        }
    }

    private void sendSessionMessage(long sessionId, String buf) {
        LOG.trace("sessionId:{} message:<{}>", sessionId, buf);
        SessionController session = sessionManager.get(sessionId);
        if (session instanceof MessageSession) {
            ((MessageSession) session).sendMessage(sessionId, buf);
        }
    }

    private Key getPrivateKey(){
        KeyPair pair = keyPairProvider.get();
        // Returns null when no key pair is available.
        return (pair!=null)?pair.getPrivate():null;
    }

    private void handleLoginFailure(AuthResult result) {
        LOG.debug("errReason:{} errStr:<{}>", result.code, result.getErrorString());

        // Each failure code maps to its own reportError arguments. Any NullPointerException while
        // mapping, for example from a null result field, is logged and not rethrown.
        try {
            int code = result.code;
            switch (code) {
                case 1:
                    reportError(-1, code, 2);
                    break;
                case 2:
                    reportErrorDetail(-1, code, 3, result.getErrorString());
                    break;
                case 3:
                    reportErrorDetail(-1, code, 4, result.getErrorString());
                    break;
                case 4:
                case 5:
                case 6: {
                    AccountInfo account = result.getAccount();
                    X509Certificate[] cert = result.getCertificates();

                    // The certificate chain may be null even when an account is present; both are
                    // still stored in the state so they can be shown with the error.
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
                    reportError(-1, result.code, 7);
                    break;
                }
                // Code 10 reports the error and then also forces a logoff stop.
                case 10:
                    reportErrorDetail(-1, code, 1, result.getErrorString());
                    stopServer(false, true);
                    break;
                case 100:
                    reportError(-1, code, 6);
                    break;
                default:
                    reportErrorDetail(-1, code, 1, result.getErrorString());
                    break;
            }
        } catch (NullPointerException e) {
            LOG.warn("Failed to handle login failed\n", e);
        }
    }

    private void handleLoginSuccess(AuthResult result) {
        LOG.trace("result:{}", result);
        launchState = result.getAuthInfo();
        fulongClient = result.getContext();
        // The context is attached to the card controller first. Then a non-empty local UUID
        // overrides the host UUID the context carries whenever they differ.
        cardController.attachContext(fulongClient);

        if (!TextUtils.isEmpty(connectionState.uuid) && !TextUtils.equals(connectionState.uuid, fulongClient.getHostUuid())) {
            fulongClient.setHostUuid(connectionState.uuid);
        }

        if (rmmInfo != null && portalSession != null) {
            portalSession.setQuickStart(true);
        }

        // Update account info
        stateBuilder.setAccount(result.getAccount());

        // A successful login clears any error left by a previous attempt.
        stateBuilder.setError(0, 0, 0, null);
        refreshState();

        // When a refresh is needed or a token is pending, message 2 is posted instead of marking
        // the state as starting. Any queued copy is removed first so only one runs.
        if (launchState != null && (launchState.needsRefresh || !TextUtils.isEmpty(this.pendingToken))) {
            workerHandler.removeMessages(2);
            workerHandler.obtainMessage(2).sendToTarget();
        } else {
            stateBuilder.markStarting();
            refreshState();
        }

        if (launchState != null) {
            audioState.setEndpoints(launchState.capabilities, launchState.endpoints);
            // Setting 23 must hold an Integer. The card controller is enabled only when capability
            // 96 is present and setting 23 equals 4.
            settingsStore.setEnabled(launchState.capabilities.contains(75));
            cardController.setEnabled(launchState.capabilities.contains(96) && 4 == (Integer) settingsStore.get(23));
        }
    }

    private void dispatchAction(String actionId) {
        LOG.trace("actionId:<{}>", actionId);
        // Cancels any pending message 12, stops the scheduled action and removes its notification.
        workerHandler.removeMessages(12);
        scheduleManager.stopAction(actionId);
        notificationManager.cancel(res.R.id.notification_action);

    }

    private void stopVoiceSessions() {
        // stop voice session
        for (SessionController s : sessionManager.getAllSessions()) {
            if (s == null || !(s instanceof VoiceCallHolder)) continue;

            VoiceCallClient client = ((VoiceCallHolder) s).get();
            if (client != null) {
                client.stop();
            }

            // Only for app type 13 is the voice channel of the session also unmuted after the
            // client stops.
            if (((ServiceContext) getApplicationContext()).getAppType() == 13) {
                setMuteWithChannel(s.getInfo().sessionId, false, StreamerGlobal.ChannelType.VOICE);
            }
        }
    }

    @Override
    public void onSyncRequested() {
        // The remove-then-send pattern used throughout keeps at most one pending copy of each
        // worker message.
        workerHandler.removeMessages(3);
        workerHandler.sendEmptyMessage(3);
    }

    @Override
    public void onPolicyUpdateRequested() {
        workerHandler.removeMessages(8);
        workerHandler.sendEmptyMessage(8);
    }

    @Override
    public void onLoginRetry(boolean allowRetry) {
        LOG.trace("allowRetry:{}", allowRetry);
        // The login and endpoints are dropped before any retry is scheduled. On retry, message 4
        // goes out immediately and message 31 after the backoff delay.
        launchState = null;
        audioState.clear();
        if (allowRetry) {
            workerHandler.removeMessages(4);
            workerHandler.sendEmptyMessage(4);
            long delay = retryPolicy.nextDelay();
            LOG.trace("Schedule retry login delay:{}s", delay);
            workerHandler.removeMessages(31);
            workerHandler.sendEmptyMessageDelayed(31, TimeUnit.SECONDS.toMillis(delay));
        } else {
            workerHandler.removeMessages(4);
            workerHandler.obtainMessage(4).sendToTarget();
        }
    }

    void stopAddon() {
        if (addonFactory != null) {
            addonFactory.refresh();
        }

    }

    @Override
    public void setAccount(AccountInfo account, AuthOption option) {
        // Cancels a pending delayed retry (message 31), so an explicit account request replaces it
        // instead of running twice.
        workerHandler.removeMessages(31);
        Message msg = workerHandler.obtainMessage(31, account);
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
        // Only desktop, chat and file-transfer types are handled; other types leave changed false.
        // The config is reapplied only when a limit actually changed.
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
            // Update checks run only with no sessions; otherwise the skip is reported as a
            // failure.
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
        // Returns null until the client holds a non-empty token; callers must handle null.
        if (fulongClient == null || TextUtils.isEmpty(fulongClient.getToken())) {
            LOG.warn("upload log not ready");
            return null;
        } else {
            return logManager.getUploader();
        }
    }

    @Override
    public void applyEnabled(boolean enable) {
        StreamerSettingsStore streamerSettingStore = getStreamerApp().getPreferences();
        if (streamerSettingStore != null) {
            streamerSettingStore.setTouchEmulation(enable);
        }

        // When disabled, the config store's device id is used as server URL and its frame rate is
        // applied. When enabled, the same happens unless both the phone-state and screen-dim
        // checks hold, in which case the settings store's frame rate is used.
        // onSettingsPolicyUpdated applies the same rule.
        if (!enable) {
            ConfigStore store = getStreamerApp().getConfigStore();
            if (store != null) {
                store.setServerUrl(store.getDeviceId());
                sessionManager.setFrameRate(store.getFrameRate());
            }
        } else {
            if (streamerSettingStore != null) {
                streamerSettingStore.setRegion(streamerSettingStore.getRegion());
                if (!streamerSettingStore.isWatchPhoneState() || !streamerSettingStore.isScreenDimDisabled()) {
                    ConfigStore store = getStreamerApp().getConfigStore();
                    if (store != null) {
                        store.setServerUrl(store.getDeviceId());
                        sessionManager.setFrameRate(store.getFrameRate());
                    }
                } else {
                    sessionManager.setFrameRate(streamerSettingStore.getFrameRate());
                }
            }
        }
        // Settings listeners are told to reload in every case, even when no store is available.
        sendBroadcast(new Intent("ACTION_SETTINGS_RELOADED"));
    }

    public void sendCommand(String cmdBitmap, int delay) {
        LOG.trace("cmd:{} delay:{}", cmdBitmap, delay);
        // A no-op until logged in.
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
        LOG.trace("sessionId:{} value:{}", sessionId, value);
        SessionController session = sessionManager.get(sessionId);
        if (session instanceof StreamerSession) {
            ((StreamerSession) session).setCopyPasteEnabled(value);
        }
    }

    public void applyPolicy(String policyId, String policyMd5) {
        LOG.trace("policyId:{} policyMd5:<{}>", policyId, policyMd5);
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
        // Code 102 only clears the reported error, with no retry reset and no failure handling.
        // Other failures drop a card association before the failure is handled.
        int code = authResult.code;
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
        // Sessions are stopped and message 7 posted even when there is no RMM info. The rest runs
        // only if rmmInfo was set.
        applyReason(SessionController.StopReason.REASON_POLICY);
        workerHandler.removeMessages(7);
        workerHandler.sendEmptyMessage(7);
        if (rmmInfo == null) {
            return;
        }
        rmmInfo = null;
        if (isLoggedIn()) {
            // An RMM login cannot outlive its revoked info, so it is forced off. Other logins only
            // lose the RMM flag.
            if (launchState.authType == PortalClient.AuthType.RMM) {
                launchState = null;
                stopServer(false, true);
            } else {
                stateBuilder.setRmmEnabled(false);
                refreshState();
            }
        } else {
            // Not logged in: only a pending portal login is dropped.
            if (portalClient != null) {
                portalClient.logout();
            }
        }

    }

    @Override
    public void onSessionPolicyRevoked(long sid) {
        sessionManager.closeSession(sid, SessionController.StopReason.REASON_POLICY);
    }

    @Override
    public void clearState() {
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
        // The UUID store is reset to the default UUID, and message 3 then triggers a sync with it.
        String oldId = fulongClient != null ? fulongClient.getUuid() : null;
        String newId = DeviceInfo.getDefaultUuid(this);
        LOG.info("Use default UUID <{}> => <{}>", oldId, newId);
        getStreamerApp().getUuidStore().setUuid(newId);
        workerHandler.removeMessages(3);
        workerHandler.obtainMessage(3).sendToTarget();
    }

    @Override
    public void stop() {
        LOG.trace("");

        // Clears any reported error before logging out.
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
            // A failure to post the notification is logged and does not block the logoff.
            try {
                notificationManager.notify(res.R.id.notification_force_logoff, logoffNotificationFactory.createNotification(this, LogoffReason.FORCE_LOGOFF));
            } catch(Exception e) {
                LOG.warn("Failed to post exit notify - {}", e.getMessage());
            }
        }

        applyReason( SessionController.StopReason.REASON_POLICY );
        // RMM info is cleared only for RMM logins, before stopServer.
        if (isLoggedIn() && launchState.authType == PortalClient.AuthType.RMM){
            rmmInfo = null;
        }
        stopServer(false, true);
    }

    @Override
    public void start() {
        workerHandler.removeMessages(5);
        // The stop reason travels as its ordinal in arg1, so the receiver depends on the enum
        // order staying stable.
        workerHandler.obtainMessage(5, SessionController.StopReason.REASON_UI.ordinal(), 0).sendToTarget();
    }

    @Override
    public void onSessionUrl(final long sessionId, String url) {
        SessionController session = sessionManager.get(sessionId);
        // Only sessions that accept URLs get it, and only when chat is available; otherwise the
        // URL is dropped.
        if ( !(session instanceof BaseSession.UrlListener) ) return;
        if ( chatManager == null ) return;

        ((BaseSession.UrlListener) session).onUrl(url);

        SessionInfo info = session.getInfo();
        // The URL is delivered before the chat entry is built. An IllegalArgumentException from
        // the bean builders is logged, leaving the URL already delivered.
        try {
            ChatDeviceBean device = new ChatDeviceBean.Builder().setId(info.peerUuid).setName(info.peerName).build();
            ChatUserBean user = new ChatUserBean.Builder().setId(info.peerAccount).setName(info.peerDisplayName).build();
            ChatMessageBean message =  new ChatMessageBean.Builder().setUserId(info.peerAccount) .setDeviceId(info.peerUuid).setContent(getString(res.R.string.chat_session_system_message)).setType(ChatMessageBean.MessageOrigin.Message_System.ordinal()).setStatus(ChatMessageBean.MessageReadState.Message_Read.ordinal()).build();
            chatManager.addMessage(message, device, user);
        } catch (IllegalArgumentException e){
            LOG.warn("Chat session info illegal - {}", e.getMessage());
        }


    }

    @Override
    public void onSettingsPolicyUpdated(String policyId, String version, String emmStreamerPolicyData) {
        StreamerSettingsStore streamerSettingStore = getStreamerApp().getPreferences();
        if (streamerSettingStore != null) {
            streamerSettingStore.setAccessCode(policyId);
            streamerSettingStore.setAudioSource(version);
            streamerSettingStore.setRegion(emmStreamerPolicyData);
            if (!streamerSettingStore.isWatchPhoneState() || !streamerSettingStore.isScreenDimDisabled()) {
                ConfigStore store = getStreamerApp().getConfigStore();
                if (store != null) {
                    store.setServerUrl(store.getDeviceId());
                    sessionManager.setFrameRate(store.getFrameRate());
                }
            } else {
                sessionManager.setFrameRate(streamerSettingStore.getFrameRate());
            }
        }
        sendBroadcast(new Intent("ACTION_SETTINGS_RELOADED"));
    }

    public void setMode(int mode) {
        settingsStore.set(22, mode);
    }

    /**
     * Support card listener registration
     *
     * @param cb the listener
     * @return support card controller
     */
    @Override
    public SupportSession registerCallback(@Nullable SupportSession.EventListener cb) {
        // A null listener is ignored, but the controller is still returned.
        if (cb != null) {
            cardController.addCallback(cb);
        }
        return cardController;
    }
}
