/*
 * Describes one remote session as an immutable value. Instances are made only through the Builder,
 * either from scratch or as a copy of an existing snapshot via Builder.from. The terminal methods
 * started, startedNow, paused and stopped set the state and then build. equals and hashCode cover
 * every field and toString masks the token. ChannelCodeResolver turns a session type, level and
 * flag into a numeric code, and SessionType can be looked up by ordinal.
 */
package com.galsario.streamer.service;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.galsario.streamer.StreamerService;
import com.galsario.streamer.session.ConnectionTypeNames;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.session.SessionPeer;

import java.util.Objects;

public class SessionInfo {
    public final long   sessionId;

    public final String account;

    public final String peerName;

    public final String peerAccount;
    public final String peerDisplayName;
    public final String peerUuid;
    public final String peerVersion;
    public final SessionPeer peer;
    public final int    peerDeviceType;

    public final int    connectionType;

    public final int    authType;

    public final StreamerService.SessionStatus sessionState;
    /**
     * Milliseconds of SystemClock.uptimeMillis when set by startedNow, not wall-clock time; it
     * stays 0 unless set that way or copied from another snapshot.
     */
    public final long startTime;
    public final SessionController.StopReason stopReason;
    /**
     * The three Boolean flags are nullable, so null means not reported; stopped() resets
     * hasDynamicResolution to null.
     */
    public final Boolean hasDynamicResolution;
    public final Boolean hasControl;
    public final Boolean recorded;
    public final SessionType sessionType;
    /**
     * Defaults to 0x4 in the Builder; SessionMapper copies it into the log record.
     */
    public final int category;
    public final String token;
    public final String recordId;
    public final String sessionTag;
    public final String sessionKey;
    /**
     * Boxed, so it stays null until setLogId or a copied snapshot supplies one.
     */
    public final Long logId;

    public String connectionTypeName() {
        return ConnectionTypeNames.nameOf(connectionType);
    }

    /**
     * A paused session still counts as active; only STATUS_SESSION_START and STATUS_SESSION_PAUSED
     * return true.
     */
    public boolean isActive() {
        return sessionState == StreamerService.SessionStatus.STATUS_SESSION_START
                || sessionState == StreamerService.SessionStatus.STATUS_SESSION_PAUSED;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SessionInfo that = (SessionInfo) o;

        return sessionId == that.sessionId
                && peerDeviceType == that.peerDeviceType
                && connectionType == that.connectionType
                && authType == that.authType
                && startTime == that.startTime
                && category == that.category
                && Objects.equals(account, that.account)
                && Objects.equals(peerName, that.peerName)
                && Objects.equals(peerAccount, that.peerAccount)
                && Objects.equals(peerDisplayName, that.peerDisplayName)
                && Objects.equals(peerUuid, that.peerUuid)
                && Objects.equals(peerVersion, that.peerVersion)
                && Objects.equals(peer, that.peer)
                && sessionState == that.sessionState
                && stopReason == that.stopReason
                && Objects.equals(hasDynamicResolution, that.hasDynamicResolution)
                && Objects.equals(hasControl, that.hasControl)
                && Objects.equals(recorded, that.recorded)
                && sessionType == that.sessionType
                && Objects.equals(token, that.token)
                && Objects.equals(recordId, that.recordId)
                && Objects.equals(sessionTag, that.sessionTag)
                && Objects.equals(sessionKey, that.sessionKey)
                && Objects.equals(logId, that.logId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping the two consistent.
        return Objects.hash(
                sessionId,
                account, peerName, peerAccount, peerDisplayName,
                peerUuid, peerVersion, peer, peerDeviceType, connectionType, authType,
                sessionState, startTime, stopReason, hasDynamicResolution, hasControl,
                recorded, sessionType, category, token, recordId, sessionTag,
                sessionKey, logId
        );
    }

    @NonNull
    @Override
    public String toString() {
        // Starts with the hex hash code and prints authType in hex. The token appears only as ***
        // or null, and peer, recordId, sessionTag and sessionKey are left out.
        return "<" + Integer.toHexString(this.hashCode()) +
                " id:" + this.sessionId +
                " logId:" + logId +
                " account:[" + this.account + "]" +
                " sessionType:[" + this.sessionType + "]" +
                " connectionType:" + this.connectionType + "(" + connectionTypeName() +  ")" +
                " category:[" + this.category + "]" +
                " peerName:[" + this.peerName + "]" +
                " peerAccount:[" + this.peerAccount + "]" +
                " peerDisplayName:[" + this.peerDisplayName + "]" +
                " peerUuid:[" + this.peerUuid + "]" +
                " peerDeviceType:" + this.peerDeviceType +
                " peerVersion:[" + this.peerVersion + "]" +
                " authType:" + Integer.toHexString(this.authType) +
                " token:[" + (token == null ? "null" : "***") + "]" +
                " state:" + this.sessionState +
                " startTime:" + this.startTime +
                " stopReason:" + this.stopReason +
                " hasDynamicResolution:" + this.hasDynamicResolution +
                " hasControl:" + this.hasControl +
                " recorded:" + this.recorded +
                ">";
    }

    private SessionInfo(SessionInfo.Builder builder) {
        this.sessionId = builder.id;
        this.account = builder.account;
        this.peerName = builder.peerName;
        this.sessionState = builder.state;
        this.connectionType = builder.connectionType;
        this.authType = builder.authType;
        this.peerAccount = builder.peerAccount;
        this.peer = builder.peer;
        this.peerDisplayName = builder.peerDisplayName;
        this.peerUuid = builder.peerUuid;
        this.peerDeviceType = builder.peerDeviceType;
        this.peerVersion = builder.peerVersion;
        this.startTime = builder.startTime;
        this.stopReason = builder.stopReason;
        this.hasDynamicResolution = builder.hasDynamicResolution;
        this.hasControl = builder.hasControl;
        this.recorded = builder.recorded;
        this.sessionType = builder.sessionType;
        this.category = builder.category;
        this.token = builder.token;
        this.recordId = builder.recordId;
        this.sessionTag = builder.sessionTag;
        this.sessionKey = builder.sessionKey;
        this.logId = builder.logId;
    }

    /**
     * Field initialisers give the defaults: state STATUS_SESSION_STOP, stopReason REASON_UNKNOWN,
     * sessionType DESKTOP, category 0x4 and peerDeviceType 0xFFFF. The id, start time, strings and
     * flags start as 0 or null.
     */
    public static class Builder {
        private long id;
        private String account;
        private String peerName;
        private StreamerService.SessionStatus state = StreamerService.SessionStatus.STATUS_SESSION_STOP;
        private int connectionType;
        private int authType;
        private String peerAccount;
        private SessionPeer peer;
        private String peerDisplayName;
        private String peerUuid;
        private int peerDeviceType = 0xFFFF;
        private String peerVersion;
        private long startTime;
        private SessionController.StopReason stopReason = SessionController.StopReason.REASON_UNKNOWN;
        private Boolean hasDynamicResolution;
        private Boolean hasControl;
        private Boolean recorded;
        private SessionType sessionType = SessionType.DESKTOP;
        public int category = 0x4;
        private String token;
        private String recordId;
        private String sessionTag;
        private String sessionKey;
         private Long logId;

        public Builder() {}

        /**
         * from(null) returns a builder holding only those defaults, because the copy constructor
         * returns before copying anything.
         */
        public static Builder from(SessionInfo sessionInfo) {
            return new Builder(sessionInfo);
        }

        /**
         * Copies every field, so a snapshot can be rebuilt with a few changes, for example
         * Builder.from(info).setHasControl(true).started().
         */
        private Builder(SessionInfo sessionInfo) {
            if (sessionInfo == null) return;

            id = sessionInfo.sessionId;
            account = sessionInfo.account;
            peerName = sessionInfo.peerName;
            state = sessionInfo.sessionState;
            connectionType = sessionInfo.connectionType;
            authType = sessionInfo.authType;
            startTime = sessionInfo.startTime;
            stopReason = sessionInfo.stopReason;
            hasDynamicResolution = sessionInfo.hasDynamicResolution;
            hasControl = sessionInfo.hasControl;
            recorded = sessionInfo.recorded;
            sessionType = sessionInfo.sessionType;
            category = sessionInfo.category;
            token = sessionInfo.token;
            recordId = sessionInfo.recordId;
            sessionKey = sessionInfo.sessionKey;
            sessionTag = sessionInfo.sessionTag;
            peerAccount = sessionInfo.peerAccount;
            peerDisplayName = sessionInfo.peerDisplayName;
            peer = sessionInfo.peer;
            peerDeviceType = sessionInfo.peerDeviceType;
            peerUuid = sessionInfo.peerUuid;
            peerVersion = sessionInfo.peerVersion;
            logId = sessionInfo.logId;
        }

        public Builder setId(long id) {
            this.id = id;
            return this;
        }
        public Builder setLogId(Long logId) {
            this.logId = logId;
            return this;
        }

        public Builder setAuthType(int authType) {
            this.authType = authType;
            return this;
        }

        public Builder setAccount(String account) {
            this.account = account;
            return this;
        }

        public Builder setPeerName(String peerName) {
            this.peerName = peerName;
            return this;
        }

        public Builder setPeerAccount(String peerAccount) {
            this.peerAccount = peerAccount;
            return this;
        }

        public Builder setPeerDisplayName(String peerDisplayName) {
            this.peerDisplayName = peerDisplayName;
            return this;
        }

        public Builder setPeerUuid(String peerUuid) {
            this.peerUuid = peerUuid;
            return this;
        }

        /**
         * Takes the raw id string and wraps it in a new SessionPeer.
         */
        public Builder setPeer(String peerId) {
            this.peer = new SessionPeer(peerId);
            return this;
        }

        public Builder setPeerVersion(String peerVersion) {
            this.peerVersion = peerVersion;
            return this;
        }
        public Builder setPeerDeviceType(int peerDeviceType) {
            this.peerDeviceType = peerDeviceType;
            return this;
        }

        public Builder setConnectionType(int connectionType) {
            this.connectionType = connectionType;
            return this;
        }

        public Builder setHasControl(Boolean hasControl) {
            this.hasControl = hasControl;
            return this;
        }

        public Builder setRecorded(Boolean recorded) {
            this.recorded = recorded;
            return this;
        }

        public Builder setDynamicResolution(Boolean dynamicResolution) {
            this.hasDynamicResolution = dynamicResolution;
            return this;
        }

        public Builder setState(StreamerService.SessionStatus state) {
            this.state = state;
            return this;
        }

        public Builder setStopReason(SessionController.StopReason stopReason) {
            this.stopReason = stopReason;
            return this;
        }

        public Builder setCategory(int category) {
            this.category = category;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * Private, so a start time can only come from startedNow or from a snapshot copied with
         * from.
         */
        private Builder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setSessionType(SessionType sessionType) {
            this.sessionType = sessionType;
            return this;
        }

        public Builder setSessionTag(String sessionTag) {
            this.sessionTag = sessionTag;
            return this;
        }

        public Builder setRecordId(String recordId) {
            this.recordId = recordId;
            return this;
        }

        public Builder setSessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
            return this;
        }

        /**
         * Merges peer details without erasing known ones. Only non-empty strings and a non-null
         * deviceType overwrite, so a DeviceInfo with an empty version keeps the version already
         * held. A null deviceInfo leaves the builder untouched.
         */
        public Builder applyDetails(DeviceInfo deviceInfo) {
            if (deviceInfo != null) {
                if (!TextUtils.isEmpty(deviceInfo.spid)) {
                    peerAccount = deviceInfo.spid;
                }
                if (!TextUtils.isEmpty(deviceInfo.udid)) {
                    peerUuid = deviceInfo.udid;
                }
                // deviceType is checked for null and then unboxed into the int field.
                if (deviceInfo.deviceType != null) {
                    peerDeviceType = deviceInfo.deviceType;
                }
                if (!TextUtils.isEmpty(deviceInfo.version)) {
                    peerVersion = deviceInfo.version;
                }
                if (!TextUtils.isEmpty(deviceInfo.displayName)) {
                    peerDisplayName = deviceInfo.displayName;
                }
            }

            return this;
        }

        /**
         * Stamps the current uptime before building; started() instead keeps whatever start time
         * the builder already holds, such as one copied from an earlier snapshot.
         */
        public SessionInfo startedNow() {
            long now = SystemClock.uptimeMillis();
            return this.setStartTime(now).setState(StreamerService.SessionStatus.STATUS_SESSION_START).build();
        }

        public SessionInfo started() {
            return setState(StreamerService.SessionStatus.STATUS_SESSION_START).build();
        }

        public SessionInfo paused() {
            return setState(StreamerService.SessionStatus.STATUS_SESSION_PAUSED).build();
        }

        /**
         * Also clears hasDynamicResolution, so a stopped snapshot has null there even if the
         * started one reported the flag.
         */
        public SessionInfo stopped() {
            return this.setState(StreamerService.SessionStatus.STATUS_SESSION_STOP)
                    .setDynamicResolution(null)
                    .build();
        }

        public SessionInfo build() {
            return new SessionInfo(this);
        }
    }

    /**
     * Fields default to a null type, level 0 and flag false, which resolves to 4.
     */
    public static class ChannelCodeResolver {
        private SessionType sessionType;
        private int level;
        private boolean flag;

        public ChannelCodeResolver setSessionType(SessionType sessionType) {
            this.sessionType = sessionType;
            return this;
        }

        public ChannelCodeResolver setLevel(int level) {
            this.level = level;
            return this;
        }

        public ChannelCodeResolver setFlag(boolean flag) {
            this.flag = flag;
            return this;
        }

        /**
         * The flag only matters for DESKTOP at levels 2 and 3: level 2 gives 3, or 8 with the
         * flag, and level 3 gives 9, or 10. FILE_TRANSFER, CHAT and CMPT give 15, 16 and 18 at
         * level 3, and 13, 14 and 17 otherwise. COMMAND, FTC, CLIPBOARD2, a null type and any
         * other DESKTOP level give 4.
         */
        public int resolveCode() {
            if (sessionType == null) return 4;
            switch (sessionType) {
                case DESKTOP:
                    switch (this.level) {
                        case 2: {
                            return this.flag ? 8 : 3;
                        }
                        case 3: {
                            return this.flag ? 10 : 9;
                        }
                        default:
                            return 4;
                    }
                case COMMAND:
                    return 4;
                case FILE_TRANSFER:
                    switch (level) {
                        case 3: return 15;
                        default: return 13;
                    }
                case CHAT:
                    switch (level) {
                        case 3: return 16;
                        default: return 14;
                    }
                case CMPT:
                    switch (level) {
                        case 3: return 18;
                        default: return 17;
                    }
                default: return 4;
            }
        }
    }

    public static enum SessionType {
        DESKTOP,
        COMMAND,
        CHAT,
        FILE_TRANSFER,
        CMPT,
        FTC,
        CLIPBOARD2;

        /**
         * Indexes the seven constants by declaration order. An index below 0 or above 6 throws
         * ArrayIndexOutOfBoundsException, which is caught so the method returns null, and callers
         * must handle that. Reordering the constants changes which type an index maps to.
         */
        public static SessionType fromIndex(int index) {
            try {
                return SessionType.values()[index];
            } catch (Exception e) {
                return null;
            }
        }
    }
}
