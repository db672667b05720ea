/*
 * Bridges a native streaming engine, loaded from the streamer-jni library, with the Android app.
 * Public methods mostly check that nativePtr is set and then forward their arguments to a matching
 * native method. The @Keep private methods are called from native code: they turn raw ids,
 * ordinals and strings into typed objects and pass them to the StreamerCallback, or build sink and
 * bridge objects and return them to native code. The expected order is constructor, initialize,
 * setAddon, then start, with stop and deinitialize at the end; guarded calls made before
 * initialize or after deinitialize only log an error. The proxy fields are shared by startProxy,
 * configHttpProxy and stop, and their state decides whether native code is pointed at a local
 * loopback proxy or straight at the upstream HTTP proxy.
 */
package com.galsario.streamer;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.galsario.media.audio.AudioSink;
import com.galsario.proxy.ProxyServer;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.clipboard.ClipSessionHandler;
import com.galsario.streamer.clipboard.SessionClipData;
import com.galsario.streamer.device.EventTranslator;
import com.galsario.streamer.device.FileBridge;
import com.galsario.streamer.device.InputCodes;
import com.galsario.streamer.device.InputController;
import com.galsario.streamer.device.InputEventSink;
import com.galsario.streamer.device.PackageCallback;
import com.galsario.streamer.device.PropertyStore;
import com.galsario.streamer.device.RemoteAudioPlayback;
import com.galsario.streamer.device.RemoteAudioSink;
import com.galsario.streamer.device.RemoteInputSink;
import com.galsario.streamer.device.RemoteVideoSink;
import com.galsario.streamer.device.VideoSink;
import com.galsario.streamer.openssl.X509Store;
import com.galsario.streamer.service.ConnectionConfig;
import com.galsario.streamer.service.DeviceInfo;
import com.galsario.streamer.service.SessionFileTransferLog;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.WakeLockManager;
import com.galsario.streamer.session.CmptClient;
import com.galsario.streamer.session.CommandClient;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.session.SessionEventListener;
import com.galsario.streamer.session.SessionImpl;
import com.galsario.streamer.session.SessionPermBundle;
import com.galsario.streamer.utils.NetworkUtils;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamerGlobal {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    public final static int RETRY_LIMIT = 4;
    public final static int RETRY_DELAY = 5;
    public final static int TIMEOUT_SECS = 10;

    @Keep
    private long nativePtr;

    /**
     * Created once in the constructor and holds the cmpt, chat, clipboard and command clients.
     * onSessionStart replaces its command client each time a session starts.
     */
    @Keep
    private final SessionImpl mSessionImpl;

    /**
     * Receives every upcall from native code. This class never replaces it.
     */
    private final StreamerCallback callback;
    private final Context context;
    /**
     * Holds the controller made by the latest createInputSink call, replacing any earlier one. It
     * stays null until native code opens an input channel.
     */
    private InputController inputSink;
    /**
     * Dereferenced without a null check in start, stop and createInputSink, so setAddon must come
     * before any of them.
     */
    private ProviderManager addon;
    /**
     * Read only when an input sink is created. Changing it later does not touch a controller that
     * already exists.
     */
    private boolean inputEnabled;

    /**
     * Local proxy started by startProxy and torn down by stop. While it is non-null, native code
     * talks to this loopback proxy and upstream changes are applied to it instead.
     */
    private ProxyServer h2wProxy;
    /**
     * Upstream HTTP proxy remembered by configHttpProxy. A null host or a port of -1 means none is
     * set, and startProxy chains it only when both are set.
     */
    private String proxyHost;
    private int proxyPort = -1;

    /**
     * Only the ordinal reaches native code through configFilePath, so reordering the constants
     * changes their meaning.
     */
    public enum ConfigFileType {
        REMOVE,
        CACHE,
        ROOT
    }

    public enum ChannelType {
        UNKNOWN,
        CONTROL,
        VIDEO,
        AUDIO,
        COMMAND,
        DATA,
        FILE,
        MIC,
        VOICE;

        /**
         * Ids 33 to 40 and 49 to 51 have mappings, and several ids share a type. For example, 34
         * and 35 both give VIDEO, while 41 or any id not listed gives UNKNOWN.
         */
        public static ChannelType fromChannelId(int id) {
            switch (id) {
                case 33:
                    return CONTROL;
                case 34:
                case 35:
                    return VIDEO;
                case 36:
                    return AUDIO;
                case 37:
                case 38:
                    return COMMAND;
                case 39:
                case 40:
                    return DATA;
                case 49:
                    return FILE;
                case 50:
                    return MIC;
                case 51:
                    return VOICE;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * Chooses which native send call sendMessage makes.
     */
    enum MessageType {
        CHAT, CMPT, SRSSETTING
    }

    /**
     * nativeSetContext returns an index into values(), so this order must match what native code
     * returns.
     */
    enum ContextState {
        IGNORE, VALID, INVALID
    }

    /**
     * Used both as the bind address of the local proxy and as the proxy address handed to native
     * code.
     */
    private static final String LOOPBACK_ADDRESS = "127.0.0.1";

    /**
     * Hands proxy settings to native code; configHttpProxy passes null and -1 to clear them.
     * Before initialize the call is dropped, although configHttpProxy has already remembered the
     * host and port.
     */
    private void configureProxy(String address, int port, String user, String password) {
        LOG.trace("addr:{} port:{} usr:{}", address, port, user);
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        nativeConfigProxy(address, port, user, password);
    }

    /**
     * Lets the app choose the video size, then packs it as width in the high 16 bits and height in
     * the low 16 bits. For example, 1920x1080 gives (1920<<16)|1080 = 125830200. A height above
     * 65535 would overflow into the width bits.
     */
    @Keep
    @androidx.annotation.WorkerThread
    private int onGetVideoSize(int width, int height) {
        Point p = callback.getVideoSize(width, height);
        LOG.debug("Session request {}x{} response {}x{}", width, height, p.x, p.y);

        return (p.x<<16) | p.y;
    }

    @Keep
    private void onInetConnectorReady(int port) {
        LOG.info("port:{}", port);
        callback.onInetConnectorReady2(port);
    }

    @Keep
    private void onRelayReady(int streamerId) {
        callback.onRelayReady2(streamerId);
    }

    /**
     * The native int is used directly as an index into ConnectionConfig.Event.values(). Any value
     * outside that range throws ArrayIndexOutOfBoundsException.
     */
    @Keep
    private void onRelayPing(int type) {
        LOG.trace("reason={}", type);
        ConnectionConfig.Event event = ConnectionConfig.Event.values()[type];
        callback.onRelayPing2(event);
    }

    @Keep
    private void onRelayNotification(String content) {
        callback.onRelayNotification2(content);
    }

    @Keep
    private void onRelayKeyExpire(int category, int streamerId, int token, String relayHost) {
        callback.onRelayKeyExpire2(category, streamerId, token, relayHost);
    }

    @Keep
    private void onRelayResponseContent(String response) {
        callback.onRelayResponseContent2(response);
    }

    @Keep
    private void onRequestAbort(long sessionId) {
        LOG.debug("Session {} request aborted", sessionId);
        callback.onRequestAbort2(sessionId);
    }

    @Keep
    private void onRequestPermission(long sessionId, int category, SessionPermBundle permission_bundle) {
        LOG.debug("Session {} request permission:{} bundle:<{}>", sessionId, category, permission_bundle);
        callback.onRequestPermission2(sessionId, category,permission_bundle);
    }

    @Keep
    private void onSessionAction(long sessionId, int category, int action, int share_timeout) {
        callback.onSessionAction2(sessionId, category, action, share_timeout);
    }

    /**
     * Turns the native SessionOption into a SessionInfo before notifying the callback. Record id
     * and master key are kept only for DESKTOP sessions; other session types get empty strings.
     */
    @Keep
    private void onSessionCreate(long sessionId, SessionOption option) {
        LOG.debug("Session {} created", sessionId);
        LOG.trace("option:{}", option);

        final String sessionTag;
        final String sessionKey;
        // sessionType arrives as an int, so it is compared with the DESKTOP ordinal rather than
        // with the enum.
        if (option.sessionType == SessionInfo.SessionType.DESKTOP.ordinal()) {
            sessionTag = TextUtils.isEmpty(option.cRecordId) ? "" : option.cRecordId;
            sessionKey = option.cMasterKey;
        } else {
            sessionTag = "";
            sessionKey = "";
        }
        // The local sessionTag, which holds the record id, goes to setRecordId. The local
        // sessionKey, which holds the master key, goes to setSessionTag. The relay key
        // cSRSRelayKey goes to setSessionKey.
        SessionInfo sessionInfo = new SessionInfo.Builder()
                .setId(sessionId)
                .setConnectionType(option.connType)
                .setAuthType(option.authType)
                .setSessionType(SessionInfo.SessionType.fromIndex(option.sessionType))
                .setDynamicResolution(option.dynamicResolution)
                .setPeerName(option.cName)
                .setPeerAccount(option.cSpid)
                .setPeerDisplayName(option.cDispName)
                .setPeer(option.cPermission)
                .setPeerUuid(option.cUUID)
                .setPeerDeviceType(option.cDeviceType)
                .setPeerVersion(option.cVersion)
                .setRecordId(sessionTag)
                .setRecorded(option.recorded)
                .setSessionTag(sessionKey)
                .setSessionKey(option.cSRSRelayKey)
                .build();

        callback.onSessionCreate2(sessionId, sessionInfo);
    }

    @Keep
    private void onSessionDestroy(long id) {
        LOG.debug("Session {} destroy", id);
        callback.onSessionDestroy2(id);
    }

    @Keep
    private void onSessionStart(long sessionId) {
        LOG.debug("Session {} start", sessionId);
        callback.onSessionStart2(sessionId);
        // Installs a new CommandClient on every session start, replacing the previous one. Only
        // the "reboot" command is acted on: it is serialized with Gson and sent to native code for
        // that session, then the app is told. Other commands are only logged.
        mSessionImpl.setCommandClient(new CommandClient() {
            @Override
            public void onCommand(long sessionId, CommandMessage message) {
                LOG.debug("id:{} message:{}", sessionId, message);

                if ("reboot".equals(message.command)) {
                    Gson gson = new Gson();
                    String payload = gson.toJson(message);
                    nativeSendSessionCommand(sessionId, payload);
                    callback.onSessionCommand(sessionId);
                }
            }
        });
    }

    @Keep
    private RemoteAudioPlayback createAudioPlayback(long sessionId, int channelId) {
        // For example, a channelId of 36 resolves to AUDIO before the callback is asked for a
        // source.
        ChannelType channelType = ChannelType.fromChannelId(channelId);
        LOG.debug("Session {} create AudioPlayback channelId:{}({})", sessionId, channelId, channelType);
        return new RemoteAudioPlayback(callback.getAudioSource(sessionId, channelType));
    }

    /**
     * ptr is the native sink handle wrapped by RemoteAudioSink. Returning null tells native code
     * that the app refused to attach the sink.
     */
    @Keep
    private RemoteAudioSink createAudioSink(long sessionId, int channelId, long ptr) {
        ChannelType channelType = ChannelType.fromChannelId(channelId);
        LOG.debug("Session {} create AudioSink channelId:{}({}) ptr:{}", sessionId, channelId, channelType, ptr);
        RemoteAudioSink audioSink = new RemoteAudioSink(ptr);
        if (!this.callback.attachAudioSink(sessionId, channelType, audioSink)) {
            return null;
        } else {
            return audioSink;
        }
    }

    /**
     * Builds a fresh InputController for each input channel and stores it in inputSink. The addon
     * supplies the view sink and the device callback used by the key filter.
     */
    @Keep
    private RemoteInputSink createInputSink(long sessionId, int channelId) {
        LOG.debug("Session {} create InputSink channelId:{}({})",
                sessionId, channelId, ChannelType.fromChannelId(channelId));

        final PackageCallback packageCallback = addon.getSystemDevice();
        final InputEventSink inputEventSink = addon.getInputDevice();
        inputSink = new InputController();
        inputSink.setViewSink(inputEventSink);
        // Special keys are handled here. CODE_ONE calls release() on the package callback and
        // reports the key as handled only if no exception was thrown. CODE_ZERO acquires a screen
        // wake lock. Every other key returns false.
        inputSink.setKeyListener(new InputCodes.EventFilter() {
            @Override
            public boolean test(final int key, long metaState) {
                if ( key == InputCodes.CODE_ONE ) {
                    LOG.info("Reboot device");
                    boolean reboot = false;
                    try {
                        packageCallback.release();
                        reboot = true;
                    } catch ( Exception e ) {
                        LOG.error("Failed to reboot device - {}", e.getMessage());
                    }
                    return reboot;
                }

                if ( key == InputCodes.CODE_ZERO ) {
                    LOG.info("Bring up device");
                    WakeLockManager.acquireScreenWakeLock(context);
                    return true;
                }

                return false;
            }
        });

        // Uses the value of inputEnabled at this moment.
        inputSink.setTouchpadMode(inputEnabled);
        // Takes the touch slop from the system so that small finger movement is not treated as a
        // drag.
        inputSink.setTouchSlop(ViewConfiguration.get(context).getScaledTouchSlop());
        // The app wraps the controller in its own EventTranslator, and native code receives that
        // translator inside a RemoteInputSink.
        EventTranslator target = callback.createInputSink2(sessionId, inputSink);
        return new RemoteInputSink(target);
    }

    @Keep
    private RemoteVideoSink createVideoSink(long sessionId, int channelId,
                                            long ptr, int width, int height,
                                            boolean isRotation, boolean isHEVC) {

        LOG.debug("Session {} create VideoSink channelId:{}({}) ptr:{}"
                        + " width:{} height:{} rotation:{} hevc:{}",
                sessionId, channelId, ChannelType.fromChannelId(channelId), ptr,
                width, height, isRotation, isHEVC);

        // The sink is returned to native code even when callback is null and nothing was attached.
        final RemoteVideoSink vsink = new RemoteVideoSink(ptr);
        if (callback != null) {
            callback.attachVideoSink(sessionId, vsink, width, height, isRotation, isHEVC);
        }
        return vsink;
    }

    @Keep
    private FileBridge createFileBridge(long sessionId) {
        LOG.trace("sessionId:{}", sessionId);
        // The app supplies the PropertyStore for this session, and FileBridge exposes it to native
        // code.
        final PropertyStore device = callback.getFileDevice(sessionId);
        return new FileBridge(device);
    }

    /**
     * Gives native code one host-address string per address that NetworkUtils reports. The list is
     * empty when there are none.
     */
    @Keep
    private List<String> getLocalAddressList() {
        final List<String> list = new ArrayList<>();
        final List<NetworkUtils.InterfaceAddress> deviceList = NetworkUtils.getAddresses();
        for (NetworkUtils.InterfaceAddress address : deviceList) {
            list.add(address.address.getHostAddress());
        }
        return list;
    }

    @Keep
    private void onSessionStop(long id, int reason) {
        LOG.debug("Session {} stop reason:{}", id, reason);

        // An out-of-range reason keeps REASON_UNKNOWN instead of failing. For example, 99 or -1
        // throws ArrayIndexOutOfBoundsException, which this catch handles.
        SessionController.StopReason stopReason = SessionController.StopReason.REASON_UNKNOWN;
        try {
            stopReason = SessionController.StopReason.values()[reason];
        } catch (IndexOutOfBoundsException ignored) {
        }

        this.callback.onSessionStop2(id, stopReason);
    }

    /**
     * Implemented by the owner of this object. Each native upcall above ends in one of these
     * methods, mostly the ones with the 2 suffix.
     */
    public interface StreamerCallback {
        void onInetConnectorReady2(int port);

        void onRelayReady2(int streamerId);

        void onRelayPing2(ConnectionConfig.Event type);

        void onRelayNotification2(String msg);

        void onRelayKeyExpire2(int category, int streamerId, int token, String relayHost);

        void onRelayResponseContent2(String content);

        Point getVideoSize(int width, int height);

        void onRequestAbort2(long sessionId);

        void onRequestPermission2(long sessionId, int category, @Nullable SessionPermBundle permission_bundle);

        void onSessionAction2(long sessionId, int category, int action, int share_timeout);

        void onSessionCreate2(long id, SessionInfo info);

        void onSessionDestroy2(long id);

        void onSessionStart2(long id);

        void onSessionStop2(long id, SessionController.StopReason reason);

        AudioSink getAudioSource(long sessionId, ChannelType channelType);

        boolean attachAudioSink(final long sessionId, final ChannelType channelType, final AudioSink sink);

        EventTranslator createInputSink2(final long sessionId, final InputController vInputSink);

        void attachVideoSink(final long sessionId, final VideoSink vSink, final int width, final int height, final boolean isRotation, final boolean isHEVC);

        void onSessionCommand(long sessionId);

        void onFileTransferLog(long sessionId, @NonNull SessionFileTransferLog log);

        PropertyStore getFileDevice(final long sessionId);

        void onSessionTracking(long sessionId, @NonNull DeviceInfo device);
    }

    static {
        try {
            System.loadLibrary("streamer-jni");
            nativeClassInitialize();
        } catch ( UnsatisfiedLinkError e ) {
            LOG.warn("Failed to load library.\n", e );
        }
    }

    /**
     * Registers the Context with native code before initialize, through a static native call that
     * does not need nativePtr. The returned int indexes ContextState; an out-of-range value leaves
     * the state INVALID, and the state is only logged.
     */
    public StreamerGlobal(Context context, StreamerCallback streamerCallback) {
        LOG.trace("");
        this.mSessionImpl = new SessionImpl();
        this.context = context;
        this.callback = streamerCallback;

        ContextState state = ContextState.INVALID;
        try {
            state = ContextState.values()[nativeSetContext(context)];
        } catch (IndexOutOfBoundsException e) {
            LOG.warn("Failed to set context - {}", e.getMessage() );
        }
        LOG.debug("Context verify {}", state);
    }

    /**
     * These three setters store clients on the shared SessionImpl instead of calling native code,
     * so they also work before initialize.
     */
    @androidx.annotation.Keep
    public void setCmptClient(CmptClient client) {
        this.mSessionImpl.setCmptClient(client);
    }

    @androidx.annotation.Keep
    public void setChatClient(SessionEventListener client) {
        this.mSessionImpl.setChatClient(client);
    }

    @androidx.annotation.Keep
    public void setClipboardClient(ClipSessionHandler client) {
        this.mSessionImpl.setClipboardClient(client);
    }

    public void configSessionPermission(long id, String data) {
        // data is logged with a 0x prefix because it is a hex string.
        LOG.trace("sessionId:{} hexPermission:0x{}", id, data);
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        nativeConfigSessionPermission(id, data);
    }

    public void configSessionPermissionFlags(long id, boolean file_tansfer, boolean clipboard,
                                             boolean fileTransferCamera, boolean fileTransferDesktop,
                                             boolean clipboardCopyOnPeer, boolean clipboardPasteOnPeer, boolean keystroke) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        nativeConfigSessionPermissionFlags(id, file_tansfer, clipboard,
                fileTransferCamera, fileTransferDesktop, clipboardCopyOnPeer, clipboardPasteOnPeer, keystroke);
    }

    /**
     * Needs both an address and a license key; if either is missing the call is skipped.
     * defaultHost is the resolved IP when the address is resolved and the host name otherwise.
     * Unresolved, hostname and defaultHost are therefore the same string. Category and tier are
     * sent as ordinals.
     */
    public void configRelayConnector(@NonNull ConnectionConfig config) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }
        if ((config.getAddress() == null) || (config.getLicenseKey() == null)) {
            LOG.error("relay address or key is null, ignored");
            return;
        }

        final String defaultHost = config.getAddress().getAddress() != null ?
                config.getAddress().getAddress().getHostAddress() : config.getAddress().getHostName();
        final String hostname = config.getAddress().getHostName();
        final int port = config.getAddress().getPort();
        nativeConfigRelayConnector(config.getCategory().ordinal(), config.getTier().ordinal(),
                config.getRegion(), config.getLicenseKey(), config.getAuthKey(),
                config.getSrsEnforceUrl(), config.getSrcEnforceUrl(),
                hostname, defaultHost, port,
                config.getSrcHost(), config.getSrcAddr(), config.getSrcPort(),
                config.isVerify(), config.getHeartbeat());
    }

    /**
     * When enableInet is set, the native connector starts on srsPort, with the native parameter
     * named ipv6 always passed as true. Otherwise the connector is stopped.
     */
    public void configInetConnector(SessionConfig config) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        if (config.enableInet) {
            nativeConfigInetConnector(config.srsPort, true);
        } else {
            nativeStopInetConnector();
        }
    }

    public void setSessionIdleTimeout(long timeoutSec) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        LOG.info("Session idle timeout {} secs", timeoutSec);
        nativeSetSessionIdleTimeout(timeoutSec);
    }

    public void setSessionLogId(long id, long logId) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        nativeSetSessionLogId(id, logId);
    }

    /**
     * Starts the add-on providers before the native engine, so they are running by the time native
     * code asks for devices.
     */
    public void start() {
        LOG.trace("");
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        addon.startProviders();
        nativeStart();
    }

    /**
     * Tears down in reverse order: providers, then the local proxy, then the native engine.
     * Clearing h2wProxy lets a later startProxy build a new one. The remembered upstream proxy is
     * kept.
     */
    public void stop() {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        addon.stopProviders();
        if (h2wProxy != null) {
            h2wProxy.stop();
            h2wProxy = null;
        }
        nativeStop();
    }

    /**
     * Sends the reason's ordinal, the same index onSessionStop uses to map a native reason back to
     * StopReason.
     */
    public void stopSession(long id, @NonNull SessionController.StopReason reason) {
        LOG.trace("sessionId:{} reason:{}", id, reason);
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }
        nativeStopSession(id, reason.ordinal());
    }

    public void sendSessionRequest(long id, int request) {
        LOG.debug("Send request {} for sessionId {}", request, id);
        nativeSendSessionRequest(id, request);
    }

    public void sendVoiceCallAction(long id, int actionType, int action) {
        LOG.trace("Send voiceCall actionType {} action {} for sessionId {}", actionType, action, id);
        nativeSendVoiceCallAction(id, actionType, action);
    }

    public void setRequestPermission(long id, int permission) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        nativeSetRequestPermission(id, permission);
    }

    public void sendArVideoEncoderStatus(long id, boolean status) {
        LOG.debug("Send ar mic status {} for sessionId {}", status, id);
        nativeSendArVideoEncoderStatus(id, status);
    }

    public void sendArMicStatus(long id, boolean status) {
        LOG.debug("Send ar mic status {} for sessionId {}", status, id);
        nativeSendArMicStatus(id, status);
    }

    public void sendArCaptureStatus(long id, boolean info) {
        LOG.debug("Send ar mic status {} for sessionId {}", info, id);
        nativeSendArCaptureStatus(id, info);
    }

    /**
     * Sends the type's ordinal, so the order of ConfigFileType matters.
     */
    public void configFilePath(final ConfigFileType type, final String rootpath, final String addOnPath) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        nativeConfigFilePath(type.ordinal(), rootpath, addOnPath);
    }

    /**
     * Does nothing while a local proxy is running. Otherwise it binds a plain (non-TLS) HTTP proxy
     * on loopback port 0, so the system picks a free port.
     */
    public void startProxy() {
        LOG.trace("");
        if (h2wProxy == null) {
            ProxyServer.Config pxyCfg = new ProxyServer.Config(LOOPBACK_ADDRESS, 0);
            pxyCfg.enableTls = false;
            try {
                // A random UUID string has five dash-separated groups of 8, 4, 4, 4 and 12 hex
                // characters. The username is the 8-character group and the password the
                // 12-character one. If this fails, the Config keeps its own defaults.
                String[] parts = UUID.randomUUID().toString().split("-");
                pxyCfg.username = parts[0];
                pxyCfg.password = parts[parts.length - 1];
            } catch ( Exception e ) {
                LOG.warn("Failed to generate random credential for H2W proxy - {}", e.getMessage());
            }
            if ((proxyHost != null) && (proxyPort != -1)) {
                LOG.debug("Config http proxy <{}:{}> for H2W proxy", proxyHost, proxyPort);
                pxyCfg.httpProxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                        new InetSocketAddress(proxyHost, proxyPort));
            }
            // Once the server has started, its actual port and the generated credentials are
            // handed to native code. They are dropped if the engine is not initialized.
            h2wProxy = new ProxyServer()
                    .setConfig(pxyCfg)
                    .start();
            configureProxy(LOOPBACK_ADDRESS, h2wProxy.getPort(), pxyCfg.username, pxyCfg.password);
        }
    }

    /**
     * An empty host, or a port outside 0 to 65535, means "clear". For example, port 70000 clears
     * any remembered proxy, and if none is remembered only a log line is written. A valid pair is
     * remembered for startProxy. It goes into the running local proxy's upstream, or straight to
     * native code when there is no local proxy. Username and password are used only in that direct
     * case.
     */
    public void configHttpProxy(String host, int port, String username, String password) {
        if (TextUtils.isEmpty(host) || port < 0 || port > 65535) {
            if ((proxyHost != null) && (proxyPort != -1)) {
                if (h2wProxy != null) {
                    ProxyServer.Config pxyCfg = h2wProxy.getConfig();
                    pxyCfg.httpProxy = null;
                    h2wProxy.setConfig(pxyCfg);
                    LOG.debug("Clear the http proxy <{}:{}> for H2W proxy", proxyHost, proxyPort);
                } else {
                    LOG.debug("Clear the http proxy <{}:{}>", proxyHost, proxyPort);
                    configureProxy(null, -1, null, null);
                }
                proxyHost = null;
                proxyPort = -1;
            } else {
                LOG.debug("proxy <{}:{}> invalid", host, port);
            }
        } else {
            proxyHost = host;
            proxyPort = port;
            if (h2wProxy != null) {
                ProxyServer.Config pxyCfg = h2wProxy.getConfig();
                pxyCfg.httpProxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                        new InetSocketAddress(host, port));
                h2wProxy.setConfig(pxyCfg);
                LOG.debug("Config http proxy <{}:{}> for H2W proxy", proxyHost, proxyPort);
            } else {
                configureProxy(host, port, username, password);
            }
        }
    }

    /**
     * Sends a raw policy key and value; configPolicyFlag uses SrsPolicy values as keys.
     */
    public void configPolicy(int type, int value) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        nativeConfigPolicy(type, value);
    }

    /**
     * Walks every SrsPolicy, but configPolicyFlag sends only CHAT and FILE_TRANSFER and ignores
     * the rest.
     */
    public void configPolicies(@NonNull SessionConfig option) {
        for (SrsPolicy srsPolicy : SrsPolicy.values()) {
            configPolicyFlag(srsPolicy, option);
        }
    }

    public void configPolicyFlag(final @NonNull SrsPolicy srsPolicy, final @NonNull SessionConfig option) {
        switch (srsPolicy) {
            case SRS_POLICY_CHAT:
                // Booleans are sent as 1 or 0. For example, enableChat=true sends (SRS_POLICY_CHAT
                // value, 1).
                int chatValue = option.enableChat ? 1 : 0;
                configPolicy(srsPolicy.getValue(), chatValue);
                break;
            case SRS_POLICY_FILE_TRANSFER:
                int fileTransferValue = option.enableFileTransfer ? 1 : 0;
                configPolicy(srsPolicy.getValue(), fileTransferValue);
                break;
            default:
                break;
        }
    }

    public void sendSrsSetting(long sessionId, String message) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }
        sendMessage(MessageType.SRSSETTING, sessionId, message);
    }

    public void sendCmptMessage(long sessionId, String message) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }
        sendMessage(MessageType.CMPT, sessionId, message);
    }

    public void sendChatMessage(long sessionId, String message) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }
        sendMessage(MessageType.CHAT, sessionId, message);
    }

    /**
     * Does no nativePtr check of its own; the three senders above perform it before routing here.
     */
    public void sendMessage(MessageType type, long sessionId, String message) {
        switch (type) {
            case CHAT:
                nativeSendChatMessage(sessionId, message);
                break;
            case CMPT:
                nativeSendCmptMessage(sessionId, message);
                break;
            case SRSSETTING:
                nativeSendSrsSetting(sessionId, message);
                break;
            default:
                break;
        }
    }

    public void sendClipboard(final long sessionId, final SessionClipData[] clips) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }
        nativeSendClipboard(sessionId, clips);
    }

    /**
     * Hands the whole ServerOption object to native code, which reads its fields.
     */
    public void configSessionManager(ServerOption option) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        nativeConfigSessionManager(option);
    }

    /**
     * Resetting nativePtr after native teardown turns every guarded method into a logged no-op
     * until initialize runs again.
     */
    public void deinitialize() {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }

        nativeDeinitialize();
        nativePtr = 0;
    }

    public void setAddon(ProviderManager addon) {
        this.addon = addon;
    }

    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }

    /**
     * Returns null until native code has created an input sink.
     */
    public InputController getInputSink() {
        return inputSink;
    }

    /**
     * Encodes the version string into a long and passes the trust store's native handle. A zero
     * return leaves the object uninitialized, as isInitialized reports.
     */
    public void initialize(String ver, @NonNull X509Store trustStore) {
        final long version = com.galsario.streamer.utils.DeviceInfo.encodeVersion(ver);
        nativePtr = nativeInitialize(version, trustStore.getNativeHandle());
    }

    public boolean isInitialized() {
        return nativePtr != 0;
    }

    public void setEnableCsr(long requestId, boolean enable) {
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }
        nativeSetEnableCSR(requestId, enable);
    }

    public void resumeSession(long sessionId) {
        LOG.trace("sessionId:{}", sessionId);
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }
        nativeResumeSession(sessionId);
    }

    public void pauseSession(long sessionId) {
        LOG.trace("sessionId:{}", sessionId);
        if (nativePtr == 0) {
            LOG.error("not initialized");
            return;
        }
        nativePauseSession(sessionId);
    }

    /**
     * Called from native code after a transfer. The log is stamped with the current time before
     * the callback gets it. Any exception is logged and swallowed, including a null filePath (new
     * File(null) throws NullPointerException) or a failure inside the callback.
     */
    @Keep
    private void sendSessionFileTransferLog(long sessionId, boolean isUpload, boolean isSuccess, String filePath, long fileSize, long transferredSize) {
        try {
            SessionFileTransferLog fileTransferLog = new SessionFileTransferLog.SessionFileTransferLogBuilder()
                    .setUpload(isUpload)
                    .setResult(isSuccess)
                    .setFile(new File(filePath))
                    .setFileSize(fileSize)
                    .setTransferSize(transferredSize)
                    .setTimeStamp(System.currentTimeMillis())
                    .build();
            callback.onFileTransferLog(sessionId, fileTransferLog);
        } catch (Exception e) {
            LOG.warn("Failed to generate file transfer log - {}", e.getMessage());
        }
    }

    /**
     * Device type is always set. The other fields are set only when non-empty, so empty strings
     * from native code leave the builder's defaults.
     */
    @Keep
    private void sendSessionTracking(long sessionId, String device_type, String uuid, String version, String spid, String display_name) {
        final DeviceInfo.DeviceInfoBuilder builder = new DeviceInfo.DeviceInfoBuilder()
                .setDeviceTypeString(device_type);

        if (!TextUtils.isEmpty(uuid))
            builder.setUdid(uuid);
        if (!TextUtils.isEmpty(version))
            builder.setVersion(version);
        if (!TextUtils.isEmpty(spid))
            builder.setSpid(spid);
        if (!TextUtils.isEmpty(display_name))
            builder.setDisplayName(display_name);

        callback.onSessionTracking(sessionId, builder.build());
    }

    /**
     * Returns the handle stored in nativePtr, or zero on failure.
     */
    private native long nativeInitialize(long ver, long trustStorePtr);

    private native static void nativeClassInitialize();

    private native void nativeSetEnableCSR(long id, boolean enable);

    private native void nativeDeinitialize();

    private native void nativeStart();

    private native void nativeStop();

    private native void nativeStopSession(long id, int reason);

    private native void nativeSendSessionRequest(long id, int request);

    private native void nativeSendArVideoEncoderStatus(long id, boolean status);

    private native void nativeSendArMicStatus(long id, boolean status);

    private native void nativeSendArCaptureStatus(long id, boolean status);

    private native void nativeSendSessionCommand(long id, String message);

    private native void nativeSendChatMessage(long id, String message );

    private native void nativeSendCmptMessage(long id, String message);

    private native void nativeSendClipboard(long id, SessionClipData[] clips);

    private native void nativeConfigSessionPermission(long id, String data);

    private native void nativeConfigSessionPermissionFlags(long id, boolean file_tansfer, boolean clipboard,
                                                           boolean fileTransferCamera, boolean fileTransferDesktop,
                                                           boolean clipboardCopyOnPeer, boolean clipboardPasteOnPeer, boolean keystroke);

    private native void nativeSetSessionIdleTimeout(long timeoutSec);

    private native void nativeSetSessionLogId(long id, long logId);

    private native void nativeSendSrsSetting(long id, String message);

    private native void nativeSendVoiceCallAction(long id, int actionType, int action);

    private native void nativeResumeSession(long id);

    private native void nativePauseSession(long id);

    private native void nativeConfigProxy(String address, int port, String user, String password);

    private native void nativeConfigPolicy(int key, int value);

    private native void nativeConfigFilePath(int type, String rootpath, String addOnPath);

    private native void nativeConfigSessionManager(ServerOption option);

    /**
     * configRelayConnector passes the tier ordinal as streamerId, and the src host, address and
     * port as the secondary fields.
     */
    private native void nativeConfigRelayConnector(int category, int streamerId, String region, String licenseKey,
                                                   String authKey, String srsEnforceUrl, String srcEnforceUrl,
                                                   String hostName, String defaultHost, int port,
                                                   String secondaryHostName, String secondaryHost, int secondaryPort,
                                                   boolean verifyChain,  int heartbeatSec);

    private native void nativeConfigInetConnector(int port, boolean ipv6);

    private native void nativeStopInetConnector();

    /**
     * Static so the constructor can call it before initialize. Its result is an index into
     * ContextState.
     */
    private native static int nativeSetContext(Context context);

    private native void nativeSetRequestPermission(long sessionId, int category);
}
