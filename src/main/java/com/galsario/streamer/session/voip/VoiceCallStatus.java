/*
 * Holds a snapshot of one call: its CallState, call id, local mic and speaker mute, the peer's mic
 * mute, a minimized flag and a start time. Snapshots are made by VoiceCallStatusBuilder and
 * changed by copying through toBuilder, editing the copy and building a new one, which lets
 * callers detect changes with equals. startTime is the only non-final field. The static predicates
 * group the states: connected means INCOMING_CALL or IN_CALL, in call means IN_CALL only, and
 * ended means END_CALL.
 */
package com.galsario.streamer.session.voip;

public class VoiceCallStatus {

    public enum CallState {
        INIT,
        INCOMING_CALL,
        IN_CALL,
        END_CALL,
    }

    public final CallState state;
    public final long id;
    public final boolean micMute;
    public final boolean audioMute;
    public final boolean peerMicMute;
    public final boolean minimized;
    private long startTime;

    private static boolean isEndState(CallState state) {
        return state == CallState.END_CALL;
    }

    /**
     * Excludes the other three states instead of naming IN_CALL, so with the four current states
     * only IN_CALL passes, and a null state passes as well.
     */
    public static boolean isInCallState(CallState state) {
        return state != CallState.INIT
                && state != CallState.END_CALL
                && state != CallState.INCOMING_CALL;
    }


    /**
     * INCOMING_CALL and IN_CALL pass, as would a null state. The client uses this to decide
     * whether a local close is reported to the host.
     */
    public static boolean isConnectedState(CallState state) {
        return state != CallState.INIT
                && state != CallState.END_CALL;
    }

    @Deprecated
    private static boolean isOngoingState(CallState state) {
        return state != CallState.INIT
                && state != CallState.INCOMING_CALL
                && state != CallState.END_CALL;
    }


    public VoiceCallStatusBuilder toBuilder() {
        return new VoiceCallStatusBuilder(this);
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isConnected() {
        return isConnectedState(state);
    }

    public boolean isEnded() {
        return isEndState(state);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VoiceCallStatus that = (VoiceCallStatus) o;

        if (micMute != that.micMute) return false;
        if (audioMute != that.audioMute) return false;
        if (peerMicMute != that.peerMicMute) return false;
        if (minimized != that.minimized) return false;
        if (id != that.id) return false;
        if (startTime != that.startTime) return false;
        return state == that.state;

    }

    public boolean isInCall() {
        return isInCallState(state);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, folding each long into an int by xoring its high and low
        // halves and combining fields with the multiplier 31.
        int result = state != null ? state.hashCode() : 0;
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + (micMute ? 1 : 0);
        result = 31 * result + (audioMute ? 1 : 0);
        result = 31 * result + (peerMicMute ? 1 : 0);
        result = 31 * result + (minimized ? 1 : 0);
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        return result;
    }

    public boolean isIncoming() {
        return CallState.INCOMING_CALL == state;
    }

    /**
     * Changes this snapshot in place instead of building a copy, so a change made this way after
     * the snapshot reached listeners is not announced to them.
     */
    public VoiceCallStatus setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }


    /**
     * Only the builder creates snapshots, copying each of its fields.
     */
    private VoiceCallStatus(VoiceCallStatusBuilder builder) {
        state = builder.state;
        id = builder.id;
        micMute = builder.micMute;
        audioMute = builder.audioMute;
        peerMicMute = builder.peerMicMute;
        startTime = builder.startTime;
        minimized = builder.minimized;
    }


    /**
     * Defaults describe a fresh call: INIT, id 0, nothing muted, not minimized and start time 0.
     */
    public static class VoiceCallStatusBuilder {
        private CallState state = CallState.INIT;
        private long id = 0;
        private boolean micMute = false;
        private boolean audioMute = false;
        private boolean peerMicMute = false;
        private long startTime = 0;
        private boolean minimized = false;


        public VoiceCallStatus build() {
            return new VoiceCallStatus(this);
        }

        public VoiceCallStatusBuilder setId(long id) {
            this.id = id;
            return this;
        }

        public VoiceCallStatusBuilder setMicMute(boolean micMute) {
            this.micMute = micMute;
            return this;
        }

        public VoiceCallStatusBuilder setAudioMute(boolean audioMute) {
            this.audioMute = audioMute;
            return this;
        }

        public VoiceCallStatusBuilder setMinimized(boolean minimized) {
            this.minimized = minimized;
            return this;
        }

        public VoiceCallStatusBuilder setPeerMicMute(boolean peerMicMute) {
            this.peerMicMute = peerMicMute;
            return this;
        }

        public VoiceCallStatusBuilder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public VoiceCallStatusBuilder setState(CallState state) {
            this.state = state;
            return this;
        }

        public VoiceCallStatusBuilder() {
        }

        /**
         * Copy constructor behind toBuilder, so any field not set afterwards keeps the source
         * snapshot's value.
         */
        private VoiceCallStatusBuilder(VoiceCallStatus status) {
            this.state = status.state;
            this.id = status.id;
            this.micMute = status.micMute;
            this.audioMute = status.audioMute;
            this.peerMicMute = status.peerMicMute;
            this.startTime = status.startTime;
            this.minimized = status.minimized;

        }
    }

    @Override
    public String toString() {
        return "VoiceCallStatus{" +
                "state=" + state +
                ", id=" + id +
                ", micMute=" + micMute +
                ", audioMute=" + audioMute +
                ", peerMicMute=" + peerMicMute +
                ", startTime=" + startTime +
                ", minimized=" + minimized +
                '}';
    }
}
