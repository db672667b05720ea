/*
 * Builds one tracking record for a QUIC connection attempt and turns it into a comma-separated
 * key=value line. Callers chain the fluent setters, each of which stores a nullable field and
 * returns the same instance. validate() then enforces the required fields, and toString()
 * serializes every field behind the fixed prefix "t=6". toString() needs quicErrorCode to be set,
 * so running validate() first catches missing data with a readable message. Tracker passes this
 * string to the sending path, which appends it to the Referer header.
 */
package com.galsario.remote.tracking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuicEntry implements TrackingEntry {
    private final Logger logger = LoggerFactory.getLogger("ST-Tracking");
    /**
     * Written first as "t=6", so it labels the layout of the whole line.
     */
    private final int protocolVersion = 6;

    /**
     * Platform, uid and version of the streamer; validate() throws if any of the three is null.
     */
    private Integer streamerPlatform;
    private String streamerUid;
    private String streamerVersion;

    private Float quicVersion;
    private Integer quicConnectionType;

    private String sessionId;

    /**
     * Optional counters, written as n1 and n2; nothing checks them.
     */
    private Integer count1, count2;
    /**
     * Any non-null, non-zero value marks a relayed connection and makes regTimeCost and
     * bindTimeCost required. It is written as t1.
     */
    private Integer relayFlag;
    private Integer timeCost2;
    private Integer timeCost3;
    private Integer timeCost4;
    private Integer timeCost5;
    /**
     * Written as t6 and t7; required only when relayFlag is set.
     */
    private Integer regTimeCost;
    private Integer bindTimeCost;
    private Integer quicErrorCode;
    private Long duration;
    private String result;
    private String quicIp;

    @Override
    public boolean validate() throws IllegalArgumentException {
        if (streamerPlatform == null) {
            throw new IllegalArgumentException("QuicEntry missing the streamer platform");
        }
        if (streamerUid == null) {
            throw new IllegalArgumentException("QuicEntry missing the streamer uid");
        }
        if (streamerVersion == null) {
            throw new IllegalArgumentException("QuicEntry missing the streamer version");
        }
        if (quicVersion == null) {
            throw new IllegalArgumentException("QuicEntry missing the quic version");
        }
        if (quicConnectionType == null) {
            throw new IllegalArgumentException("QuicEntry missing the quic connection type");
        }
        if (quicErrorCode == null) {
            throw new IllegalArgumentException("QuicEntry missing the quic error code");
        }
        // Worked cases: relayFlag null or 0 skips this block; relayFlag 1 with regTimeCost null
        // throws the REG_R message even if bindTimeCost is also missing.
        if (relayFlag != null && relayFlag != 0) {
            if (regTimeCost == null) {
                throw new IllegalArgumentException("QuicEntry missing the time cost for QUIC-Relay REG_R");
            }
            if (bindTimeCost == null) {
                throw new IllegalArgumentException("QuicEntry missing the time cost for QUIC-Relay BIND_R");
            }
        }
        // A missing session id is tolerated: it is logged as a warning and validation still
        // passes.
        if (sessionId == null) {
            logger.warn("QuicEntry missing the session id");
        }

        return true;
    }

    public QuicEntry setQuicConnectionType(Integer type) {
        quicConnectionType = type;
        return this;
    }

    public QuicEntry setDuration(Long d) {
        duration = d;
        return this;
    }

    public QuicEntry setQuicErrorCode(Integer code) {
        quicErrorCode = code;
        return this;
    }

    public QuicEntry setTimeCost2(Integer timeCost2) {
        this.timeCost2 = timeCost2;
        return this;
    }

    public QuicEntry setQuicIp(String quicIp) {
        this.quicIp = quicIp;
        return this;
    }

    public QuicEntry setTimeCost3(Integer timeCost3) {
        this.timeCost3 = timeCost3;
        return this;
    }

    public QuicEntry setBindTimeCost(Integer bindTimeCost) {
        this.bindTimeCost = bindTimeCost;
        return this;
    }

    public QuicEntry setRegTimeCost(Integer regTimeCost) {
        this.regTimeCost = regTimeCost;
        return this;
    }

    public QuicEntry setRelayFlag(Integer relayFlag) {
        this.relayFlag = relayFlag;
        return this;
    }

    public QuicEntry setQuicVersion(Float quicVersion) {
        this.quicVersion = quicVersion;
        return this;
    }

    public QuicEntry setTimeCost4(Integer timeCost4) {
        this.timeCost4 = timeCost4;
        return this;
    }

    public QuicEntry setResult(String r) {
        result = r;
        return this;
    }

    public QuicEntry setTimeCost5(Integer timeCost5) {
        this.timeCost5 = timeCost5;
        return this;
    }

    public QuicEntry setCount1(Integer c) {
        count1 = c;
        return this;
    }

    public QuicEntry setCount2(Integer c) {
        count2 = c;
        return this;
    }

    public QuicEntry setStreamerPlatform(Integer platform) {
        streamerPlatform = platform;
        return this;
    }

    public QuicEntry setStreamerUid(String uid) {
        this.streamerUid = uid;
        return this;
    }

    public QuicEntry setStreamerVersion(String version) {
        this.streamerVersion = version;
        return this;
    }

    public QuicEntry setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    /**
     * The guard throws AssertionError, which is an Error, so a caller's catch (Exception) will not
     * stop it; Tracker.send catches Throwable and does.
     */
    public String toString() {
        if (quicErrorCode == null) {
            throw new AssertionError("Quic error should not be null");
        }
        // Keys are short codes in a fixed order. t1 to t7 map to relayFlag, timeCost2 to
        // timeCost5, regTimeCost and bindTimeCost; dc is duration; ec (the error code) is last.
        // Every value passes through TrackingUtils.format.
        return "t=" + protocolVersion +
                ",sp=" + TrackingUtils.format(streamerPlatform)+
                ",sid=" + TrackingUtils.format(streamerUid)+
                ",sv=" + TrackingUtils.format(streamerVersion)+
                ",sid=" + TrackingUtils.format(streamerUid)+
                ",tv=" + TrackingUtils.format(quicVersion)+
                ",ct=" + TrackingUtils.format(quicConnectionType)+
                ",ssi=" + TrackingUtils.format(sessionId)+
                ",n1=" + TrackingUtils.format(count1)+
                ",n2=" + TrackingUtils.format(count2)+
                ",t1=" + TrackingUtils.format(relayFlag)+
                ",t2=" + TrackingUtils.format(timeCost2)+
                ",t3=" + TrackingUtils.format(timeCost3)+
                ",t4=" + TrackingUtils.format(timeCost4)+
                ",t5=" + TrackingUtils.format(timeCost5)+
                ",t6=" + TrackingUtils.format(regTimeCost)+
                ",t7=" + TrackingUtils.format(bindTimeCost)+
                ",dc=" + TrackingUtils.format(duration)+
                ",r=" + TrackingUtils.format(result)+
                ",qip=" + TrackingUtils.format(quicIp)+
                ",ec=" + TrackingUtils.format(quicErrorCode);
    }
}
