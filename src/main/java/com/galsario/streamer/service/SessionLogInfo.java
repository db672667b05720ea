/*
 * Immutable description of one session log, built through its nested builder, carrying the log id,
 * connection type, category, peer identity and relay details. Its methods map the connection type
 * and category onto numeric codes for reporting, and equality and hashing cover all eleven fields.
 */
package com.galsario.streamer.service;

import util2.StringUtils;

import java.util.Objects;

public class SessionLogInfo {

    public final long logId;

    public final int connType;

    public final int category;
    public final String uuid;
    public final String item;
    public final String relayRecordId;
    public final Boolean recorded;
    public final String relayMasterKey;
    public final String srsRelayKey;

    public final String account;
    public final String name;

    /**
     * Categories 17 and 18 force 1 whatever the connection type. Otherwise types 1, 8 and 11 pass
     * through and anything else becomes 6, so category 5 with type 3 gives 6.
     */
    public int getSubCode() {
        final int subCode;
        if (17 == category || 18 == category) {
            subCode = 1;
        } else {
            switch (connType) {
                case 1:
                    subCode = 1;
                    break;
                case 8:
                    subCode = 8;
                    break;
                case 11:
                    subCode = 11;
                    break;
                default:
                    subCode = 6;
                    break;
            }
        }
        return subCode;
    }

    /**
     * Type 1 gives 21 and type 8 gives 28; type 11 gives 211 when reportQuic is set and 26
     * otherwise, and unknown types also give 26.
     */
    public int getReportCode(boolean reportQuic) {
        final int code;
        switch (connType) {
            case 1:
                code = 21;
                break;
            case 8:
                code = 28;
                break;
            case 11:
                if (reportQuic) {
                    code = 211;
                } else {
                    code = 26;
                }
                break;
            default:
                code = 26;
                break;
        }
        return code;
    }

    /**
     * Same branches as getReportCode with every value 10 lower, except type 11 with reportQuic,
     * which gives 111 against 211; so type 8 gives 18 here.
     */
    public int getQuicReportCode(boolean reportQuic) {
        final int code;
        switch (connType) {
            case 1:
                code = 11;
                break;
            case 8:
                code = 18;
                break;
            case 11:
                if (reportQuic) {
                    code = 111;
                } else {
                    code = 16;
                }
                break;
            default:
                code = 16;
                break;
        }
        return code;
    }

    /**
     * Delegates to util2 StringUtils.isEmpty on uuid and negates the result.
     */
    public boolean hasUuid() {
        return !StringUtils.isEmpty(uuid);
    }

    /**
     * Compares all eleven fields, with the boxed recorded value going through Objects.equals so
     * two nulls match; any single difference returns false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SessionLogInfo that = (SessionLogInfo) o;
        return logId != that.logId
                || connType != that.connType
                || category != that.category
                || !Objects.equals(uuid, that.uuid)
                || !Objects.equals(account, that.account)
                || !Objects.equals(name, that.name)
                || !Objects.equals(relayRecordId, that.relayRecordId)
                || !Objects.equals(recorded, that.recorded)
                || !Objects.equals(relayMasterKey, that.relayMasterKey)
                || !Objects.equals(srsRelayKey, that.srsRelayKey)
                || !Objects.equals(item, that.item)
                ? false : true;
    }

    /**
     * Hashes the same eleven fields that equals compares, so equal objects always get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                logId, connType, category, uuid, account, name, item
                , relayRecordId, recorded, relayMasterKey, srsRelayKey
        );
    }

    /**
     * logId is left out, so two logs differing only in id print the same.
     */
    @Override
    public String toString() {
        return "SessionLogInfo{" +
                "connType=" + connType +
                ", category=" + category +
                ", cUuid='" + uuid + '\'' +
                ", cAccount='" + account + '\'' +
                ", cName='" + name + '\'' +
                ", item='" + item + '\'' +
                ", relayRecordId='" + relayRecordId + '\'' +
                ", recorded='" + recorded + '\'' +
                ", relayMasterKey='" + relayMasterKey + '\'' +
                ", srsRelayKey='" + srsRelayKey + '\'' +
                '}';
    }

    /**
     * Copies every builder field, so the builder can be changed and built again without affecting
     * this object.
     */
    private SessionLogInfo(SessionLogInfoBuilder builder) {
        this.logId = builder.logId;
        this.connType = builder.connType;
        this.category = builder.category;
        this.uuid = builder.uuid;
        this.item = builder.item;
        this.relayRecordId = builder.relayRecordId;
        this.recorded = builder.recorded;
        this.relayMasterKey = builder.relayMasterKey;
        this.srsRelayKey = builder.srsRelayKey;

        this.account = builder.account;
        this.name = builder.name;
    }

    /**
     * Numeric fields default to 0 and references to null until set; the four relay fields are also
     * public, so they can be assigned directly as well as through setters.
     */
    public static class SessionLogInfoBuilder {

        private long logId;
        private int connType;
        private int category;
        private String uuid;
        private String item;
        public String relayRecordId;
        public Boolean recorded;
        public String relayMasterKey;
        public String srsRelayKey;

        private String account;
        private String name;

        public SessionLogInfoBuilder() {
        }

        /**
         * Starts from a copy of an existing log so a few fields can be changed; null gives a
         * builder with all defaults.
         */
        public static SessionLogInfoBuilder from(SessionLogInfo tracking) {
            return new SessionLogInfoBuilder(tracking);
        }

        public SessionLogInfo build() {
            return new SessionLogInfo(this);
        }

        public SessionLogInfoBuilder setAccount(String cAccount) {
            this.account = cAccount;
            return this;
        }

        public SessionLogInfoBuilder setName(String cName) {
            this.name = cName;
            return this;
        }

        /**
         * Category is the value getSubCode checks for 17 or 18.
         */
        public SessionLogInfoBuilder setCategory(int mode) {
            this.category = mode;
            return this;
        }

        /**
         * The connection type drives getSubCode, getReportCode and getQuicReportCode.
         */
        public SessionLogInfoBuilder setConnType(int mode) {
            this.connType = mode;
            return this;
        }

        public SessionLogInfoBuilder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        /**
         * logId is compared by equals and hashed, but toString leaves it out.
         */
        public SessionLogInfoBuilder setLogId(long id) {
            this.logId = id;
            return this;
        }

        public SessionLogInfoBuilder setItem(String item) {
            this.item = item;
            return this;
        }

        /**
         * recorded is a Boolean, so null is kept distinct from false and compared that way in
         * equals.
         */
        public SessionLogInfoBuilder setRecorded(Boolean value) {
            this.recorded = value;
            return this;
        }

        public SessionLogInfoBuilder setRelayMasterKey(String value) {
            this.relayMasterKey = value;
            return this;
        }

        public SessionLogInfoBuilder setRelayRecordId(String value) {
            this.relayRecordId = value;
            return this;
        }

        public SessionLogInfoBuilder setSrsRelayKey(String value) {
            this.srsRelayKey = value;
            return this;
        }

        private SessionLogInfoBuilder(SessionLogInfo tracking) {
            if (tracking == null) return;
            this.logId = tracking.logId;
            this.connType = tracking.connType;
            this.category = tracking.category;
            this.uuid = tracking.uuid;
            this.item = tracking.item;
            this.relayRecordId = tracking.relayRecordId;
            this.recorded = tracking.recorded;
            this.relayMasterKey = tracking.relayMasterKey;
            this.srsRelayKey = tracking.srsRelayKey;

            this.name = tracking.name;
            this.account = tracking.account;
        }
    }
}
