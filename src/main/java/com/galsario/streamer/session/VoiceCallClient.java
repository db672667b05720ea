/*
 * Drives one voice call around a CallHandler by keeping the current VoiceCallStatus snapshot and
 * moving it through its states. notifyIncomingCall sets INCOMING_CALL and acceptCall sets IN_CALL.
 * internalClose sets END_CALL and is reached through hangup, reject and the two peer methods. On
 * those transitions the client switches the audio session, player and audio focus on or off. Each
 * change replaces the snapshot through updateStatus, which pushes it to the StatusListener, while
 * the CallListener receives discrete call events. The audio parts, listeners and focus holder are
 * plain fields set by chained setters and may be null, so every use is null-checked.
 */
package com.galsario.streamer.session;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import java.util.Objects;

import com.galsario.media.audio.BaseAudioPlayer;
import com.galsario.streamer.device.AudioCapture;
import com.galsario.streamer.device.AudioSession;
import com.galsario.streamer.service.AudioFocusManager;
import com.galsario.streamer.session.voip.VoiceCallStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceCallClient {

    private static final Logger logger = LoggerFactory.getLogger("ST-VOICE");
    @NonNull
    private final CallHandler hostSession;

    /**
     * Uptime in milliseconds stamped by startCall; this is separate from the start time stored in
     * the status snapshot, which acceptCall sets.
     */
    private Long callStartTime;
    private AudioSession audioController;
    private BaseAudioPlayer player;
    /**
     * Queried on each startService and stopService call, so the manager it returns may differ or
     * be null between the two calls.
     */
    private AudioFocusManager.AudioFocusManagerHolder serviceHolder;

    private StatusListener statusListener;

    /**
     * Tells internalClose which side ended the call. Only REJECT and HANGUP are forwarded to the
     * host session; the peer kinds only tear down locally.
     */
    private enum CallEndType {
        REJECT,
        REJECT_BY_PEER,
        HANGUP,
        HANGUP_BY_PEER;

        public boolean isRejection() {
            return REJECT == this || REJECT_BY_PEER == this;
        }
    }

    @Nullable
    private CallHandler.CallListener callListener;

    public void setPlayerMute(boolean mute) {
        if (player != null) {
            player.setMuted(mute);
        }
    }

    public void setMicMute(boolean mute) {
        logger.trace("mute:{}", mute);
        if (audioController != null) {
            audioController.setMuted(mute);
        }
    }

    /**
     * Compares with VoiceCallStatus.equals, so a rebuilt copy with no field changed fires no
     * listener. The field is swapped before the listener runs, so getStatus called inside the
     * callback already returns the new snapshot.
     */
    private void updateStatus(VoiceCallStatus newStatus) {
        if (!Objects.equals(status, newStatus)) {
            logger.trace("VoiceCallStatus changed to:{}", newStatus);
            status = newStatus;
            if (statusListener != null) {
                statusListener.onStatusChanged(newStatus);
            }
        }
    }

    @NonNull
    private VoiceCallStatus status;

    /**
     * Shared teardown for all four end paths. The isEnded guard makes a second close a no-op, for
     * example a peer hangup arriving after a local one, so host calls and onCallEnded happen at
     * most once per client. Audio is muted before release, and the references are cleared so that
     * later mute or audio calls find null and do nothing.
     */
    private void internalClose(@NonNull CallEndType type, int reason) {
        logger.trace("type:{}, reason:{}", type, reason);
        if (status.isEnded()) {
            logger.warn("Already hangup, skip the internalClose");
            return;
        }
        setMicMute(true);
        setPlayerMute(true);
        releaseAudio();
        stopService();
        setAudioController(null);
        setPlayer(null);

        // Only a connected call (INCOMING_CALL or IN_CALL) is reported to the host. Closing from
        // INIT skips the host but still ends the status. The peer end types match no case because
        // the peer has already ended the call.
        if (status.isConnected()) {
            switch (type) {
                case REJECT:
                    hostSession.reject(reason);
                    break;
                case HANGUP:
                    hostSession.hangup();
                    break;
            }
        }

        if (callListener != null) {
            callListener.onCallEnded();
        }

        // END_CALL keeps every other field, so listeners still see the last mute flags and start
        // time.
        updateStatus(
                status.toBuilder()
                        .setState(VoiceCallStatus.CallState.END_CALL)
                        .build()

        );
    }

    public VoiceCallClient setServiceHolder(
            AudioFocusManager.AudioFocusManagerHolder serviceHolder
    ) {
        this.serviceHolder = serviceHolder;
        return this;
    }

    public VoiceCallClient setPlayer(BaseAudioPlayer player) {
        this.player = player;
        return this;
    }

    public VoiceCallClient setStatusListener(StatusListener cb) {
        statusListener = cb;
        return this;
    }

    public VoiceCallClient setAudioController(AudioSession controller) {
        audioController = controller;
        return this;
    }

    public VoiceCallClient setCallListener(CallHandler.CallListener cb) {
        this.callListener = cb;
        return this;
    }

    public VoiceCallClient(@NonNull CallHandler hostSession) {
        // Status starts in INIT carrying the host's call id; every later snapshot keeps that id
        // because each is copied through toBuilder.
        status = new VoiceCallStatus.VoiceCallStatusBuilder()
                .setId(hostSession.getCallId())
                .setState(VoiceCallStatus.CallState.INIT)
                .build();
        this.hostSession = hostSession;
    }

    public interface StatusListener {
        void onStatusChanged(VoiceCallStatus status);
    }

    public BaseAudioPlayer getPlayer() {
        return player;
    }

    public void acceptCall() {
        logger.trace("");
        // Accepted only from INCOMING_CALL; any other state logs and returns without touching
        // audio or the host. Audio is refreshed and focus requested before unmuting and before the
        // host accept. The snapshot's start time is the uptime at acceptance.
        if (!status.isIncoming()) {
            logger.warn("IllegalRuntimeState {} to accept call",
                    status.state
            );
            return;
        }
        prepareAudio();
        startService();
        setPlayerMute(false);
        setMicMute(false);
        hostSession.accept();
        if (callListener != null) {
            callListener.onCallAccepted();
        }
        updateStatus(
                status.toBuilder()
                        .setStartTime(SystemClock.uptimeMillis())
                        .setState(VoiceCallStatus.CallState.IN_CALL)
                        .build()
        );
    }

    public void startService() {
        logger.trace("");
        AudioFocusManager serviceManager = serviceHolder != null ? serviceHolder.get() : null;
        if (serviceManager != null) {
            serviceManager.prepare();
        }
    }

    public VoiceCallStatus getStatus() {
        return status;
    }

    public void hangup() {
        logger.trace("");
        internalClose(CallEndType.HANGUP, 0);
    }

    public void setMinimized(boolean minimized) {
        // Valid only while IN_CALL; an unchanged value skips the rebuild entirely.
        if (!isInCall()) {
            logger.warn("IllegalRuntimeState:{} to minimize the voiceCall",
                    status.state
            );
            return;
        }
        if (status.minimized != minimized) {
            updateStatus(
                    status.toBuilder()
                            .setMinimized(minimized)
                            .build()
            );
        }
    }

    public void toggleAudioMute() {
        // Flips the flag held in the status, not any player state, so toggling with no player
        // still updates the status and listener. For example, audioMute false becomes true: the
        // player is muted, the status is rebuilt, then onAudioMuteChanged(true) fires.
        boolean newAudioMute = !status.audioMute;
        setPlayerMute(newAudioMute);
        updateStatus(
                status.toBuilder()
                        .setAudioMute(newAudioMute)
                        .build()
        );
        if (callListener != null) {
            callListener.onAudioMuteChanged(newAudioMute);
        }
    }

    public void toggleMicMute() {
        // Mutes locally and also tells the host session, and status.micMute stays the value that
        // is flipped on each call.
        boolean newMicMute = !status.micMute;
        setMicMute(newMicMute);
        hostSession.setMute(newMicMute);
        updateStatus(
                status.toBuilder()
                        .setMicMute(newMicMute)
                        .build()
        );
        if(callListener != null) {
            callListener.onMicMuteChanged(newMicMute);
        }
    }

    @RequiresPermission(android.Manifest.permission.RECORD_AUDIO)
    public void switchAudioDevice(AudioCapture.AudioSourceType type) {
        logger.trace("type:{}", type);
        if (audioController != null) {
            audioController.setAudioSourceType(type);
        }
    }

    public void startAudio() {
        if (audioController != null) {
            audioController.mute();
        }
    }

    public void stopAudio() {
        if (audioController != null) {
            audioController.unmute();
        }
    }

    public void prepareAudio() {
        if (audioController != null) {
            audioController.refresh();
        }
    }


    public void releaseAudio() {
        if (audioController != null) {
            audioController.detachEncoder();
        }
    }

    public void notifyIncomingCall() {
        // Resets all three mute flags to false whatever state came before, so an incoming call
        // starts unmuted. The call listener hears onIncomingCall before the status listener sees
        // INCOMING_CALL.
        logger.trace("");
        if (callListener != null) {
            callListener.onIncomingCall(hostSession.getCallId());
        }
        updateStatus(
                status.toBuilder()
                        .setState(VoiceCallStatus.CallState.INCOMING_CALL)
                        .setPeerMicMute(false)
                        .setMicMute(false)
                        .setAudioMute(false)
                        .build()
        );
    }

    /**
     * Handle hangup by Peer
     */
    public void hangupByPeer() {
        logger.trace("");
        internalClose(CallEndType.HANGUP_BY_PEER, 0);
    }

    /**
     * Sync remote peer's micMute state and notify the status listener
     *
     * @param peerMicMute remote mic muted or not
     */
    public void setPeerMicMute(boolean peerMicMute) {
        logger.trace("");
        // Ignored outside IN_CALL, so a peer mute report arriving while ringing or after the end
        // is dropped.
        if (status.isInCall()) {
            updateStatus(
                    status.toBuilder()
                            .setPeerMicMute(peerMicMute)
                            .build()
            );
        }
    }

    /**
     * Handle reject by Peer
     */
    public void rejectByPeer() {
        logger.trace("");
        internalClose(CallEndType.REJECT_BY_PEER, 0);
    }

    // Prepare VoiceCall
    public void startCall() {
        // Records the local start time and attaches the audio session; the call state is left
        // unchanged.
        setCallStartTime(SystemClock.uptimeMillis());
        if (audioController != null) {
            audioController.attach();
        }
    }

    public boolean isConnected() {
        return status.isConnected();
    }

    public boolean isInCall() {
        return status.isInCall();
    }

    public void reject(int rejectCause) {
        logger.trace("");
        // The cause reaches the host only if the call is connected at close time.
        internalClose(CallEndType.REJECT, rejectCause);
    }

    public void stopService() {
        // Counterpart of startService; internalClose calls it, so focus is abandoned on every end
        // path.
        logger.trace("");
        AudioFocusManager serviceManager = serviceHolder != null ? serviceHolder.get() : null;
        if (serviceManager != null) {
            serviceManager.abandonFocus();
        }
    }

    /**
     * interface to VoiceCall Module
     */
    public interface CallHandler {
        void reject(int reason);

        void hangup();

        long getCallId();

        void accept();

        void setMute(boolean mute);


        // Forwards the call's events to the current sink, if any
        class CallHandlerDelegate implements CallListener {
            /**
             * Replaceable at any time; events arriving while it is null are dropped, not queued.
             */
            private CallListener sink;

            public CallHandlerDelegate setSink(CallListener sink) {
                this.sink = sink;
                return this;
            }

            @Override
            public void onCallEnded() {
                if (sink != null) {
                    sink.onCallEnded();
                }
            }

            @Override
            public void onCallAccepted() {
                if (sink != null) {
                    sink.onCallAccepted();
                }
            }

            @Override
            public void onIncomingCall(long callId) {
                if (sink != null) {
                    sink.onIncomingCall(callId);
                }
            }

            @Override
            public void onAudioMuteChanged(boolean muted) {
                if (sink != null) {
                    sink.onAudioMuteChanged(muted);
                }
            }

            @Override
            public void onMicMuteChanged(boolean muted) {
                if (sink != null) {
                    sink.onMicMuteChanged(muted);
                }
            }
        }

        interface CallListener {
            void onCallEnded();

            void onCallAccepted();

            void onIncomingCall(long callId);

            void onAudioMuteChanged(boolean muted);

            void onMicMuteChanged(boolean muted);

        }
    }


    public Long getCallStartTime() {
        return callStartTime;
    }

    public void setCallStartTime(Long callStartTime) {
        this.callStartTime = callStartTime;
    }
}
