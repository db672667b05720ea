package com.galsario.streamer;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.common.collect.y8;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.srs.SessionAspApi;
import com.galsario.fulong.json.FulongSessionASPJson;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ResponseCapturingTask;
import com.galsario.media.audio.AudioSink;
import com.galsario.media.video.CodecSpecBuilder;
import com.galsario.media.video.VideoEncoder;
import com.galsario.streamer.addon.MediaProjectionProvider;
import com.galsario.streamer.addon.OverlayProvider;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.device.AudioCapture;
import com.galsario.streamer.device.BlockingFrameSink;
import com.galsario.streamer.device.FileStore;
import com.galsario.streamer.device.FileStoreProvider;
import com.galsario.streamer.device.InputController;
import com.galsario.streamer.device.RenderingVideoSource;
import com.galsario.streamer.device.SizeSelector;
import com.galsario.streamer.device.StreamControl;
import com.galsario.streamer.device.TimedFrameSink;
import com.galsario.streamer.device.VideoRenderer;
import com.galsario.streamer.device.VideoSink;
import com.galsario.streamer.device.VideoSurfaceController;
import com.galsario.streamer.firebase.FcmRegistrar;
import com.galsario.streamer.portal.AuthInfo;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.PortalClient;
import com.galsario.streamer.portal.PortalListener;
import com.galsario.streamer.service.ActionReceiver;
import com.galsario.streamer.service.AudioFocusManager;
import com.galsario.streamer.service.CardController;
import com.galsario.streamer.service.ChatHistoryBinder;
import com.galsario.streamer.service.ConnectionHelper;
import com.galsario.streamer.service.JitteredBackoff;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.ServiceListener;
import com.galsario.streamer.service.ServiceState;
import com.galsario.streamer.service.SessionCallback;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.SetupCallback;
import com.galsario.streamer.service.SrsManager;
import com.galsario.streamer.service.StreamerCallback;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.streamer.service.WakeLockManager;
import com.galsario.streamer.session.SessionBuilder;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.session.SessionManager;
import com.galsario.streamer.session.SessionPeer;
import com.galsario.streamer.session.SessionPermBundle;
import com.galsario.streamer.session.StreamerSession;
import com.galsario.streamer.session.VoiceCallClient;
import com.galsario.streamer.session.VoiceCallHolder;
import com.galsario.streamer.tracking.EventEntry;
import com.galsario.streamer.tracking.TrackingCodeMapper;
import com.galsario.streamer.update.UpdateManager;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.streamer.utils.Tracker;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import foreground.ForegroundHelper;
import foreground.ForegroundTypes;
import notification.NotificationIds;
import provider.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamerService extends Service implements StreamerCallback, StreamerControl, PortalListener {
    public static final String ACTION_CLEAR_GATEWAY       = "com.galsario.streamer.action.CLEAR_GATEWAY";
    public static final String ACTION_VOICE_UPDATE_PLAYER = "com.galsario.streamer.action.VOICE_UPDATE_PLAYER";
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    private RmmInfo rmmInfo;
    private DeployClient.TeamInfo deployOption;
    private CardController cardController;
    private OverlayProvider addonLoader;
    private MediaProjectionProvider addonRegistry;
    private StreamerGlobal streamerGlobal;
    private SharedPreferences prefs;
    private ProviderManager deviceManager;
    private SessionCallback ackHandler;
    private UpdateManager updateManager;
    private VideoEncoderFactory encoderFactory;
    private CodecSpecBuilder videoEncoder;
    private ListenerBroadcaster callbackHolder;
    private ChatHistoryBinder chatHistoryBinder;
    private androidx.core.app.s0_2 notificationManager;
    private ServiceListener connectionManager;
    private List<ActionReceiver> clientList;
    private ConnectionHelper connectionHelper;
    private SetupCallback appContext;
    private volatile HandlerThread workerThread;
    private volatile Handler workerHandler;
    private StreamerSettings settings;
    private FcmRegistrar fcmManager;
    private DeployClient portalSession;
    private ServiceSessionHost sessionManager;
    private FulongContext fulongClient;
    private AuthInfo launchState;
    private final SrsManager.Backoff retryPolicy      = new JitteredBackoff(60L, 3600L, 60);
    private final NotificationScheduler eventBus           = new NotificationScheduler();
    private final SessionConfig         connectionState       = new SessionConfig();
    private final SizeSelector       deviceInfo  = new SizeSelector();
    private final SessionEndpoints              audioState        = new SessionEndpoints();
    private ServiceState currentState = stateHolder.current();
    private boolean autoStart = true;
    private boolean hevcSupported = false;
    private boolean allowStart = true;
    private int associationCode = -1;

    private static class VideoEncoderFactory implements VideoEncoder.EncoderFactory {
        private VideoEncoder.Quality quality;

        @Override
        public VideoEncoder create() {
            return new VideoEncoder()
                    .setQuality(quality);
        }

        public VideoEncoderFactory setQuality(int id) {
            LOG.trace("quality:{}", id);
            // The id is used directly as an ordinal of VideoEncoder.Quality, so it must lie
            // between 0 and values().length - 1. Any other value throws
            // ArrayIndexOutOfBoundsException and leaves the previous quality in place.
            this.quality = VideoEncoder.Quality.values()[id];
            return this;
        }
    }

    public interface NotificationFactory {
        Notification createNotification(Context context, int id, String statusDesc);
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
        enum IdType {
            SERIAL, IMEI
        }
        void onIdTypeChanged(IdType idType);
    }

    public interface CapabilityCheck {
        boolean accept(int capability);
    }

    public interface CallbackListener {
        void onRegistered(String email, String message, String reason);

        void onStatusCode(int statusCode);
    }

    /**
     * Video captures, audio sinks and input dispatchers can arrive for a session id before
     * onSessionCreate2 has built that session. They are parked in these per-id collections and
     * consumed when the session is created.
     */
    private class ServiceSessionHost extends SessionManager implements StreamerGlobal.SessionDelegate {
        private AudioCapture.AudioCaptureFactory deviceFactory2;
        private VideoRenderer currentDevice;
        private final Map<Long, VideoSurfaceController> deviceMap = new HashMap<>();
        private final y8<Long, AudioSinkEntry> channelSinks = com.google.common.collect.s_2.I();
        private final Map<Long, InputController> pendingDispatchers = new HashMap<>();
        /**
         * The connector type decides whether the shared video source is wrapped in a
         * RenderingVideoSource, which happens only for TimedFrameSink.
         */
        private StreamControl.StreamControlFactory connectorFactory = BlockingFrameSink::new;
        /**
         * Null means no auth request is pending. Reads and writes go through synchronized (this)
         * in onRequestAbort2.
         */
        private Long pendingAuthId = null;

        @Override
        @androidx.annotation.WorkerThread
        public void onRequestPermission2(long id, int type, @Nullable SessionPermBundle bundle) {
            switch (type) {
                case 0: {
                    // Setting 23 is unboxed here, so it must never be null. When it equals 4 and
                    // no card is active, the request is answered with code 9 before any pending
                    // auth or wake lock is registered.
                    if (4 == (Integer) settings.get(23) && !cardController.isActive()) {
                        LOG.warn("Remote permission for support session {} not granted", id);
                        streamerGlobal.setRequestPermission(id, 9);
                        return;
                    }
                    LOG.info("Session {} request auth permission", id);

                    // The pending auth is recorded before the prompt is shown, so an abort that
                    // arrives while the prompt is open can be matched against it.
                    sessionManager.addPendingAuth(id);
                    WakeLockManager.acquireScreenWakeLock(getApplicationContext());

                    Bundle permBundle = new Bundle();
                    if (bundle != null) {
                        permBundle.putString("ACCOUNT_NAME", bundle.cSPID);
                        permBundle.putString("DISPLAY_NAME", bundle.cDispName);
                        permBundle.putString("SRC_NAME", bundle.cDevName);
                        // This flag is only read by the cache fallback below. A missing SRS means
                        // no fallback lookup.
                        boolean granularControl = audioState.getSrs() != null && audioState.getSrs().hasCapability(115);
                        // ASP permissions are attached only when isNotBasicType returns false.
                        // Otherwise the bundle carries just the names.
                        if (!ConnectionTypeUtils.isNotBasicType((Integer) settings.get(23))) {
                            // An ASP sent with the request takes precedence over anything cached
                            // for the source.
                            if (bundle.cAsp != null) {
                                int aspPerm = new SessionPeer(bundle.cAsp).getMask();
                                LOG.info("Session:{} retrieve granular control of request permission:{} from SRC", id, aspPerm);
                                permBundle.putInt("ASP_PERM", aspPerm);
                            } else if (!TextUtils.isEmpty(bundle.cUUID) && granularControl) {
                                // Falls back to the cached ASP of the source before asking for permission
                                new AspCacheLookup(fulongClient, bundle.cUUID, new AspCacheLookup.AspCallback() {
                                    @Override
                                    public void onAspResolved(String src, String peer, String asp) {
                                        if (asp != null) {
                                            int aspPerm = new SessionPeer(asp).getMask();
                                            LOG.info("Session:{} retrieve granular control of request permission:{} from cache", id, aspPerm);
                                            permBundle.putInt("ASP_PERM", aspPerm);
                                        }
                                        getStreamerApp().requestPermission(ServiceContext.PermissionType.PERM_AUTH, permBundle);
                                    }
                                });
                                // The lookup callback issues the permission request itself, so
                                // this early return keeps it from being requested twice. If the
                                // cache has no ASP, the request still goes out without ASP_PERM.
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
                    // Runs on the worker handler after a 2 second delay, so workerHandler must
                    // already be set when this case is reached.
                    workerHandler.postDelayed(() -> requestStoragePermission(), TimeUnit.SECONDS.toMillis(2L));
                    break;
                }

                case 2: {
                    // Checks the cached ASPs of the source for permission bit 21
                    final FulongTask task = new ResponseCapturingTask(fulongClient, new SessionAspApi(fulongClient));
                    task.setListener(new FulongTask.TaskCallback() {
                        @Override
                        public void onTaskFinished(FulongTask task, int status, boolean success) {
                            // When the task fails, nothing is reported to streamerGlobal for this
                            // session.
                            if (!success)
                                return;
                            boolean enableCSR = false;
                            // Only status 2 is parsed. Any other successful status reports CSR as
                            // disabled.
                            if (status == 2) {
                                FulongSessionASPJson fulongSessionASPJson = (FulongSessionASPJson) task.getLastResponse().getResult();
                                List<FulongSessionASPJson.CachedAsp> cachedAsps = fulongSessionASPJson.getCachedAsps();
                                if (!cachedAsps.isEmpty()) {
                                    // A null bundle is treated the same as a request with no
                                    // source UUID.
                                    String cUUID = bundle != null ? bundle.cUUID : null;
                                    for (FulongSessionASPJson.CachedAsp cachedAsp : cachedAsps) {
                                        String asp = cachedAsp.getAsp();
                                        if (!TextUtils.isEmpty(asp)) {
                                            SessionPeer sessionPeer = new SessionPeer(asp);
                                            // Without a source UUID, any cached ASP with bit 21
                                            // set enables CSR. With a UUID, the first entry for
                                            // that source decides, even if its bit is clear.
                                            // Entries with an empty ASP are skipped in both cases.
                                            if (TextUtils.isEmpty(cUUID)) {
                                                enableCSR = sessionPeer.isSet(21);
                                                if (enableCSR) {
                                                    break;
                                                }
                                            } else {
                                                if (cachedAsp.getSrcUuid().equals(cUUID)) {
                                                    enableCSR = sessionPeer.isSet(21);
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
            // The lock guards pendingAuthId against a concurrent auth request. Only the matching
            // requester cancels the prompt; a stale id is ignored.
            synchronized (this) {
                if (Objects.equals(pendingAuthId, id)) {
                    LOG.info("auth requester id({}) aborted, cancel permission request", id);
                    setPendingId(null);
                    getStreamerApp().cancelPermissionRequest();
                } else {
                    LOG.warn("auth requester id({}) aborted, ignore", id);
                }
            }
            // The result is dispatched whether or not the aborted id was the pending one.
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

            // A missing package entry only loses this log line. Session creation continues.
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

            int channelCode = new SessionInfo.ChannelCodeResolver()
                    .setLevel(sessionInfo.authType)
                    .setSessionType(sessionInfo.sessionType)
                    .setFlag(launchState.authType == PortalClient.PortalAuthType.SOS)
                    .resolveCode();

            // An associationCode other than -1 overrides the channel code resolved from the auth
            // level, session type and SOS flag.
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
                    .setCallback(sessionListener)
                    .setCapture(deviceMap.remove(id))
                    .setFulongContext(fulongClient)
                    .setTrustStore(currentState.account.trustEnabled ? getStreamerApp().getTrustStore() : null)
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

                // Audio sinks buffered before the session existed are started on it now, and null
                // entries are skipped.
                for (AudioSinkEntry sinkEntry : channelSinks.get(id)) {
                    if (sinkEntry == null) {
                        continue;
                    }

                    session.startCapture(sinkEntry.channel, sinkEntry.device, sinkEntry.audioSink);
                }

                channelSinks.b(id);

                session.setPipeline(new WakeLockManager(
                                getApplicationContext(), () -> isFeatureEnabled())
                        ).setService(new AudioFocusManager(getApplicationContext()))
                        .setInputDispatcher(pendingDispatchers.get(id));
                pendingDispatchers.remove(id);
                session.setVoipController(sessionManager.getVoipManager());
                session.addVoiceCallListener(new VoiceCallClient.CallHandler.CallListener() {
                    @Override
                    public void onCallEnded() {
                        appContext.onStarted();
                    }

                    @Override
                    public void onCallAccepted() {
                        Notification notification = connectionManager.createNotification(NotificationIds.Type.VOICE_CALL);
                        // Without a notification, the service is not promoted to a call foreground
                        // service, but the accept is still reported.
                        if (notification != null) {
                            ForegroundHelper.startForeground(StreamerService.this, NotificationIds.Type.VOICE_CALL, notification, ForegroundTypes.CALL, true);
                        }
                        appContext.onFinished();
                    }

                    @Override
                    public void onIncomingCall(long id) {
                        SessionController controller = sessionManager.get(id);
                        if (controller instanceof VoiceCallHolder) {
                            appContext.onError(controller.getInfo());
                        } else {
                            LOG.warn("Invalid session to handle of onVoiceCallRequest");
                        }
                    }

                    @Override
                    public void onAudioMuteChanged(boolean isMute) {
                        appContext.onReady(isMute);
                    }

                    @Override
                    public void onMicMuteChanged(boolean isMute) {
                        appContext.onVerified(isMute);
                    }
                });
            }

            if (sessionController != null) {
                // The state is sampled before adding, so the concurrent-session event is tracked
                // once on the move from one session to several, not for every extra session.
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

            StreamControl connector = connectorFactory.create();
            // The video source is created once and then shared by every sink. Whether it is
            // wrapped is decided only by the connector present at that first creation.
            if (currentDevice == null) {
                currentDevice = deviceManager.getVideoSource();
                if (connector instanceof TimedFrameSink) {
                    currentDevice = new RenderingVideoSource(currentDevice);
                }
            }

            // HEVC is chosen only when the peer, this device and allowStart all allow it;
            // otherwise AVC is used. The same flag is given to the sink further down so that both
            // ends agree.
            boolean codecNeeded = isHEVCSupported && hevcSupported && allowStart;
            videoEncoder.setMime(codecNeeded ? CodecSpecBuilder.CodecMime.HEVC : CodecSpecBuilder.CodecMime.AVC);

            // The sink factory is set through the class, so it is shared by all controllers. It is
            // refreshed here from the mime chosen for this sink.
            VideoSurfaceController.setSinkFactory(videoEncoder.getFactory());

            VideoSurfaceController encoder = new VideoSurfaceController(getApplicationContext(), connector);
            encoder.setSource(currentDevice);
            // The input controller is captured once. If it is null, size changes are only logged.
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
            videoSink.setClient(new VideoSink.SinkListener() {
                static final int OVERLAP_VALUE = 5;
                @Override
                public void onStopRequested() {
                    LOG.trace("");
                    encoder.stop();
                }

                @Override
                public void onStarted(boolean overlap) {
                    LOG.trace("overlap:{}", overlap);
                    // The overlap value is applied only when the sink reports an overlap, and
                    // always before the encoder starts.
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
                    ServiceSessionHost.this.updateFrameRate(fps1);
                }
            });
            encoder.setSink(videoSink);
            encoder.setPreferSize(width, height);
            encoder.setRotateToFit(rotation);
            encoder.onOrientationChanged(getResources().getConfiguration().orientation);

            // If the session already exists, the capture is attached directly. Otherwise it is
            // parked until onSessionCreate2 takes it.
            SessionController controller = get(id);
            if (controller instanceof StreamerSession) {
                ((StreamerSession) controller).setVideoCapture(encoder);
            } else {
                deviceMap.put(id, encoder);
            }

            LOG.trace("-");
        }

        private class AudioSinkEntry {
            AudioCapture device;
            AudioSink audioSink;
            StreamerGlobal.ChannelType channel;
        }
    }

    /**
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

}
