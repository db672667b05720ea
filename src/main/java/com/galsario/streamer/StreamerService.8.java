package com.galsario.streamer;
import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.google.common.collect.y8;
import com.galsario.fulong.GsonHolder;
import com.galsario.fulong.FulongContext;
import com.galsario.media.audio.AudioSink;
import com.galsario.streamer.addon.MediaProjectionProvider;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.chat.bean.ChatDeviceBean;
import com.galsario.streamer.chat.bean.ChatMessageBean;
import com.galsario.streamer.chat.bean.ChatUserBean;
import com.galsario.streamer.clipboard.ClipContentReceiver;
import com.galsario.streamer.clipboard.ClipSessionHandler;
import com.galsario.streamer.clipboard.ClipSink;
import com.galsario.streamer.device.AudioCapture;
import com.galsario.streamer.device.BlockingFrameSink;
import com.galsario.streamer.device.InputController;
import com.galsario.streamer.device.SizeSelector;
import com.galsario.streamer.device.StreamControl;
import com.galsario.streamer.device.VideoRenderer;
import com.galsario.streamer.device.VideoSurfaceController;
import com.galsario.streamer.firebase.FcmRegistrar;
import com.galsario.streamer.inventory.InventoryManager;
import com.galsario.streamer.json.RelayMsgJson;
import com.galsario.streamer.log.LogManager;
import com.galsario.streamer.overlay.SessionOverlayListener;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.PortalClient;
import com.galsario.streamer.portal.PortalListener;
import com.galsario.streamer.schedule.ScheduleManager;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.streamer.service.ActionReceiver;
import com.galsario.streamer.service.SessionFileTransferLog;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.StreamerCallback;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.SetupCallback;
import com.galsario.streamer.service.WakeLockManager;
import com.galsario.streamer.service.ConnectionConfig;
import com.galsario.streamer.service.ConnectionHelper;
import com.galsario.streamer.service.SessionCallback;
import com.galsario.streamer.service.SessionFactory;
import com.galsario.streamer.service.SrsSessionManager;
import com.galsario.streamer.service.EventLog;
import com.galsario.streamer.service.ServiceInfo2;
import com.galsario.streamer.service.ServiceListener;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.session.SessionManager;
import com.galsario.streamer.session.StreamerSession;
import com.galsario.streamer.utils.FileUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.ErrorStringResources;

public class StreamerService extends Service implements StreamerCallback, StreamerControl, PortalListener {
    public static final String ACTION_VOICE_UPDATE_PLAYER = "com.galsario.streamer.action.VOICE_UPDATE_PLAYER";

    public static final int CONFIG_VERSION = 3;
    public static final int MSG_CODE_C = 10;

    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    public enum SessionStatus {
        STATUS_SESSION_STOP,
        STATUS_SESSION_START,
        STATUS_SESSION_PAUSED
    }

    private final SizeSelector deviceInfo = new SizeSelector();

    private SrsSessionManager cardController;
    private MediaProjectionProvider addonRegistry;
    private StreamerGlobal streamerGlobal;
    private SharedPreferences prefs;
    private ProviderManager deviceManager;
    private InventoryManager inventoryManager;
    private ScheduleManager scheduleManager;
    private SessionOverlayListener overlayManager;
    private ClipSessionHandler clipboardManager;
    private ListenerBroadcaster callbackHolder;

    private ConnectionHelper connectionHelper;
    private SessionFactory connectionFactory;

    private androidx.core.app.s0_2 notificationManager;

    private ServiceListener connectionManager;
    private List<ActionReceiver> clientList;
    private SessionCallback chatManager;
    private SetupCallback appContext;
    private volatile HandlerThread workerThread;
    private volatile Handler workerHandler;
    private LogManager logManager;
    private StreamerSettings settings;
    private FcmRegistrar fcmManager;

    private DeployClient portalSession;
    private ServiceSessionHost sessionManager;

    private PortalClient portalClient;

    private FulongContext fulongClient;

    private RmmInfo rmmInfo;

    private final SessionConfig connectionState = new SessionConfig();

    private ServiceInfo2 currentState = stateBuilder.build();

    private boolean autoStart = true;

    private boolean hevcSupported = false;

    private boolean allowStart = true;

    private final LocalBinder binder = new LocalBinder(this);

    /**
     * Receives StreamerGlobal callbacks and routes each one by session id to its controller, the
     * connection helper or the service's managers.
     */
    private class ServiceSessionHost extends SessionManager implements StreamerGlobal.StreamerCallback {
        private final Map<Long, VideoSurfaceController> deviceMap = new HashMap<>();
        private final y8<Long, AudioSinkEntry> channelSinks = com.google.common.collect.s_2.I();
        private final Map<Long, InputController> pendingDispatchers = new HashMap<>();
        /**
         * Defaults to BlockingFrameSink until setDeviceFactory replaces it.
         */
        private StreamControl.Factory connectorFactory = BlockingFrameSink::new;
        private VideoRenderer currentDevice;
        private AudioCapture.Factory deviceFactory2;
        private Long pendingAuthId = null;

        public void setDeviceFactory(StreamControl.Factory factory) {
            this.connectorFactory = factory;
        }

        public void resumeSession2(long sessionId) {
            final SessionController controller = sessionManager.get(sessionId);
            // Non-StreamerSession controllers and unknown ids are ignored.
            if (controller instanceof StreamerSession) {
                ((StreamerSession) controller).notifySessionId(sessionId);
            }
        }

        public void onOrientationChanged(int orientation) {
            LOG.trace("orientation:{}", orientation);
            // Only StreamerSession controllers receive the orientation; other controller types are
            // skipped.
            for (SessionController controller : sessionManager.getAllSessions()) {
                if (controller instanceof StreamerSession) {
                    ((StreamerSession) controller).setOrientation(orientation);
                }
            }
        }

        @Override
        public void onRelayPing2(ConnectionConfig.Event reason) {
            LOG.debug("Relay ping reason={}", reason);
            if (connectionHelper != null) {
                // Every ping clears the paused flag; the CPU wake lock is taken only for a CONNECT
                // ping.
                connectionHelper.setPaused(false);
            }
            if (reason == ConnectionConfig.Event.CONNECT) {
                WakeLockManager.acquireCpuWakeLock(getApplicationContext());
            }
        }

        @Override
        public void onSessionAction2(long sessionId, int msgType, int actionType, int action) {
            LOG.trace("sessionId:{} msgType:{} actionType:{} action:{}", sessionId, msgType, actionType, action);
            // Unlisted message types are ignored.
            switch (msgType) {
                case 7:
                    resumeSession2(sessionId);
                    break;
                case 29:
                    dispatchAction(sessionId, actionType, action);
                    break;
                case 32:
                    onSessionAction3(sessionId, actionType, action);
                    break;
                case 23:
                    // Only action type 12 of message 23 reaches the overlay, and only when an
                    // overlay manager is set.
                    if (actionType == 12) {
                        final SessionController controller = sessionManager.get(sessionId);
                        if (controller instanceof StreamerSession && overlayManager != null) {
                            overlayManager.onSessionAction((StreamerSession) controller, action);
                        }
                    }
                    break;
            }
        }

        public void onSessionAction3(long sessionId, int actionType, int action) {
            // Products other than 13 pass the action straight to setSessionSize.
            if (((ServiceContext) getApplicationContext()).getProductId() != 13) {
                sessionManager.setSessionSize(sessionId, actionType, action, appContext);
            } else {
                // Product 13 only forwards action type 5 as a type 3 action
                if (actionType == 5) {
                    // Any nonzero action collapses to 1, so an action of 2 is forwarded as 1 and 0
                    // stays 0.
                    dispatchAction(sessionId, 3, action == 0 ? 0 : 1);
                }
            }
        }

        @Override
        public void addPendingAuth(long id) {
            super.addPendingAuth(id);
            // The base class records every request, but only the first requester becomes the
            // pending id; later ones are logged and not tracked here.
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

            final SessionController controller = get(id);
            // Unknown ids are ignored, so a start for an already removed session does nothing.
            if (controller == null) {
                return;
            }

            final SessionInfo sessionInfo = controller.getInfo();

            // Clipboard, voice permission and event logging apply only to desktop sessions, whose
            // controller must also be a ClipSink and a StreamerSession or the casts throw.
            if (SessionInfo.SessionType.DESKTOP == sessionInfo.sessionType) {
                ClipContentReceiver receiver = new ClipContentReceiver(getApplicationContext(), id, (ClipSink) controller);
                clipboardManager.sendClip(String.valueOf(id), receiver);

                boolean micGranted = checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                int productId = ((ServiceContext) getApplicationContext()).getProductId();
                ((StreamerSession) controller).setVoiceGranted(micGranted);
                if (productId == 13) {
                    streamerGlobal.sendArMicStatus(sessionInfo.sessionId, micGranted);
                }

                if (cardController != null && cardController.isEnabled()) {
                    cardController.provideLogServerUrl(new EventLog.Builder()
                            .eventId(30101)
                            .technician(sessionInfo.peerAccount)
                            .object1(sessionInfo.peerName));
                }
            }
            // Every session type is started and reported, not just desktop ones.
            controller.start();
            connectionHelper.reportError(
                    id,
                    sessionInfo
            );
        }

        @Override
        public AudioSink getAudioSource(long id, StreamerGlobal.ChannelType ch) {
            final SessionController sc = get(id);
            // Returns null when the id has no StreamerSession, so callers must handle a missing
            // encoder.
            if (sc instanceof StreamerSession) {
                return ((StreamerSession) sc).createAudioEncoder(ch);
            }
            return null;
        }

        @Override
        public boolean attachAudioSink(long id, StreamerGlobal.ChannelType ch, AudioSink sink) {
            boolean ret = false;
            LOG.trace("id:{} ch:{} sink:{}", id, ch, sink);

            int productType = ((ServiceContext) getApplicationContext()).getProductId();
            // Product 2 captures both AUDIO and VOICE, product 13 only VOICE; every other product
            // or channel returns false without creating a capture.
            if ((productType == 2 &&
                    (StreamerGlobal.ChannelType.AUDIO.equals(ch)
                            || StreamerGlobal.ChannelType.VOICE.equals(ch))) ||
                    (productType == 13 &&
                            StreamerGlobal.ChannelType.VOICE.equals(ch))) {
                final AudioCapture ac = deviceFactory2.create(ch);
                if (ac != null) {
                    final SessionController sc = get(id);
                    if (sc instanceof StreamerSession) {
                        ((StreamerSession) sc).startCapture(ch, ac, sink);
                    }
                    // With no session yet, the capture and sink are kept in channelSinks under
                    // this id; true is still returned whenever a capture was created.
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

            // A chat entry is added only for a successful upload on a known session; the file URI
            // uses the package name plus ".provider" as the FileProvider authority.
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

            // The status is reported for every log, even when no session matches the id.
            connectionHelper.reportStatus(id, log);
            if (cardController != null && cardController.isEnabled() && sc != null) {
                final SessionInfo sessionInfo = sc.getInfo();
                // The size text is built from fmtSize's value and units joined by a space.
                final FileUtils.FormattedSize fmtSize = FileUtils.toFormattedSize(getApplicationContext().getResources(), log.fileSize, 0);
                cardController.provideLogServerUrl(new EventLog.Builder()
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

            // The client's requested size is set as the primary size before the selection is read,
            // so the selection reflects this request.
            deviceInfo.setPrimarySize(new Point(clientW, clientH));
            Point preferSize = deviceInfo.getSelectedSize();

            // Get actual resolution from device
            Point displaySize = new Point();
            final WindowManager winManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            winManager.getDefaultDisplay().getRealSize(displaySize);

            LOG.trace("preferSize {}x{} displaySize {}x{}", preferSize.x, preferSize.y, displaySize.x, displaySize.y);

            // Either dimension being zero makes the product zero and falls back to the panel's
            // real size; for example, a selected 0x720 is answered with the display size instead.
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
                // cat and tier are used as ordinals into Category and Tier, so a value outside
                // their range throws ArrayIndexOutOfBoundsException before any connection is
                // opened.
                final ConnectionConfig.Category category = ConnectionConfig.Category.values()[cat];
                final ConnectionConfig.Tier tier1 = ConnectionConfig.Tier.values()[tier];
                LOG.debug("Relay key expired category:{} tier:{} requestId:{} uuid:<{}>", category, tier1, requestId, uuid);
                connectionHelper.openConnection(category, tier1, requestId, uuid);
            }
        }

        @Override
        public void onSessionCommand(final long sessionId) {
            LOG.debug("Session {} request reboot device", sessionId);

            // The app is shut down first in both branches, even when the device has no way to
            // reboot.
            getStreamerApp().shutdown();

            // Save the token that allows connecting again
            if (!TextUtils.isEmpty(connectionState.sharingToken)) {
                prefs.edit().putString("KEY_SERVICE_TOKEN", connectionState.sharingToken).apply();
            }

            if (deviceManager.hasProvider(3)) {
                streamerGlobal.sendSessionRequest(sessionId, 5);
                // The reboot runs 3000 ms after the session request is sent, on the worker thread;
                // a failed reboot is only logged.
                workerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LOG.warn("Force reboot device");
                        try {
                            deviceManager.getSystemDevice().reboot();
                        } catch (Exception e) {
                            LOG.warn("Reboot device failed\n", e);
                        }
                    }
                }, 3000);
            } else {
                // With no matching session the unsupported-reboot notice is dropped, since there
                // is no peer to address it to.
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
                // The backend command is checked against the SRS uuid and account id only when an
                // account is known; with a null account every notification is accepted.
                if (currentState.account != null && !rmj.validateBECommand(connectionState.srsUuid, currentState.account.accountId)) {
                    LOG.warn("Relay notification validate failed, discard");
                    return;
                }
                // The policy command and the plain policy update are mutually exclusive, but each
                // later check is independent, so one notification can trigger several actions.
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

            remove(id);
            // currentDevice is cleared only once the last session is gone.
            if (isEmpty()) currentDevice = null;
        }

        private class AudioSinkEntry {
            AudioCapture device;
            AudioSink audioSink;
            StreamerGlobal.ChannelType channel;
        }
    }

    public interface CapabilityCheck {
        boolean accept(int capability);
    }
}
