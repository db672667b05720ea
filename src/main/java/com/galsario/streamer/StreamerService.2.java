package com.galsario.streamer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.galsario.fulong.FulongContext;
import com.galsario.media.video.CodecSpecBuilder;
import com.galsario.media.video.VideoEncoder;
import com.galsario.streamer.addon.AddonProvider;
import com.galsario.streamer.addon.AddonType;
import com.galsario.streamer.addon.AudioRecordProvider;
import com.galsario.streamer.addon.ContentFileSystem;
import com.galsario.streamer.addon.FileProvider2;
import com.galsario.streamer.addon.MediaProjectionProvider;
import com.galsario.streamer.addon.OverlayProvider;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.addon.ZebraAddon;
import com.galsario.streamer.chat.bean.ChatDeviceBean;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatUserBean;
import com.galsario.streamer.device.AudioCapture;
import com.galsario.streamer.device.BlockingFrameSink;
import com.galsario.streamer.device.ForwardingFileSystem;
import com.galsario.streamer.device.PropertyStore;
import com.galsario.streamer.device.SizeSelector;
import com.galsario.streamer.device.TimedFrameSink;
import com.galsario.streamer.firebase.FcmRegistrar;
import com.galsario.streamer.inventory.DeviceInfoProvider;
import com.galsario.streamer.inventory.InventoryManager;
import com.galsario.streamer.log.LogFileCollector;
import com.galsario.streamer.log.LogProvider;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.PortalListener;
import com.galsario.streamer.security.AndroidKeyPairProvider;
import com.galsario.streamer.security.DefaultKeyPairProvider;
import com.galsario.streamer.service.ChatHistoryBinder;
import com.galsario.streamer.service.ChatManager;
import com.galsario.streamer.service.ConnectionFactory;
import com.galsario.streamer.service.ConnectionHelper;
import com.galsario.streamer.service.NoOpEventListener;
import com.galsario.streamer.NotificationFactory;
import com.galsario.streamer.service.OptionHolder;
import com.galsario.streamer.service.PathManagerBuilder;
import com.galsario.streamer.service.PhoneStateWatcher;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.ServiceEvents;
import com.galsario.streamer.service.ServiceListener;
import com.galsario.streamer.service.ServiceMonitor;
import com.galsario.streamer.service.ServiceState;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.SessionPathRegistry;
import com.galsario.streamer.service.StreamerCallback;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.streamer.session.Session;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.session.VoiceCallClient;
import com.galsario.streamer.session.VoiceCallHolder;
import com.galsario.streamer.utils.CommonUtils;
import com.galsario.streamer.utils.DeviceInfo;

import foreground.ForegroundHelper;
import compat.ForegroundServiceType;
import notification.NotificationConfig;
import provider.Provider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.KeyPair;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamerService extends Service implements StreamerCallback,
        StreamerControl,
        PortalListener {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    public static final int CONFIG_VERSION = 3;
    private boolean hasActiveSession = false;
    private boolean allowStart = true;
    private FulongContext fulongClient;

    private Options options;
    private StreamerCallback.AccessType associationType;
    private String pendingToken;
    private StreamerGlobal streamerGlobal;
    private PhoneStateWatcher statusNotifier;
    private ProviderManager deviceManager;
    private InventoryManager inventoryManager;
    private VideoEncoderFactory encoderFactory;
    private CodecSpecBuilder videoEncoder;
    private StateHandler stateHandler;
    private ConnectionHelper connectionHelper;
    private ConnectionFactory connectionFactory;
    private androidx.core.app.s0_2 notificationManagerCompat;
    private NotificationFactory notificationFactory;
    private List<ServiceListener> serviceListeners;
    private ChatManager chatManager;
    private ServiceMonitor serviceMonitor;
    private volatile HandlerThread workerThread;
    private volatile Handler workerHandler;
    private StreamerSettings settings;
    private FcmRegistrar fcmRegistrar;
    private SessionManager sessionManager;
    WeakReference<ForwardingFileSystem> fileManagerRef;
    private PathManagerBuilder logoutController;
    private final ConnectorConfig connectionState = new ConnectorConfig();
    private final SizeSelector deviceInfo = new SizeSelector();
    private final ServiceState.Builder stateBuilder = new ServiceState.Builder();
    private ServiceState currentState = stateBuilder.build();
    private final ForceAuthUpdater deferredTask = new ForceAuthUpdater();

    private final LogProvider.Callback logProvider = new LogProvider.Callback() {
        @Override
        public FulongContext getFulongContext() {
            return fulongClient;
        }

        @Override
        public List<Map.Entry<String, InputStream>> getLogEntries() {
            List<Map.Entry<String, InputStream>> entries = new ArrayList<>();

            LogFileCollector collector = new LogFileCollector(getApplicationContext()).withLogDir(new Provider<File>() {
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

            for (Uri uri : collector.getUris()) {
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

    private final OptionHolder.OptionListenerAdapter eulaListener = new OptionHolder.OptionListenerAdapter() {
        @Override
        public void onAccepted(boolean value) {
            super.onAccepted(value);
            // The device name and adapter listeners are registered only after acceptance.
            // refresh(null) then forces an initial report through the adapter listener.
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
            // Session settings always take the name. State refresh and the queued messages follow
            // only when the name actually changes.
            getStreamerApp().getSessionSettings().setDeviceName(name);
            if (!TextUtils.equals(connectionState.displayName, name)) {
                connectionState.displayName = name;
                stateBuilder.setDisplayName(name);
                refreshState();
                // Each message kind is removed before it is sent, so rapid name changes leave one
                // pending message of each kind, not a backlog.
                workerHandler.removeMessages(21);
                workerHandler.obtainMessage(21).sendToTarget();

                workerHandler.removeMessages(10);
                workerHandler.sendEmptyMessage(10);
            }
        }
    };

    private final OptionHolder.OptionListenerAdapter settingsListener = new OptionHolder.OptionListenerAdapter() {
        @Override
        public void onTransportType(StreamerSettings.AuthType value) {
            super.onTransportType(value);
            LOG.trace("type:{}", value);
            // DEFAULT selects hardware encoding and allows start. GOOGLE selects software encoding
            // and blocks start. Any other type leaves both unchanged.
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
            // The setting value is multiplied by 60 before use as the idle timeout; for example, 5
            // becomes 300.
            streamerGlobal.setSessionIdleTimeout(value * 60);
        }

        @Override
        public void onAddress(String value) {
            super.onAddress(value);
            // Empty addresses are ignored. A repeat of the current host triggers no reconnect and
            // no message.
            if (TextUtils.isEmpty(value)) {
                return;
            }

            if (!value.equals(connectionState.srsHost)) {
                connectionState.srsHost = value;
                scheduleReconnect(deviceManager);

                workerHandler.removeMessages(10);
                workerHandler.sendEmptyMessage(10);
            }

        }

        @Override
        public void onQuality(int value) {
            super.onQuality(value);
            LOG.trace("quality:{}", value);
            encoderFactory.setQuality(value);
        }

        @Override
        public void onAudioEnabled(boolean value) {
            super.onAudioEnabled(value);
            LOG.debug("enable:{}", value);
            streamerGlobal.setInputEnabled(value);
        }

        @Override
        public void onResolution(Point value) {
            super.onResolution(value);
            LOG.trace("prefer resolution:{}", value);
            deviceInfo.setFallbackSize(value);
        }

        @Override
        public void onCode(String value) {
            super.onCode(value);
            LOG.trace("code:{}", value);
            // deferredTask is one shared instance whose fields are overwritten below. Removing any
            // queued post first keeps it in the queue at most once, carrying the latest code.
            workerHandler.removeCallbacks(deferredTask);
            ForceAuthFlags report = new ForceAuthFlags().updateForceAuth(true, value);
            deferredTask.setAuthCode(value).setForceAuth(report.getFlags());

            workerHandler.post(deferredTask);
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onDeviceType(AudioCapture.AudioSourceType value) {
            super.onDeviceType(value);
            LOG.trace("type:{}", value);
            // Audio device switches apply only while a session is active, and to every voice-call
            // session whose client exists.
            if (hasActiveSession) {
                for (SessionController controller : sessionManager.getAllSessions()) {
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
            // The whole connection config is passed on, so srsHost and displayName go with the new
            // flag.
            connectionState.enableInet = value;
            streamerGlobal.configInetConnector(connectionState);
        }

        @Override
        public void onControl(int value) {
            super.onControl(value);
            LOG.trace("control:{}", value);
            // 0 selects blocking frame sinks and 1 selects timed ones. Any other value keeps the
            // current factory.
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
            SessionController sessionController = sessionManager.get(sessionId);
            // Messages for unknown sessions are dropped, as they are when no chat manager exists.
            if (sessionController == null) {
                return;
            }
            // Only messages with the Message_Received origin are stored as unread. Every other
            // type is stored as read.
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
     * Looks up the key pair once and caches it. The Android key pair is preferred, with the
     * default provider as fallback. The cached result, including null, is kept after the first
     * call, so later calls never retry.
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

    private int associationCode = -1;
    private final ServiceEvents.EventListener serviceDeskListener = new NoOpEventListener() {
        @Override
        public void onToken(String token) {
            LOG.trace("token:<{}>", token);
            // Empty tokens and a repeat of the pending token are ignored, so a duplicate delivery
            // does not reset the session identifier again.
            if (TextUtils.isEmpty(token)) {
                return;
            } else if (TextUtils.equals(token, pendingToken)) {
                return;
            }

            // A token with no trailing integer falls back to 37; -1 is treated as no usable
            // number.
            associationCode = CommonUtils.parseTrailingInt(token);
            if (associationCode == -1) {
                associationCode = 37;
            }

            String origId;
            if (isLoggedIn() && fulongClient != null) {
                origId = fulongClient.getSessionUuid();
            } else {
                origId = DeviceInfo.getUniqueId(StreamerService.this);
            }

            // The session UUID is derived from the token. If it matches the current one, the token
            // is only applied as a client option, or kept pending until login. If it differs, the
            // new identifier is stored and message 3 is queued, with any earlier copy removed
            // first so only one is pending.
            String uuid = DeviceInfo.generateUniqueId(StreamerService.this, token);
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
                getStreamerApp()
                        .getSessionSettings()
                        .setSessionIdentifier(uuid);

                associationType = AccessType.SERVICE_DESK;
                pendingToken = token;
                LOG.debug("Streamer start with ServiceDesk associated token <{}>", pendingToken);

                workerHandler.removeMessages(3);
                workerHandler.obtainMessage(3).sendToTarget();
            }
        }

        @Override
        public void onPermission(int id, int permission12) {
            LOG.trace("permissionId:{} permissionFlags:0x{}", id, Integer.toHexString(permission12));

            // Permission requests that arrive before the service has started are dropped, not
            // queued.
            if (!currentState.isStarted()) {
                // ignore permission requested
                return;
            }

            Bundle params = new Bundle();
            params.putInt("PERMISSION_ID", id);
            params.putInt("PERMISSION", permission12);

            getStreamerApp().requestPermission(ServiceContext.PermissionType.PERM_SUPPORT_SESSION, params);
        }

        @Override
        public void onAssociated(String sessionId) {
            super.onAssociated(sessionId);
            LOG.info("ServiceDesk associated with {}", sessionId);
        }

        @Override
        public void onCard(String teamCode, String card, String name, String issue) {
            LOG.trace("card:<{}>", card);
            if (TextUtils.isEmpty(card)) {
                return;
            } else if (TextUtils.equals(card, pendingToken)) {
                return;
            }

            // Card associations always use 38, whatever the card text holds.
            associationCode = 38;
            connectionFactory.setTeamInfo(teamCode, name, issue);

            String origId;
            if (isLoggedIn() && fulongClient != null) {
                origId = fulongClient.getSessionUuid();
            } else {
                origId = DeviceInfo.getUniqueId(StreamerService.this);
            }

            String uuid = DeviceInfo.generateUniqueId(StreamerService.this, card);
            // Unlike the token path, this checks only for a connection helper, not login. Without
            // one, the card is kept pending and message 2 is queued.
            if (TextUtils.equals(origId, uuid)) {
                if (connectionHelper != null) {
                    connectionHelper.setClientOption(AccessType.CARD, card);
                } else {
                    associationType = AccessType.CARD;
                    pendingToken = card;
                    LOG.debug("Streamer start with card code <{}>", pendingToken);

                    workerHandler.removeMessages(2);
                    workerHandler.obtainMessage(2).sendToTarget();
                }
            } else {
                // replace the session UUID
                LOG.info("Card use session UUID <{}> => <{}>", origId, uuid);
                getStreamerApp()
                        .getSessionSettings()
                        .setSessionIdentifier(uuid);

                associationType = AccessType.CARD;
                pendingToken = card;
                LOG.debug("Streamer restart with card code <{}>", pendingToken);

                workerHandler.removeMessages(3);
                workerHandler.obtainMessage(3).sendToTarget();
            }
        }

        @Override
        public void onMessage(String sessionId) {
            super.onMessage(sessionId);
            LOG.info("ServiceDesk unassociated with {}", sessionId);
            // This callback ends the association by calling unassociate.
            getStreamerApp().unassociate();
        }
    };

    private final ProviderManager.ManagerListener adapterListener = new ProviderManager.ManagerListener() {
        @Override
        public void onChanged(@NonNull ProviderManager adapter) {
            LOG.trace("");
            applyAddonReport(adapter);

            // Provider slot 7 is used only when its addon type is FILE.
            AddonProvider pm = adapter.getProvider(7);
            if (pm != null && pm.getInfo().type == AddonType.FILE) {
                // The file manager is swapped only while the forwarding file system still has no
                // target. Once setTarget runs, later change reports leave it alone.
                if (fileManagerRef != null && fileManagerRef.get() != null && fileManagerRef.get().getTarget() == null) {
                    PropertyStore fm = adapter.getSecondaryFileDevice();
                    final boolean isAccessible = fm instanceof ContentFileSystem;
                    // The granted category is applied before getRegistry, so the registry built
                    // below reflects it.
                    if (pm instanceof FileProvider2) {
                        Integer grantedCategory = ((FileProvider2) pm).getGrantedCategory();
                        if (grantedCategory != null) {
                            logoutController.setCategory(grantedCategory);
                        }
                    }
                    // Granted is true only when a secondary file device exists. Addon is true only
                    // when that device is a ContentFileSystem.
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

    private MediaProjectionProvider addonRegistry;
    private OverlayProvider addonLoader;
    private AudioRecordProvider screenCaptureAddon;
    private ZebraAddon addonFactory;

    private static class VideoEncoderFactory implements VideoEncoder.EncoderFactory {
        private VideoEncoder.Quality quality;

        @Override
        public VideoEncoder create() {
            return new VideoEncoder()
                    .setQuality(quality);
        }

        public VideoEncoderFactory setQuality(int q) {
            LOG.trace("quality:{}", q);
            // q is an index into VideoEncoder.Quality.values(). A value outside that range throws
            // ArrayIndexOutOfBoundsException.
            quality = VideoEncoder.Quality.values()[q];
            return this;
        }
    }

    public interface DeviceIdCallback {
        enum IdType {
            SERIAL,
            IMEI
        }

        void onIdTypeChanged(IdType type);
    }

    /**
     * Static and weak, so registering a callback does not keep it alive.
     */
    private static WeakReference<DeviceIdCallback> identifierListener;

    private void applyAddonReport(ProviderManager adapter) {
        LOG.trace("");

        // update ID from addon
        DeviceInfoProvider inventoryApi = adapter.getInventoryDevice();
        if (inventoryApi != null) {
            String serialNumber = inventoryApi.getGpuModel();

            LOG.debug("Addon report serial:<{}>", serialNumber);
            // A serial that is empty or equals "unknown" in any letter case is not recorded, and
            // listeners are not notified.
            if (!TextUtils.isEmpty(serialNumber) && !"unknown".equalsIgnoreCase(serialNumber)) {
                DeviceInfo.setExternalSerial(serialNumber);

                // The listener is held weakly. Once it is collected, notifications are silently
                // skipped.
                if (identifierListener != null && identifierListener.get() != null) {
                    identifierListener.get().onIdTypeChanged(DeviceIdCallback.IdType.SERIAL);
                }
            }

            // srsHost is overwritten with the device serial number whether or not the addon
            // reported one. onAddress writes the same field.
            String serialNumber_ = DeviceInfo.getSerialNumber();
            if (!serialNumber_.equals(connectionState.srsHost)) {
                LOG.debug("Hostname change to <{}>", serialNumber_);
                connectionState.srsHost = serialNumber_;
            }

            String imei = inventoryApi.getCpuModel();
            if (!TextUtils.isEmpty(imei)) {
                LOG.debug("Addon report IMEI:<{}>", imei);
                DeviceInfo.setExternalImei(imei);

                if (identifierListener != null && identifierListener.get() != null) {
                    identifierListener.get().onIdTypeChanged(DeviceIdCallback.IdType.IMEI);
                }
            }
        }

        // These run even when no inventory device is present, so state, reconnect scheduling and
        // the inventory timer still follow every addon change.
        stateBuilder.setProviders(adapter.getInfos());
        refreshState();
        scheduleReconnect(adapter);
        inventoryManager.rescheduleDelayed();
    }

    /**
     * Logs the projection result and hands it on. A non-OK result restarts through start() and
     * returns false. Only an OK result reaches the addons, and the return value is whatever
     * addonRegistry reports.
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
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // start foreground service for screen capture
                Notification notification = notificationFactory.create(NotificationConfig.Id.SCREEN_CAPTURE);
                if (notification != null) {
                    ForegroundHelper.startForeground(
                            this,
                            NotificationConfig.Id.SCREEN_CAPTURE,
                            notification,
                            ForegroundServiceType.MEDIA_PROJECTION,
                            true);
                }
            }
            handled = addonRegistry.onProjectionResult(resultCode, resultData);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                screenCaptureAddon.onProjectionGranted(resultCode, resultData);
            }
        } else {
            start();
        }
        return handled;
    }

    /**
     * teamInfo must be non-null, since all of its fields are copied into the intent.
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
        // From API 26 the service is started as a foreground service and must call startForeground
        // soon after. A RuntimeException from a refused start is logged and swallowed. Before API
        // 26 no exception is caught.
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
     * Same as reportErrorDetail with no detail string. Both record the error and publish a
     * refreshed state.
     */
    private void reportError(int code, int reason, int detail) {
        reportErrorDetail(code, reason, detail, null);
    }

    private void reportErrorDetail(int code, int reason, int detail, String str) {
        LOG.trace("code:{} reason:{} detail:{} str:{}", code, reason, detail, str);
        stateBuilder.setError(code, reason, detail, str);
        refreshState();
    }

    private static final List<CapabilityCheck> codeFilters = new ArrayList<>();

    public interface CapabilityCheck {
        boolean accept(int code);
    }

    /**
     * All access to codeFilters must lock on the list itself, because it is static and shared
     * across threads.
     */
    public static void removeListener(CapabilityCheck l) {
        synchronized (codeFilters) {
            codeFilters.remove(l);
        }
    }

    public interface CallbackListener {
        void onStatusCode(int code);

        void onRegistered(String sessionUuid, String serialNumber, String name);
    }

    public static final String ACTION_PERMISSION_ACCEPT = "com.galsario.streamer.action.PERMISSION_ACCEPT";

    public enum SessionStatus {
        STATUS_SESSION_STOP,
        STATUS_SESSION_START,
        STATUS_SESSION_PAUSED
    }

}
