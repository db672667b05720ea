package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The heartbeat answer: the notices to show and the intervals (seconds) the device keeps.
 */
public class FulongHeartbeatJson {
    @SerializedName("notifications")
    private List<FulongNotificationJson> notifications;
    @SerializedName("intervals")
    private FulongIntervalsJson intervals;

    public List<FulongNotificationJson> getNotifications() {
        return notifications;
    }

    public FulongIntervalsJson getIntervals() {
        return intervals;
    }

    public static class FulongIntervalsJson {
        /** Seconds to the next heartbeat. */
        @SerializedName("default")
        private Integer defaultInterval;
        /** Seconds between relay heartbeats. */
        @SerializedName("relay")
        private Integer relayInterval;
        /** Seconds between session log updates. */
        @SerializedName("session")
        private Integer sessionInterval;

        public Integer getDefaultInterval() {
            return defaultInterval;
        }

        public Integer getRelayInterval() {
            return relayInterval;
        }

        public Integer getSessionInterval() {
            return sessionInterval;
        }
    }
}
