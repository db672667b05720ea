package com.galsario.streamer;

import androidx.annotation.Keep;

/**
 * How the native session manager answers incoming sessions: authentication mode, connection
 * type, the device's display name, how many sessions of each kind may run at once, the ids of
 * this device, and the digests a peer's credentials are checked against. Handed to the engine by
 * StreamerGlobal.configSessionManager; the engine reads the fields.
 */
@Keep
public class ServerOption {
    public final int forceAuth;
    public final int connectionType;
    public final String displayName;
    public final int remoteSessionConcurrent;
    public final int chatSessionConcurrent;
    public final int fileSessionConcurrent;
    public final int cmptSessionConcurrent;
    public final String scUuid;
    public final byte[] srsUuid;
    public final byte[] relayDigest;
    public final byte[] customDigest;
    public final byte[] rmmDigest;
    public final byte[] spidProbe;
    public final byte[] rmmProbe;
    public final byte[] authDigest;
    public final byte[] customRelayDigest;
    public final byte[] rmmRelayDigest;
    public final boolean enablePolicyRelayRecord;
    public final boolean csrAspBackend;
    public final boolean startAllowed;

    private ServerOption(Builder builder) {
        forceAuth = builder.forceAuth;
        connectionType = builder.connectionType;
        displayName = builder.displayName;
        remoteSessionConcurrent = builder.remoteSessionConcurrent;
        chatSessionConcurrent = builder.chatSessionConcurrent;
        fileSessionConcurrent = builder.fileSessionConcurrent;
        cmptSessionConcurrent = builder.cmptSessionConcurrent;
        scUuid = builder.scUuid;
        srsUuid = builder.srsUuid;
        relayDigest = builder.relayDigest;
        customDigest = builder.customDigest;
        rmmDigest = builder.rmmDigest;
        spidProbe = builder.spidProbe;
        rmmProbe = builder.rmmProbe;
        authDigest = builder.authDigest;
        customRelayDigest = builder.customRelayDigest;
        rmmRelayDigest = builder.rmmRelayDigest;
        enablePolicyRelayRecord = builder.enablePolicyRelayRecord;
        csrAspBackend = builder.csrAspBackend;
        startAllowed = builder.startAllowed;
    }

    public static class Builder {
        private int forceAuth;
        private int connectionType;
        private String displayName;
        private int remoteSessionConcurrent;
        private int chatSessionConcurrent;
        private int fileSessionConcurrent;
        private int cmptSessionConcurrent;
        private String scUuid;
        private byte[] srsUuid;
        private byte[] relayDigest;
        private byte[] customDigest;
        private byte[] rmmDigest;
        private byte[] spidProbe;
        private byte[] rmmProbe;
        private byte[] authDigest;
        private byte[] customRelayDigest;
        private byte[] rmmRelayDigest;
        private boolean enablePolicyRelayRecord;
        private boolean csrAspBackend;
        private boolean startAllowed;

        public Builder forceAuth(int forceAuth) {
            this.forceAuth = forceAuth;
            return this;
        }

        public Builder connectionType(int connectionType) {
            this.connectionType = connectionType;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder remoteSessionConcurrent(int count) {
            this.remoteSessionConcurrent = count;
            return this;
        }

        public Builder chatSessionConcurrent(int count) {
            this.chatSessionConcurrent = count;
            return this;
        }

        public Builder fileSessionConcurrent(int count) {
            this.fileSessionConcurrent = count;
            return this;
        }

        public Builder cmptSessionConcurrent(int count) {
            this.cmptSessionConcurrent = count;
            return this;
        }

        public Builder scUuid(String scUuid) {
            this.scUuid = scUuid;
            return this;
        }

        public Builder srsUuid(byte[] srsUuid) {
            this.srsUuid = srsUuid;
            return this;
        }

        public Builder relayDigest(byte[] digest) {
            this.relayDigest = digest;
            return this;
        }

        public Builder customDigest(byte[] digest) {
            this.customDigest = digest;
            return this;
        }

        public Builder rmmDigest(byte[] digest) {
            this.rmmDigest = digest;
            return this;
        }

        public Builder spidProbe(byte[] digest) {
            this.spidProbe = digest;
            return this;
        }

        public Builder rmmProbe(byte[] digest) {
            this.rmmProbe = digest;
            return this;
        }

        public Builder authDigest(byte[] digest) {
            this.authDigest = digest;
            return this;
        }

        public Builder customRelayDigest(byte[] digest) {
            this.customRelayDigest = digest;
            return this;
        }

        public Builder rmmRelayDigest(byte[] digest) {
            this.rmmRelayDigest = digest;
            return this;
        }

        public Builder enablePolicyRelayRecord(boolean enable) {
            this.enablePolicyRelayRecord = enable;
            return this;
        }

        public Builder csrAspBackend(boolean enable) {
            this.csrAspBackend = enable;
            return this;
        }

        public Builder startAllowed(boolean allowed) {
            this.startAllowed = allowed;
            return this;
        }

        public ServerOption build() {
            return new ServerOption(this);
        }
    }
}
