/*
 * Holds one session event as a record that Gson serializes under the snake_case keys in its
 * annotations. Records come only from EventLogBuilder: its setters fill the fields and build hands
 * back that same object. The time is stamped once, in the constructor.
 */
package com.galsario.streamer.service;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EventLog {
    @SerializedName(value = "support_session_id")
    int sessionId;
    @SerializedName(value = "event_id")
    int eventId;
    @SerializedName(value = "subject")
    String technician;
    @SerializedName(value = "object_1")
    String object1;
    @SerializedName(value = "object_2")
    String object2;
    @SerializedName(value = "object_3")
    String object3;
    // file path
    @SerializedName(value = "object_4")
    String object4;
    @SerializedName(value = "info")
    String info;

    @SerializedName(value = "time")
    String time;

    /**
     * Private so only the builder creates records. The time is fixed here, when the builder itself
     * is created, not when build is called.
     */
    private EventLog() {
        DateFormat df;
        // support TimeZone
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        // Formatting in UTC keeps times from devices in different zones comparable, and the
        // pattern keeps millisecond precision.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        time = df.format(new Date());
    }

    public static class EventLogBuilder {
        /**
         * Each builder holds exactly one record and build returns that same instance every time,
         * so setters called after build still change a record already handed out.
         */
        private final EventLog log = new EventLog();

        public EventLog build() {
            return log;
        }

        public EventLogBuilder technician(String technician) {
            log.technician = technician;
            return this;
        }

        public EventLogBuilder eventId(int eventId) {
            log.eventId = eventId;
            return this;
        }

        public EventLogBuilder object1(String object1) {
            log.object1 = object1;
            return this;
        }

        public EventLogBuilder object2(String object2) {
            log.object2 = object2;
            return this;
        }

        /**
         * Stored under the object_3 key.
         */
        public EventLogBuilder fileName(String fileName) {
            log.object3 = fileName;
            return this;
        }

        /**
         * Stored under object_4, the field marked as the file path.
         */
        public EventLogBuilder path(String path) {
            log.object4 = path;
            return this;
        }

        public EventLogBuilder info(String info) {
            log.info = info;
            return this;
        }

        public EventLogBuilder sessionId(int sessionKey) {
            log.sessionId = sessionKey;
            return this;
        }
    }
}
