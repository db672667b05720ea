/*
 * Stand-in for the native remote-session engine libstreamer-jni behind
 * com.galsario.streamer.StreamerGlobal (its native methods). It keeps what it is configured
 * with, answers nativeSetContext/nativeInitialize as a loaded engine does, and after nativeStart
 * reports the configured relay and local connector ready through StreamerGlobal's own callbacks.
 * A driver (a test, the start) brings a remote session in with {@link #createSession},
 * {@link #requestPermission}, {@link #startSession}, {@link #sendChat}, {@link #sendCommand},
 * {@link #callVoice}, {@link #reportTransfer}, {@link #stopSession} and {@link #destroySession},
 * and asks for a relay ({@link #expireRelayKey}); it holds each file transfer session's file
 * bridge ({@link #getFileBridge}) and each session's channels ({@link #getChannel}) as the engine
 * does; stopping a session from the app ends it as
 * the engine would. It does no streaming. Registered for every test in robolectric.properties
 * (by class name).
 */
package com.galsario.stubs.engine;

import android.content.Context;

import com.galsario.streamer.ServerOption;
import com.galsario.streamer.SessionOption;
import com.galsario.streamer.clipboard.SessionClipData;
import com.galsario.streamer.device.FileBridge;
import com.galsario.streamer.session.SessionPermBundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "com.galsario.streamer.StreamerGlobal", isInAndroidSdk = false)
public class ShadowStreamerGlobal {
    /** Channel ids of the engine (StreamerGlobal.ChannelType.fromChannelId). */
    public static final int CHANNEL_CONTROL = 33;
    public static final int CHANNEL_VIDEO = 34;
    public static final int CHANNEL_AUDIO = 36;
    public static final int CHANNEL_MIC = 50;
    public static final int CHANNEL_VOICE = 51;

    private static final int SESSION_DESKTOP = 0;
    private static final int SESSION_FILE_TRANSFER = 3;
    private static final int CONTEXT_VALID = 1;

    private static final AtomicLong nextHandle = new AtomicLong(0x1000);

    @RealObject
    private Object realObject;

    private long engine;
    private long version;
    private long trustStore;
    private boolean started;
    private int relayStreamerId = -1;
    private int inetPort = -1;
    private ServerOption serverOption;
    private long idleTimeoutSecs;
    private String[] proxy;
    private final Map<Integer, Integer> policies = new LinkedHashMap<>();
    private final Map<String, String> rootPaths = new LinkedHashMap<>();
    private final Map<Long, SessionOption> sessions = new LinkedHashMap<>();
    private final Map<Long, FileBridge> fileBridges = new LinkedHashMap<>();
    /** The objects the app handed back for each session's channels, by channel id (null: declined). */
    private final Map<Long, Map<Integer, Object>> channels = new LinkedHashMap<>();
    /** Sessions whose stop was reported: the app's own stop of them is not reported again. */
    private final Set<Long> stopped = new HashSet<>();
    private final Map<Long, Integer> permissionAnswers = new LinkedHashMap<>();
    private final Map<Long, String> permissions = new LinkedHashMap<>();
    private final List<String> sentChat = new ArrayList<>();
    private final List<String> sentCommands = new ArrayList<>();
    /** Filled on the session's own threads (a CMPT session's shell output). */
    private final List<String> sentCmpt = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<SessionClipData[]> sentClips = new ArrayList<>();
    private final List<int[]> voiceCallActions = new ArrayList<>();
    private final List<Integer> sessionRequests = new ArrayList<>();

    @Implementation
    protected static void nativeClassInitialize() {
    }

    @Implementation
    protected static int nativeSetContext(Context context) {
        return CONTEXT_VALID;
    }

    @Implementation
    protected long nativeInitialize(long ver, long trustStorePtr) {
        version = ver;
        trustStore = trustStorePtr;
        engine = nextHandle.getAndIncrement();
        return engine;
    }

    @Implementation
    protected void nativeDeinitialize() {
        nativeStop();
        engine = 0;
    }

    /**
     * Reports the relay (when one is configured) and the local connector (when enabled) ready.
     */
    @Implementation
    protected void nativeStart() {
        started = true;
        if (relayStreamerId >= 0) {
            call("onRelayReady", ClassParameter.from(int.class, relayStreamerId));
        }
        if (inetPort >= 0) {
            call("onInetConnectorReady", ClassParameter.from(int.class, inetPort));
        }
    }

    /** Ends every live session, as the engine does when it stops. */
    @Implementation
    protected void nativeStop() {
        for (Long id : new ArrayList<>(sessions.keySet())) {
            endSession(id, 2);
        }
        started = false;
    }

    @Implementation
    protected void nativeStopSession(long id, int reason) {
        endSession(id, reason);
    }

    @Implementation
    protected void nativeConfigRelayConnector(int category, int streamerId, String region, String licenseKey,
                                              String authKey, String srsEnforceUrl, String srcEnforceUrl,
                                              String hostName, String defaultHost, int port,
                                              String secondaryHostName, String secondaryHost, int secondaryPort,
                                              boolean verifyChain, int heartbeatSec) {
        relayStreamerId = streamerId;
    }

    @Implementation
    protected void nativeConfigInetConnector(int port, boolean ipv6) {
        inetPort = port;
    }

    @Implementation
    protected void nativeStopInetConnector() {
        inetPort = -1;
    }

    @Implementation
    protected void nativeConfigSessionManager(ServerOption option) {
        serverOption = option;
    }

    @Implementation
    protected void nativeConfigProxy(String address, int port, String user, String password) {
        proxy = address == null ? null : new String[]{address, String.valueOf(port), user, password};
    }

    @Implementation
    protected void nativeConfigPolicy(int key, int value) {
        policies.put(key, value);
    }

    /** Types by ConfigFileType ordinal: 0 REMOVE, 1 CACHE, 2 ROOT. */
    @Implementation
    protected void nativeConfigFilePath(int type, String rootpath, String addOnPath) {
        if (type == 0) {
            rootPaths.remove(addOnPath);
        } else if (type == 2) {
            rootPaths.put(addOnPath, rootpath);
        }
    }

    @Implementation
    protected void nativeSetSessionIdleTimeout(long timeoutSec) {
        idleTimeoutSecs = timeoutSec;
    }

    @Implementation
    protected void nativeSetRequestPermission(long sessionId, int category) {
        permissionAnswers.put(sessionId, category);
    }

    @Implementation
    protected void nativeConfigSessionPermission(long id, String data) {
        permissions.put(id, data);
    }

    @Implementation
    protected void nativeSendChatMessage(long id, String message) {
        sentChat.add(message);
    }

    @Implementation
    protected void nativeSendCmptMessage(long id, String message) {
        sentCmpt.add(message);
    }

    @Implementation
    protected void nativeSendSessionCommand(long id, String message) {
        sentCommands.add(message);
    }

    @Implementation
    protected void nativeSendClipboard(long id, SessionClipData[] clips) {
        sentClips.add(clips);
    }

    /** Voice call action types and actions as the engine sends them to the peer. */
    @Implementation
    protected void nativeSendVoiceCallAction(long id, int actionType, int action) {
        voiceCallActions.add(new int[]{actionType, action});
    }

    @Implementation
    protected void nativeSendSessionRequest(long id, int request) {
        sessionRequests.add(request);
    }

    // ---- driver: what a remote peer does through the engine ----

    /** A peer connects: the engine creates the session and tells StreamerGlobal. */
    public long createSession(SessionOption option) {
        final long id = nextHandle.getAndIncrement();
        sessions.put(id, option);
        call("onSessionCreate", ClassParameter.from(long.class, id), ClassParameter.from(SessionOption.class, option));
        return id;
    }

    /** The peer asks this device for permission; the answer comes back through nativeSetRequestPermission. */
    public void requestPermission(long id, int category, SessionPermBundle bundle) {
        call("onRequestPermission", ClassParameter.from(long.class, id), ClassParameter.from(int.class, category),
                ClassParameter.from(SessionPermBundle.class, bundle));
    }

    /**
     * The engine opens the session's channels, then the session starts: for a desktop session it
     * asks for the video size (the peer wants width x height), then opens input (before video: the
     * app's video sink takes the input controller made before it), video, audio out, the peer's
     * audio in and the voice call's microphone uplink; a file transfer session gets its file bridge.
     */
    public void startSession(long id, int width, int height) {
        final int type = sessions.get(id).sessionType;
        if (type == SESSION_DESKTOP) {
            final int size = (Integer) call("onGetVideoSize", ClassParameter.from(int.class, width),
                    ClassParameter.from(int.class, height));
            open(id, CHANNEL_CONTROL, call("createInputSink", ClassParameter.from(long.class, id),
                    ClassParameter.from(int.class, CHANNEL_CONTROL)));
            open(id, CHANNEL_VIDEO, call("createVideoSink", ClassParameter.from(long.class, id), ClassParameter.from(int.class, CHANNEL_VIDEO),
                    ClassParameter.from(long.class, nextHandle.getAndIncrement()),
                    ClassParameter.from(int.class, size >>> 16), ClassParameter.from(int.class, size & 0xffff),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false)));
            call("createAudioSink", ClassParameter.from(long.class, id), ClassParameter.from(int.class, CHANNEL_AUDIO),
                    ClassParameter.from(long.class, nextHandle.getAndIncrement()));
            call("createAudioPlayback", ClassParameter.from(long.class, id), ClassParameter.from(int.class, CHANNEL_MIC));
            open(id, CHANNEL_VOICE, call("createAudioSink", ClassParameter.from(long.class, id), ClassParameter.from(int.class, CHANNEL_VOICE),
                    ClassParameter.from(long.class, nextHandle.getAndIncrement())));
        } else if (type == SESSION_FILE_TRANSFER) {
            fileBridges.put(id, (FileBridge) call("createFileBridge", ClassParameter.from(long.class, id)));
        }
        call("onSessionStart", ClassParameter.from(long.class, id));
    }

    /** The peer types a chat line: it goes to the session's chat client. */
    public void sendChat(long id, String text) {
        final Object sessionImpl = ReflectionHelpers.getField(realObject, "mSessionImpl");
        ReflectionHelpers.callInstanceMethod(sessionImpl, "onChatMessage",
                ClassParameter.from(long.class, id), ClassParameter.from(String.class, text));
    }

    /** The peer sends a command (such as "reboot") on the session's command channel. */
    public void sendCommand(long id, String command) {
        final Object sessionImpl = ReflectionHelpers.getField(realObject, "mSessionImpl");
        ReflectionHelpers.callInstanceMethod(sessionImpl, "onCommand",
                ClassParameter.from(long.class, id), ClassParameter.from(String.class, command));
    }

    /** The peer sends a message on a CMPT session's channel. */
    public void sendCmpt(long id, String message) {
        final Object sessionImpl = ReflectionHelpers.getField(realObject, "mSessionImpl");
        ReflectionHelpers.callInstanceMethod(sessionImpl, "onCmptMessage",
                ClassParameter.from(long.class, id), ClassParameter.from(String.class, message));
    }

    /** A file transfer of the session ended: the engine reports it with its direction and result. */
    public void reportTransfer(long id, boolean upload, boolean success, String path, long size) {
        call("sendSessionFileTransferLog", ClassParameter.from(long.class, id), ClassParameter.from(boolean.class, upload),
                ClassParameter.from(boolean.class, success), ClassParameter.from(String.class, path),
                ClassParameter.from(long.class, size), ClassParameter.from(long.class, success ? size : 0));
    }

    /** The relay key of a connection (category and tier ordinals) expired: the engine asks for a new relay. */
    public void expireRelayKey(int category, int tier) {
        call("onRelayKeyExpire", ClassParameter.from(int.class, category), ClassParameter.from(int.class, tier),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null));
    }

    /** The peer starts a voice call in the session: the engine's voice-call session action (32). */
    public void callVoice(long id) {
        call("onSessionAction", ClassParameter.from(long.class, id), ClassParameter.from(int.class, 32),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
    }

    /** The peer ends the session (reason is a StopReason ordinal). */
    public void stopSession(long id, int reason) {
        stopped.add(id);
        call("onSessionStop", ClassParameter.from(long.class, id), ClassParameter.from(int.class, reason));
    }

    public void destroySession(long id) {
        sessions.remove(id);
        channels.remove(id);
        fileBridges.remove(id);
        stopped.remove(id);
        call("onSessionDestroy", ClassParameter.from(long.class, id));
    }

    private void endSession(long id, int reason) {
        if (sessions.containsKey(id) && !stopped.contains(id)) {
            stopSession(id, reason);
            destroySession(id);
        }
    }

    private void open(long id, int channel, Object sink) {
        channels.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(channel, sink);
    }

    private Object call(String method, ClassParameter<?>... args) {
        return ReflectionHelpers.callInstanceMethod(realObject, method, args);
    }

    // ---- what the engine was told ----

    public boolean isStarted() {
        return started;
    }

    public long getVersion() {
        return version;
    }

    public long getTrustStore() {
        return trustStore;
    }

    public ServerOption getServerOption() {
        return serverOption;
    }

    public long getIdleTimeoutSecs() {
        return idleTimeoutSecs;
    }

    /** address, port, user, password of the proxy the engine goes through, or null. */
    public String[] getProxy() {
        return proxy;
    }

    public Map<Integer, Integer> getPolicies() {
        return policies;
    }

    /** Root paths offered for file transfer, by name. */
    public Map<String, String> getRootPaths() {
        return rootPaths;
    }

    public Integer getPermissionAnswer(long id) {
        return permissionAnswers.get(id);
    }

    public String getPermission(long id) {
        return permissions.get(id);
    }

    /** The file bridge the engine holds for a started file transfer session, or null. */
    public FileBridge getFileBridge(long id) {
        return fileBridges.get(id);
    }

    /** The app's object for a channel of the session (an input, video or audio sink), or null. */
    public Object getChannel(long id, int channel) {
        return channels.getOrDefault(id, Map.of()).get(channel);
    }

    public boolean hasSession(long id) {
        return sessions.containsKey(id);
    }

    public List<String> getSentChat() {
        return sentChat;
    }

    public List<String> getSentCommands() {
        return sentCommands;
    }

    public List<String> getSentCmpt() {
        return sentCmpt;
    }

    public List<SessionClipData[]> getSentClips() {
        return sentClips;
    }

    /** Each entry is {actionType, action}. */
    public List<int[]> getVoiceCallActions() {
        return voiceCallActions;
    }

    public List<Integer> getSessionRequests() {
        return sessionRequests;
    }
}
