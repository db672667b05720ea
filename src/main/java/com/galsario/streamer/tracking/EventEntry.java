/*
 * Builds event tracking records. The builder copies only the fields that are set into a new
 * HashMap, and the private constructor then adds type 18 under "t". Instances come only from
 * EventEntryBuilder.build, and validate then requires t, key, val and st. An entry built without
 * setKeyAndValue or setStatus, or with a null or empty value, is created without error but fails
 * validation.
 */
package com.galsario.streamer.tracking;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import com.google.common.base.Strings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public class EventEntry extends EntryBase {
    public static final int EVENT_TYPE = 18;

    /**
     * The map is held by reference, so the "t" added after super is visible to getParam and
     * toString. The builder always passes a fresh mutable HashMap, so this put cannot fail.
     */
    private EventEntry(Map<String, String> entries) {
        super(entries);
        entries.put("t", String.valueOf(EVENT_TYPE));
    }

    /**
     * Status codes for the "st" field, checked only by lint. Source retention keeps the annotation
     * out of the compiled class.
     */
    public interface EventStatus {
        int CODE_1 = 1;
        int CODE_2 = 2;
        int CODE_3 = 3;
        int CODE_4 = 4;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({EventStatus.CODE_1,
                EventStatus.CODE_2,
                EventStatus.CODE_3,
                EventStatus.CODE_4,
        })
        public @interface EventStatusDef {
        }
    }

    public interface EventReason {
        String WAKEUP = "Wakeup";
        String MANUAL = "Manual";
        String CUSTOM_NAME = "CustomName";
        String POLICY = "Policy";
        String CONCURRENT_SESSION = "Concurrent session";
        String APK_INSTALL = "Apk install";
        String SHELL_SCRIPTS = "Shell scripts";
        String SYSTEM_REBOOT = "System reboot";
        String FILE_DISPATCH = "File dispatch";

        @Retention(RetentionPolicy.SOURCE)
        @StringDef({EventReason.WAKEUP,
                EventReason.MANUAL,
                EventReason.CUSTOM_NAME,
                EventReason.POLICY,
                EventReason.CONCURRENT_SESSION,
                EventReason.APK_INSTALL,
                EventReason.SHELL_SCRIPTS,
                EventReason.SYSTEM_REBOOT,
                EventReason.FILE_DISPATCH,
        })
        public @interface EventReasonDef {
        }
    }

    /**
     * Checks run in a fixed order, and only the first missing field is reported. "t" is always set
     * by the constructor, so the real checks are key, val and st. The base null-map check is not
     * called, which is harmless because the builder always supplies a map.
     */
    @Override
    public boolean validate() throws IllegalArgumentException {
        if (getParam("t") == null) {
            throw new IllegalArgumentException("EventKey missing the field \"t\"");
        }
        if (getParam("key") == null) {
            throw new IllegalArgumentException("EventKey missing the field \"key\"");
        }
        if (getParam("val") == null) {
            throw new IllegalArgumentException("EventKey missing the field \"val\"");
        }
        if (getParam("st") == null) {
            throw new IllegalArgumentException("EventKey missing the field \"st\"");
        }
        return true;
    }

    /**
     * Boxed fields stay null until their setter runs, and build uses null to leave a field out.
     */
    public static class EventEntryBuilder {
        private Integer key;
        private String value;
        private Integer status;

        private String dbName;
        private String dmName;


        public EventEntry build() {
            Map<String, String> entries = new HashMap<>();

            if (key != null) {
                entries.put("key", String.valueOf(key));
            }

            // An empty value is dropped like null, so setKeyAndValue(3, "") leaves "val" out and
            // validate throws.
            if (!Strings.isNullOrEmpty(value)) {
                entries.put("val", value);
            }

            if (status != null) {
                entries.put("st", String.valueOf(status));
            }

            if (!Strings.isNullOrEmpty(dbName)) {
                entries.put("db", dbName);
            }

            if (!Strings.isNullOrEmpty(dmName)) {
                entries.put("dm", dmName);
            }

            return new EventEntry(entries);
        }

        /**
         * Key and value are set together, so a key never reaches the map without a value having
         * been given.
         */
        public EventEntryBuilder setKeyAndValue(int key, String value) {
            this.key = key;
            this.value = value;
            return this;
        }

        public EventEntryBuilder setStatus(int status) {
            this.status = status;
            return this;
        }

        public EventEntryBuilder setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public EventEntryBuilder setDmName(String dmName) {
            this.dmName = dmName;
            return this;
        }
    }
}
