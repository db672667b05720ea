/*
 * Runs one streaming session on top of BaseSession. It builds audio capture and encoding for each
 * channel, relays voice call actions between a VoiceCallClient and the peer, pushes session mode
 * and frame-rate settings to the native streamer as JSON, and forwards chat, clipboard and
 * file-transfer events. Feature flags and file counters gathered during a run are reset in start
 * and turned into tracking items by getTrackingItems. Setters such as setInputDispatcher,
 * setVideoCapture, setContext and setArSession must run before the methods that read those fields.
 * finish tears down audio, the voice call, the wake lock and the listeners in a fixed order before
 * handing off to BaseSession.
 */
package com.galsario.streamer.session;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.galsario.fulong.task.FulongTask;
import com.galsario.media.audio.AudioDecoderBase;
import com.galsario.media.audio.AudioEncoder;
import com.galsario.media.audio.AudioSink;
import com.galsario.media.audio.BaseAudioPlayer;
import com.galsario.media.audio.OpusDecoder;
import com.galsario.media.audio.OpusEncoder;
import com.galsario.media.audio.PlayerImplSLES;
import com.galsario.media.celt.EncoderImplCelt;
import com.galsario.media.opus.EncoderImplOpus;
import com.galsario.media.video.VideoEncoder;
import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.clipboard.ClipSink;
import com.galsario.streamer.clipboard.SessionClipData;
import com.galsario.streamer.device.AudioCapture;
import com.galsario.streamer.device.AudioSession;
import com.galsario.streamer.device.InputController;
import com.galsario.streamer.device.VideoSurfaceController;
import com.galsario.streamer.overlay.OverlayModes;
import com.galsario.streamer.overlay.OverlayWindowController;
import com.galsario.streamer.service.AudioFocusManager;
import com.galsario.streamer.service.DeviceInfo;
import com.galsario.streamer.service.SessionFileTransferLog;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.WakeLockManager;
import com.galsario.streamer.session.voip.VoiceCallController;
import com.galsario.streamer.tracking.SessionEntry;
import com.galsario.utils.observable.ObservableList;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamerSession extends BaseSession implements
        BaseSession.UrlListener,
        BaseSession.TrackingSource,
        Session,
        SessionEventListener,
        SessionFileTransferLog.TransferLogListener,
        ClipSink,
        VoiceCallHolder {
    private static final Logger log = LoggerFactory.getLogger("ST-SRS");

    /**
     * Holds one AudioSession per channel. A second startCapture for the same channel replaces the
     * entry, and finish empties the map. setVoiceGranted and onVoiceAction look up the VOICE entry
     * here, so they find nothing until startCapture has run for VOICE.
     */
    private final Map<StreamerGlobal.ChannelType, AudioSession> captures = new HashMap<>();

    // feature that available during the session for tracking usage
    private final Set<SessionFeature> features = new HashSet<>();

    /**
     * Each constant is recorded through addFeature and turned into a tracking entry in
     * getTrackingItems.
     */
    public enum SessionFeature {
        CHAT,
        FILE,
        PEN,
        POINTER,
        AR_CORE_SUPPORT,
        AR_PAUSE_MODE,
        AR_ANNOTATION_ARROWS,
        AR_ANNOTATION_LINES,
        VOICE_CALL,
    }

    /**
     * Because features is a set, recording the same feature twice has no extra effect. A feature
     * stays recorded until start clears the set.
     */
    public void addFeature(SessionFeature feature) {
        features.add(feature);
    }

    /**
     * Holds only the AUDIO-channel session. pauseIfRunning and resumeIfPaused mute and unmute it,
     * the voice call listener mutes it during a call, and finish detaches its encoder.
     */
    private AudioSession captureDevice;
    /**
     * Created once and never replaced. setService fills in the manager, and finish abandons focus
     * only if a manager was set.
     */
    private final AudioFocusManager.AudioFocusManagerHolder audioFocusHolder = new AudioFocusManager.AudioFocusManagerHolder();
    /**
     * The wake lock is acquired in start and released in finish. Both steps are skipped while no
     * pipeline has been set.
     */
    private WakeLockManager pipeline;
    private ChatLog chatLog;
    /**
     * Successful uploads are appended by onLog, and finish empties the list.
     */
    private final ObservableList<SessionFileTransferLog> logObservable;
    private boolean arSession = false;
    private VoiceCallClient voiceCallClient;
    /**
     * Read by start, which records VOICE_CALL for AR sessions only when this flag is set.
     */
    private boolean voiceGranted = false;
    private VoiceCallController voipController;
    /**
     * Stays -1 until the first setSessionMode call. isOverlayEnabled passes this value to
     * OverlayModes.
     */
    private int sessionMode = -1;
    private int fps;
    /**
     * May be null. SessionParams is serialized with a default Gson, which leaves null fields out
     * of the JSON.
     */
    private Integer maxFps;
    private ActionListener actionListener;
    private SessionIdListener sessionIdListener;
    private InputController inputDispatcher;
    private VideoSurfaceController videoCapture;
    /**
     * Holds the AudioDecoderBase that createAudioEncoder builds with opusFactory. finish closes it
     * and sets it back to null.
     */
    private AudioDecoderBase audioEncoder;
    /**
     * The player created in createAudioEncoder. It is shared with the voice call client, so finish
     * closes it through the client when the client holds it.
     */
    private BaseAudioPlayer pcmSource;
    private boolean copyPasteEnabled = true;
    /**
     * Both counters are reset in start and reported by getTrackingItems only when the FILE feature
     * was recorded.
     */
    private int fileSuccessCount;
    private int fileFailureCount;
    /**
     * When set, setPermission enables control only if the peer holds the matching permission.
     * restrictKeyStroke works the same way for keystrokes.
     */
    private boolean restrictControl = false;
    private boolean restrictKeyStroke = false;
    private Context context;

    /**
     * Both the local copy-paste flag and peer permission 19 must hold. Otherwise onClips drops
     * outgoing clipboard data.
     */
    private boolean isClipboardAllowed() {
        return copyPasteEnabled && permission.hasPermission(19);
    }

    /**
     * If no client exists yet, the rejection goes straight through voiceCallDelegate, so the peer
     * still receives a reject action.
     */
    private void endVoiceCall(int rejectReason) {
        log.trace("");
        if (voiceCallClient != null) {
            voiceCallClient.reject(rejectReason);
        } else {
            voiceCallDelegate.reject(rejectReason);
        }
    }

    public boolean isVoiceCallAllowed() {
        return copyPasteEnabled && permission.hasPermission(18);
    }

    /**
     * Maps a codec to an encoder that writes into the given sink. OPUS uses OpusEncoder on API 29
     * (Android 10) and later and EncoderImplOpus before that. Any other codec yields null.
     * startCapture relies on this factory, and tests can swap it through setEncoderFactory.
     */
    private AudioSink.Creator<AudioEncoder> encoderFactory = new AudioSink.Creator<AudioEncoder>() {
        @Override
        public AudioEncoder create(AudioSink.Codec category, AudioSink output) {
            switch (category) {
                case CELT: {
                    return new EncoderImplCelt(output);
                }
                case OPUS: {
                    return (Build.VERSION.SDK_INT >= 29) ? new OpusEncoder(output) : new EncoderImplOpus(output);
                }
                default:
                    return null;
            }
        }
    };

    /**
     * Builds the playback chain: a player from pcmFactory, then an object from opusFactory that
     * feeds it. Both are opened, and the returned object may be null. If either factory is null,
     * nothing is built and the method returns whatever audioEncoder already holds.
     */
    public AudioSink createAudioEncoder(StreamerGlobal.ChannelType channel) {
        log.trace("ch:{}", channel);
        if (opusFactory != null && pcmFactory != null) {
            // pcmFactory ignores both arguments, so passing null as the output is accepted.
            this.pcmSource = pcmFactory.create(AudioSink.Codec.PCM, null);
            switch (channel) {
                case AUDIO:
                    this.audioEncoder = opusFactory.create(AudioSink.Codec.CELT, pcmSource);
                    break;
                case VOICE:
                case MIC:
                    this.audioEncoder = opusFactory.create(AudioSink.Codec.OPUS, pcmSource);
                    break;
            }
            // The player is opened even when opusFactory returned no object.
            pcmSource.open();

            if (audioEncoder != null) {
                audioEncoder.open();
            }

            // Incoming audio starts muted either way. Outside AR the player itself is muted. In AR
            // the player is left as is, and muting goes through the voice client below, when one
            // exists.
            if (!isArSession()) {
                // mute by default
                pcmSource.setMuted(true);
            }

            if (voiceCallClient != null) {
                voiceCallClient.setPlayer(pcmSource);

                // Mute the player to suppress all incoming audio data
                // ,as soon as the player is constructed.
                if (isArSession()) {
                    voiceCallClient.setPlayerMute(true);
                }
            }
        }
        return audioEncoder;
    }

    /**
     * Only OPUS produces an object. Every other codec logs a warning and returns null. Tests can
     * replace this factory through setOpusFactory.
     */
    private AudioSink.Creator<AudioDecoderBase> opusFactory = new AudioSink.Creator<AudioDecoderBase>() {
        @Override
        public AudioDecoderBase create(AudioSink.Codec category, AudioSink output) {
            if (category == AudioSink.Codec.OPUS) {
                return new OpusDecoder(output);
            } else {
                log.warn("Not supported category {}", category);
                return null;
            }
        }
    };

    /**
     * Returns a new, unmuted player on every call, whatever codec and output are passed in.
     */
    private AudioSink.Creator<BaseAudioPlayer> pcmFactory = new AudioSink.Creator<BaseAudioPlayer>() {
        @Override
        public BaseAudioPlayer create(AudioSink.Codec category, AudioSink output) {
            return new PlayerImplSLES().setMuted(false);
        }
    };

    /**
     * A null factory leaves chatLog null. Every chat-log call in this class checks for that, so
     * chat still works without a transcript.
     */
    public StreamerSession(StreamerGlobal jni,
            SessionController.SessionCallback callback,
            SessionInfo info,
            ChatLog.ChatLogFactory factory
    ) {
        super(jni, callback, info);
        // a null factory leaves chat logging disabled
        if (factory != null) this.chatLog = factory.create();
        logObservable = new ObservableList<>(this);
    }

    public com.galsario.utils.observable.ObservableList<SessionFileTransferLog> getLogObservable() {
        return logObservable;
    }

    public boolean isArSession() {
        return arSession;
    }

    /**
     * Receives call-state changes from the client built in getVoiceCallClient. Accepting a call
     * records the VOICE_CALL feature, mutes AUDIO capture and starts a duration task of kind 1
     * with zero seconds. Ending a call unmutes capture and reports the real duration as kind 2.
     */
    private final VoiceCallClient.CallHandler.CallHandlerDelegate voiceCallListener = new VoiceCallClient.CallHandler.CallHandlerDelegate() {
        @Override
        public void onCallEnded() {
            log.trace("");

            setCaptureMuted(false);

            if (voiceCallClient != null && voiceCallClient.isInCall()) {
                // The start time is read on the SystemClock.uptimeMillis clock. For example, a
                // start at 5400 ms and a current value of 125000 ms give 119600 ms, which
                // toSeconds truncates to 119.
                long durationSeconds = TimeUnit.MILLISECONDS.toSeconds(SystemClock.uptimeMillis() - voiceCallClient.getStatus().getStartTime());
                TaskFactory taskFactory = getFactory();
                FulongTask task = null;
                if (taskFactory != null) {
                    task = taskFactory.createDurationTask(info, info.logId, durationSeconds, 2);
                }
                if (task != null) {
                    task.start();
                }
            }

            // Release VoiceClient
            voiceCallClient = null;
            // Passes the event on to the delegate's base implementation after the local cleanup.
            super.onCallEnded();
        }

        @Override
        public void onCallAccepted() {
            log.trace("");
            addFeature(SessionFeature.VOICE_CALL);

            // AUDIO capture stays muted for as long as the call lasts. onCallEnded unmutes it.
            setCaptureMuted(true);

            TaskFactory taskFactory = getFactory();
            FulongTask task = null;
            if (taskFactory != null)
                task = taskFactory.createDurationTask(info, info.logId, 0L, 1);

            if (task != null) task.start();
            super.onCallAccepted();
        }

        @Override
        public void onIncomingCall(long callId) {
            super.onIncomingCall(callId);
        }

        @Override
        public void onAudioMuteChanged(boolean mute) {
            super.onAudioMuteChanged(mute);
        }

        @Override
        public void onMicMuteChanged(boolean mute) {
            super.onMicMuteChanged(mute);
        }
    };

    /**
     * Creates the client on first use, wired to voiceCallDelegate, the audio focus holder and
     * voiceCallListener. Later calls return the same instance until a call ends and clears it.
     */
    @VisibleForTesting
    public VoiceCallClient getVoiceCallClient() {
        if (voiceCallClient == null) {
            // Lazy init
            voiceCallClient = new VoiceCallClient(voiceCallDelegate)
                    .setServiceHolder(audioFocusHolder)
                    .setCallListener(voiceCallListener);
        }
        return voiceCallClient;
    }

    @Override
    public VoiceCallClient get() {
        return voiceCallClient;
    }

    // voice call actions sent to the peer: 2 accept, 3 reject, 4 hang up, 5 mic state
    private final VoiceCallClient.CallHandler voiceCallDelegate = new VoiceCallClient.CallHandler() {

        @Override
        public void reject(int code) {
            streamer.sendVoiceCallAction(getInfo().sessionId, 3, code);
        }

        @Override
        public void setMute(boolean mute) {
            // A muted mic is sent as 0 and an open mic as 1. onVoiceAction reads the peer's mic
            // state with the same meaning, where 0 means muted.
            streamer.sendVoiceCallAction(getInfo().sessionId, 5, mute ? 0 : 1);
        }

        @Override
        public long getCallId() {
            // The call is identified by the session id, so each session carries at most one call
            // id.
            return getInfo().sessionId;
        }

        @Override
        public void accept() {
            streamer.sendVoiceCallAction(getInfo().sessionId, 2, 0);
        }

        @Override
        public void hangup() {
            streamer.sendVoiceCallAction(getInfo().sessionId, 4, 1);
        }
    };

    /**
     * Draw types 3, 0 and 2 map to session modes 0, 1 and 2, and any other type is ignored. For
     * example, type 2 records POINTER, sends mode 2 and enables annotations. The mode is sent even
     * when no input dispatcher has been set.
     */
    public void handleDrawAction(int type) {
        switch (type) {
            case 3:
                setSessionMode(0);
                if (inputDispatcher != null)
                    inputDispatcher.setAnnotationEnabled(false);
                break;
            case 0:
                addFeature(SessionFeature.PEN);
                setSessionMode(1);
                if (inputDispatcher != null)
                    inputDispatcher.setAnnotationEnabled(true);
                break;
            case 2:
                addFeature(SessionFeature.POINTER);
                setSessionMode(2);
                if (inputDispatcher != null)
                    inputDispatcher.setAnnotationEnabled(true);
                break;
        }
    }

    /**
     * Every settings message carries the full SessionParams, built from the current mode, fps and
     * maxFps. The native side therefore always receives all three values together.
     */
    public void setSessionMode(int mode) {
        this.sessionMode = mode;
        SessionParams p = new SessionParams(mode, this.fps, this.maxFps);
        String settings = new Gson().toJson(p);
        streamer.sendSrsSetting(info.sessionId, settings);
    }

    public boolean isOverlayEnabled() {
        return OverlayModes.isVisible(sessionMode);
    }

    public void dispatchAction(int origin, int action) {
        if (actionListener != null) actionListener.onAction(origin, action);
    }

    public void notifySessionId(long sessionId) {
        if (sessionIdListener != null) sessionIdListener.onSessionId(sessionId);
    }

    public void setCopyPasteEnabled(boolean enabled) {
        log.debug("CopyPaste {}", enabled);
        copyPasteEnabled = enabled;
    }

    /**
     * Unlike setFps, this also sends the settings at once.
     */
    public void updateFps(int fps) {
        this.fps = fps;
        SessionParams p = new SessionParams(sessionMode, this.fps, this.maxFps);
        String settings = new Gson().toJson(p);
        streamer.sendSrsSetting(info.sessionId, settings);
    }

    /**
     * Unlike setMaxFps, this also sends the settings at once. A null value is left out of the
     * JSON.
     */
    public void updateMaxFps(Integer maxFps) {
        this.maxFps = maxFps;
        SessionParams p = new SessionParams(sessionMode, this.fps, this.maxFps);
        String settings = new Gson().toJson(p);
        streamer.sendSrsSetting(info.sessionId, settings);
    }

    /**
     * The controller is dropped if setInputDispatcher has not run yet, so that call must come
     * first.
     */
    public void setOverlayController(OverlayWindowController controller) {
        if (inputDispatcher != null) {
            inputDispatcher.setAnnotationSink(controller);
        }
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * AUDIO captures stereo at 48 kHz with 480 frames per buffer and a CELT encoder. VOICE
     * captures mono with 960 frames and an OPUS encoder. Any other channel gets a null encoder.
     * The session built here becomes captureDevice for AUDIO. For VOICE it goes to the voice
     * client, if one exists, and is otherwise picked up from captures in onVoiceAction.
     */
    public void startCapture(StreamerGlobal.ChannelType channel, @NonNull AudioCapture capture, AudioSink sink) {
        AudioEncoder encoder = null;
        if (StreamerGlobal.ChannelType.AUDIO.equals(channel)) {

            if (capture.isAvailable()) {
                // 480 frames at 48000 Hz is 10 ms per buffer. The sample width is 32 bits when the
                // capture reports itself available and 16 bits otherwise.
                capture.setFormat(48000, 32, 480, 2);
            } else {
                capture.setFormat(48000, 16, 480, 2);
            }
            encoder = encoderFactory.create(AudioSink.Codec.CELT, sink);
        }

        if (StreamerGlobal.ChannelType.VOICE.equals(channel)) {

            // Opus parameters: sample rate:48000 sample format:16 frames:960 channel:1
            capture.setFormat(48000, 16, 960, 1);
            encoder = encoderFactory.create(AudioSink.Codec.OPUS, sink);
        }

        AudioSession audioSession = new AudioSession.AudioSessionBuilder()
                .setArSession(isArSession())
                .setChannel(channel)
                .setCapture(capture)
                .setEncoder(encoder)
                .build();

        if (StreamerGlobal.ChannelType.AUDIO.equals(channel)) {
            captureDevice = audioSession;
        } else if (StreamerGlobal.ChannelType.VOICE.equals(channel)) {
            if (voiceCallClient != null) {
                voiceCallClient.setAudioController(audioSession);
            }
        }

        captures.put(channel, audioSession);
    }

    @Override
    public VoiceCallController getController() {
        return voipController;
    }

    public StreamerSession setService(AudioFocusManager service) {
        audioFocusHolder.setManager(service);
        return this;
    }

    /**
     * AUDIO mutes the capture, and VOICE mutes the call microphone. Any other channel, or VOICE
     * without a client, is ignored.
     */
    public void setChannelMuted(boolean muted, StreamerGlobal.ChannelType channel) {
        if (StreamerGlobal.ChannelType.AUDIO.equals(channel)) {
            setCaptureMuted(muted);
        } else if (StreamerGlobal.ChannelType.VOICE.equals(channel)) {
            if (voiceCallClient != null) {
                voiceCallClient.setMicMute(muted);
            }
        }
    }

    public void setSessionIdListener(SessionIdListener listener) {
        this.sessionIdListener = listener;
    }

    /**
     * The peer name falls back to the account when the display name is null or empty, which
     * TextUtils.isEmpty treats alike.
     */
    @Override
    public boolean updateTracking(DeviceInfo info) {
        boolean result = super.updateTracking(info);
        SessionInfo sessionInfo = getInfo();
        if (chatLog != null) {
            chatLog.setPeerName(TextUtils.isEmpty(sessionInfo.peerDisplayName) ? sessionInfo.peerAccount : sessionInfo.peerDisplayName);
        }
        return result;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @VisibleForTesting
    public void setOpusFactory(AudioSink.Creator<AudioDecoderBase> opusFactory) {
        this.opusFactory = opusFactory;
    }

    @Override
    public void stop(SessionController.StopReason reason) {
        super.stop(reason);
    }

    @VisibleForTesting
    public void setEncoderFactory(AudioSink.Creator<AudioEncoder> encoderFactory) {
        this.encoderFactory = encoderFactory;
    }

    /**
     * Features and file counters are cleared before super.start, so tracking covers only this run.
     * In AR the call starts at once if a client exists. The wake lock is acquired before the base
     * class starts the session.
     */
    @Override
    public void start() {
        log.trace("");
        if (captureDevice != null) {
            captureDevice.refresh();
        }

        // clear all previous recorded features and log for new session
        features.clear();
        fileSuccessCount = 0;
        fileFailureCount = 0;

        if (isArSession()) {
            if (voiceCallClient != null) {
                voiceCallClient.startCall();
            }

            if (this.voiceGranted) {
                addFeature(SessionFeature.VOICE_CALL);
            }
        }

        // A session request with code 4 is sent only when the peer explicitly lacks control.
        if (info.hasControl == Boolean.FALSE) {
            streamer.sendSessionRequest(info.sessionId, 4);
        }
        if (pipeline != null) {
            pipeline.acquire();
        }
        super.start();
    }

    /**
     * Stores the value only. The next settings message carries it.
     */
    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setInputDispatcher(@NonNull InputController dispatcher) {
        this.inputDispatcher = dispatcher;
    }

    /**
     * Turning AR on creates a client once, if none exists. Turning AR off leaves an existing
     * client in place.
     */
    public void setArSession(boolean isARSession) {
        this.arSession = isARSession;
        if (isARSession && voiceCallClient == null) {
            (voiceCallClient = new VoiceCallClient(voiceCallDelegate))
                    .setServiceHolder(audioFocusHolder);
        }
    }

    public void setMaxFps(Integer maxFps) {
        this.maxFps = maxFps;
    }

    /**
     * FILE is recorded for every transfer log, whatever its result.
     */
    @Override
    public void onLog(SessionFileTransferLog log) {
        addFeature(SessionFeature.FILE);
        if (log.result) {
            if (log.upload) {
                fileSuccessCount += 1;
                logObservable.add(log);
            } else {
                fileFailureCount += 1;
            }
        }
    }

    /**
     * Ignored until setVideoCapture has provided a controller.
     */
    public void setOrientation(int orientation) {
        log.trace("orientation:{}", orientation);
        if (videoCapture != null) {
            videoCapture.onOrientationChanged(orientation);
        }
    }

    /**
     * CHAT is recorded even when no chat log exists.
     */
    @Override
    public void onMessage(long timeStamp, String message) {
        if (chatLog != null) chatLog.addReceived(timeStamp, message);
        addFeature(SessionFeature.CHAT);
    }

    public interface SessionConstants {
        int VALUE_1 = 29;
        int VALUE_2 = 32;
        int VALUE_3 = 23;
        int VALUE_4 = 7;

        @Retention(RetentionPolicy.SOURCE)
        @interface IntDefinition {
        }
    }

    /**
     * Receives the values passed to dispatchAction, while one is set. finish clears it.
     */
    public interface ActionListener {
        void onAction(int origin, int action);
    }

    public interface SessionIdListener {
        void onSessionId(long sessionId);
    }

    @VisibleForTesting
    public void setPcmFactory(AudioSink.Creator<BaseAudioPlayer> pcmFactory) {
        this.pcmFactory = pcmFactory;
    }

    /**
     * Asks the chat log to report its transcript to the given url. When the report completes, a
     * result task records success or failure. Session request 10 is sent right away, whether or
     * not the report has finished or a chat log exists.
     */
    @Override
    public void onUrl(String url) {
        if (chatLog != null) {
            chatLog.report(url, new ChatLog.ChatLogCallback() {
                @Override
                public void onReported(ChatLog log, boolean result) {
                    // The callback's parameter is named log and hides the class logger, hence the
                    // qualified name.
                    StreamerSession.log.debug("ChatTranscript report result:{}", result);
                    TaskFactory taskFactory = getFactory();
                    FulongTask task = null;
                    if (taskFactory != null) {
                        task = taskFactory.createResultTask(info, info.logId, result);
                    }
                    if (task != null) task.start();
                }
            });
        } else {
            log.warn("ChatTranscript not created");
        }

        streamer.sendSessionRequest(info.sessionId, 10);
    }

    public void setRestrictKeyStroke(boolean restrictKeyStroke) {
        this.restrictKeyStroke = restrictKeyStroke;
    }

    /**
     * Returns an empty list when no feature was recorded. Each recorded feature adds one enabled
     * entry, and FILE also adds two counts. For example, CHAT and FILE with counters 2 and 0 give
     * four items: enabled 6, enabled 7, count 8 with value 2, and count 9 with value 0.
     */
    @Override
    public List<SessionEntry.SessionItem> getTrackingItems() {
        List<SessionEntry.SessionItem> items = new ArrayList<>();
        if (!features.isEmpty()) {
            // Add EnabledEntry for Captured Event
            if (features.contains(SessionFeature.CHAT))
                items.add(new SessionEntry.SessionEnabledEntry(6, true));
            if (features.contains(SessionFeature.FILE)) {
                items.add(new SessionEntry.SessionEnabledEntry(7, true));
                items.add(new SessionEntry.SessionCountEntry(8, fileSuccessCount));
                items.add(new SessionEntry.SessionCountEntry(9, fileFailureCount));
            }
            if (features.contains(SessionFeature.PEN))
                items.add(new SessionEntry.SessionEnabledEntry(3, true));
            if (features.contains(SessionFeature.POINTER))
                items.add(new SessionEntry.SessionEnabledEntry(4, true));
            if (features.contains(SessionFeature.AR_CORE_SUPPORT))
                items.add(new SessionEntry.SessionEnabledEntry(10, true));
            if (features.contains(SessionFeature.AR_PAUSE_MODE))
                items.add(new SessionEntry.SessionEnabledEntry(11, true));
            if (features.contains(SessionFeature.AR_ANNOTATION_ARROWS))
                items.add(new SessionEntry.SessionEnabledEntry(12, true));
            if (features.contains(SessionFeature.AR_ANNOTATION_LINES))
                items.add(new SessionEntry.SessionEnabledEntry(3, true));
            if (features.contains(SessionFeature.VOICE_CALL))
                items.add(new SessionEntry.SessionEnabledEntry(5, true));
        }
        return items;
    }

    public void setRestrictControl(boolean restrictControl) {
        this.restrictControl = restrictControl;
    }

    /**
     * Reverses pauseIfRunning: AUDIO capture is unmuted and the voice client's audio is stopped.
     */
    @Override
    public void resumeIfPaused() {
        super.resumeIfPaused();

        if (captureDevice != null) {
            captureDevice.unmute();
        }

        if (voiceCallClient != null) {
            voiceCallClient.stopAudio();
        }
    }

    public StreamerSession setPipeline(WakeLockManager pipeLine) {
        this.pipeline = pipeLine;
        return this;
    }

    /**
     * Each flag is true unless its restriction is on and the peer lacks the permission. The
     * feature flag from the application context forces control on. For example, with
     * restrictControl set, no permission 7 and a null flag, input becomes view-only. setContext
     * must run first, and the application context must be a ServiceContext.
     */
    @Override
    public void setPermission(SessionPeer peer) {
        super.setPermission(peer);

        boolean enableKeyStroke = restrictKeyStroke ? peer.hasPermission(2) : true;
        boolean enableControl = restrictControl ? peer.hasPermission(7) : true;

        Boolean dangerousApp = ((ServiceContext) context.getApplicationContext()).isFeatureEnabled();

        // A null flag counts as off.
        if (dangerousApp != null && dangerousApp) {
            enableControl = true;
        }

        log.trace("enableKeyStroke:{} enableControl:{}", enableKeyStroke, enableControl);
        if (null != inputDispatcher) {
            inputDispatcher.setKeyStrokeEnabled(enableKeyStroke);
            inputDispatcher.setViewOnly(!enableControl);
        }
    }

    /**
     * If VOICE capture already exists, it is attached or detached right away. Otherwise only the
     * flag is stored for start to read.
     */
    public void setVoiceGranted(boolean voiceGranted) {
        this.voiceGranted = voiceGranted;

        AudioSession audioSession = captures.get(StreamerGlobal.ChannelType.VOICE);
        if (audioSession != null) {
            audioSession.setAttached(voiceGranted);
        }
    }

    public void setCaptureMuted(boolean muted) {
        if (captureDevice != null) {
            captureDevice.setMuted(muted);
        }
    }

    /**
     * Teardown order: close the chat log, detach the capture encoder, drop all captures, release
     * voice audio (and stop the service in AR), close the decoder, then close the player. Last
     * come releasing the wake lock, abandoning audio focus, clearing listeners and the upload
     * list, and finally the base class.
     */
    @Override
    public void finish(SessionController.StopReason reason) {
        log.trace("reason:{}", reason);

        if (this.chatLog != null) {
            this.chatLog.close();
        }

        if (captureDevice != null) {
            captureDevice.detachEncoder();
        }

        captures.clear();

        if (voiceCallClient != null) {
            voiceCallClient.releaseAudio();
            if (isArSession()) {
                voiceCallClient.stopService();
            }
        }
        // The decoder is closed whenever one was created.
        if (audioEncoder != null) {
            audioEncoder.close();
            audioEncoder = null;
        }

        // When the voice client holds the player, it is closed and detached through the client,
        // which is then hung up. Otherwise the session's own player is closed directly. Either way
        // pcmSource is cleared afterwards.
        if (voiceCallClient != null && voiceCallClient.getPlayer() != null) {
            voiceCallClient.getPlayer().close();
            voiceCallClient.setPlayer(null);
            voiceCallClient.hangup();
        } else if (pcmSource != null) {
            pcmSource.close();
        }
        pcmSource = null;
        if (pipeline != null) {
            pipeline.release();
        }
        // The holder always exists, but get returns null when setService was never called.
        if (audioFocusHolder != null && audioFocusHolder.get() != null) {
            audioFocusHolder.get().abandonFocus();
        }
        setSessionIdListener(null);
        setActionListener(null);
        logObservable.clear();
        super.finish(reason);
    }

    public void setVideoCapture(VideoSurfaceController videoCapture) {
        log.trace("capture:{}", videoCapture);
        this.videoCapture = videoCapture;
    }

    // origin: 0 incoming call, 1 or 3 rejected by peer, 4 hung up by peer, 5 peer mic state
    @Override
    public void onVoiceAction(int origin, int action) {
        switch (origin) {
            case 0: {
                // An incoming call while the VoIP controller is connected is rejected with code 3
                // instead of being offered.
                if (voipController != null && voipController.isConnected()) {
                    endVoiceCall(3);
                } else {
                    // The client is wired with the VOICE capture (null if none was started) and
                    // the current player before the incoming call is announced.
                    VoiceCallClient client = getVoiceCallClient();
                    voiceCallClient = client;
                    client.setAudioController(captures.get(StreamerGlobal.ChannelType.VOICE));
                    client.setPlayer(pcmSource);
                    client.notifyIncomingCall();
                }
                break;
            }
            case 5: {
                if (voiceCallClient != null) {
                    // An action of 0 means the peer's mic is muted, which matches the encoding
                    // used in setMute.
                    voiceCallClient.setPeerMicMute(action == 0);
                } else {
                    log.warn("Invalid VoiceCallClient to take handle of MIC_STATE event");
                }
                break;
            }
            case 4: {
                if (voiceCallClient != null) {
                    voiceCallClient.hangupByPeer();
                } else {
                    log.warn("Invalid VoiceCallClient to take handle of HANG_UP event");
                }
                break;
            }
            case 1:
            case 3: {
                if (voiceCallClient != null) {
                    voiceCallClient.rejectByPeer();
                } else {
                    log.warn("Invalid VoiceCallClient to take handle of REJECT event");
                }
                break;
            }
            default:
                log.warn("Unknown VOICE_CHAT event:{}", origin);
                break;
        }
    }

    public StreamerSession setVoipController(VoiceCallController controller) {
        this.voipController = controller;
        return this;
    }

    public void addVoiceCallListener(@Nullable VoiceCallClient.CallHandler.CallListener callback) {
        voiceCallListener.setSink(callback);
    }

    /**
     * quality is used as an ordinal index into VideoEncoder.Quality, so a value outside that range
     * throws ArrayIndexOutOfBoundsException. The call is ignored while no capture controller is
     * set.
     */
    public void setVideoQuality(int quality) {
        if (videoCapture != null) {
            videoCapture.setQuality(VideoEncoder.Quality.values()[quality]);
        }
    }

    @Override
    public void sendChatMessage(String message) {
        // The message goes to the peer before it is logged, and CHAT is recorded even without a
        // chat log.
        streamer.sendChatMessage(info.sessionId, message);
        if (chatLog != null) chatLog.addSent(message);
        addFeature(SessionFeature.CHAT);
    }

    /**
     * AUDIO capture is muted and the voice client's audio is started. resumeIfPaused does the
     * reverse.
     */
    @Override
    public void pauseIfRunning() {
        super.pauseIfRunning();

        if (captureDevice != null) {
            captureDevice.mute();
        }

        if (voiceCallClient != null) {
            voiceCallClient.startAudio();
        }
    }

    /**
     * Clips for another session id, or clips the policy disallows, are dropped with a warning.
     * Only matching, allowed clips go to the streamer.
     */
    @Override
    public void onClips(long sessionId, SessionClipData[] clips) {
        if (sessionId != info.sessionId) {
            log.warn("session id mismatch {} != {}", sessionId, info.sessionId);
            return;
        }
        if (!isClipboardAllowed()) {
            log.warn("policy reject clipboard downstream");
            return;
        }
        streamer.sendClipboard(sessionId, clips);
    }
}
