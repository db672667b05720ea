/*
 * Builds session tracking records, with type 8 added under "t". The builder collects status, two
 * names, a stop code, a duration, a "dr" value and an ordered list of SessionItem objects. Each
 * item formats as "code,value", and all of them are joined into the single field "tf". validate
 * requires t, stp, d, dr and st. The fields tf, db and dm are optional, and each is left out when
 * unset or empty.
 */
package com.galsario.streamer.tracking;

import androidx.annotation.IntDef;

import com.google.common.base.Strings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionEntry extends EntryBase {
    public static final int SESSION_TYPE = 8;


    /**
     * "t" is put into the shared map after super, so it overrides any "t" the builder might have
     * added.
     */
    private SessionEntry(Map<String, String> entries) {
        super(entries);
        entries.put("t", String.valueOf(SESSION_TYPE));
    }

    public interface SessionMode {
        int MODE_1 = 1;
        int MODE_2 = 2;
        int MODE_3 = 3;
        int MODE_4 = 4;
        int MODE_5 = 5;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                SessionMode.MODE_1,
                SessionMode.MODE_2,
                SessionMode.MODE_3,
                SessionMode.MODE_4,
                SessionMode.MODE_5
        })
        public @interface SessionModeDef {
        }
    }

    public interface SessionStatus {

        int STATUS_1 = 1;
        int STATUS_2 = 2;
        int STATUS_3 = 3;
        int STATUS_4 = 4;
        int STATUS_5 = 5;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                SessionStatus.STATUS_1,
                SessionStatus.STATUS_2,
                SessionStatus.STATUS_3,
                SessionStatus.STATUS_4,
                SessionStatus.STATUS_5,
        })
        public @interface SessionStatusDef {
        }
    }

    /**
     * One typed value inside the "tf" field. Subclasses fix how the int code and the string value
     * are derived.
     */
    public static class SessionItem {
        private final int typeCode;
        private final String value;

        protected SessionItem(int typeCode, String value) {
            this.typeCode = typeCode;
            this.value = value;
        }

        public interface SessionItemType {
            int ITEM_1 = 1;
            int ITEM_2 = 2;
            int ITEM_3 = 3;
            int ITEM_4 = 4;
            int ITEM_5 = 5;
            int ITEM_6 = 6;
            int ITEM_7 = 7;
            int ITEM_8 = 8;
            int ITEM_9 = 9;
            int ITEM_10 = 10;
            int ITEM_11 = 11;
            int ITEM_12 = 12;

            @Retention(RetentionPolicy.SOURCE)
            @IntDef({
                    SessionItemType.ITEM_1,
                    SessionItemType.ITEM_2,
                    SessionItemType.ITEM_3,
                    SessionItemType.ITEM_4,
                    SessionItemType.ITEM_5,
                    SessionItemType.ITEM_6,
                    SessionItemType.ITEM_7,
                    SessionItemType.ITEM_8,
                    SessionItemType.ITEM_9,
                    SessionItemType.ITEM_10,
                    SessionItemType.ITEM_11,
                    SessionItemType.ITEM_12,
            })
            public @interface SessionItemTypeDef {
            }
        }

        /**
         * Gives the code, a comma, then the value: SessionKindEntry(KIND_2) gives "1,2".
         */
        public String format() {
            return typeCode + "," + value;
        }
    }

    /**
     * The count becomes its decimal string: type code 5 with count 12 formats as "5,12".
     */
    public static class SessionCountEntry extends SessionItem {

        public SessionCountEntry(@SessionCountEntryDef int typeCode, int count) {
            super(typeCode, String.valueOf(count));
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface SessionCountEntryDef {
        }
    }

    /**
     * The boolean is stored as 1 or 0: id 3 with enabled true formats as "3,1".
     */
    public static class SessionEnabledEntry extends SessionItem {
        public SessionEnabledEntry(@SessionEnabledEntryDef int id, boolean enabled) {
            super(id, String.valueOf(enabled ? 1 : 0));
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface SessionEnabledEntryDef {
        }
    }

    /**
     * The type code is always ITEM_1 (1), and the kind becomes the value.
     */
    public static class SessionKindEntry extends SessionItem {
        public SessionKindEntry(@SessionKindEntryType.SessionKindEntryTypeDef int kind) {
            super(SessionItemType.ITEM_1, String.valueOf(kind));
        }

        public interface SessionKindEntryType {
            int KIND_1 = 1;
            int KIND_2 = 2;
            int KIND_3 = 3;

            @Retention(RetentionPolicy.SOURCE)
            @IntDef({
                    SessionKindEntryType.KIND_1,
                    SessionKindEntryType.KIND_2,
                    SessionKindEntryType.KIND_3
            })
            public @interface SessionKindEntryTypeDef {
            }
        }
    }

    /**
     * The type code is always ITEM_2 (2), so it is told apart from SessionKindEntry only by this
     * code.
     */
    public static class SessionTypeEntry extends SessionItem {
        public SessionTypeEntry(@SessionTypeEntryKind.SessionTypeEntryKindDef int kind) {
            super(SessionItemType.ITEM_2, String.valueOf(kind));
        }


        public interface SessionTypeEntryKind {
            int KIND_1 = 1;
            int KIND_2 = 2;
            int KIND_3 = 3;

            @Retention(RetentionPolicy.SOURCE)
            @IntDef({
                    SessionTypeEntryKind.KIND_1,
                    SessionTypeEntryKind.KIND_2,
                    SessionTypeEntryKind.KIND_3,
            })
            public @interface SessionTypeEntryKindDef {
            }
        }
    }

    /**
     * Reports only the first missing field. "tf" is never required, so a session with no items
     * still validates.
     */
    @Override
    public boolean validate() throws IllegalArgumentException {
        if (getParam("t") == null) {
            throw new IllegalArgumentException("EntrySession missing the field \"t\"");
        }
        if (getParam("stp") == null) {
            throw new IllegalArgumentException("EntrySession missing the field \"stp\"");
        }
        if (getParam("d") == null) {
            throw new IllegalArgumentException("EntrySession missing the field \"d\"");
        }
        if (getParam("dr") == null) {
            throw new IllegalArgumentException("EntrySession missing the field \"dr\"");
        }
        if (getParam("st") == null) {
            throw new IllegalArgumentException("EntrySession missing the field \"st\"");
        }
        return true;
    }

    /**
     * Fields stay null until set, and build omits every null field.
     */
    public static class SessionEntryBuilder {

        private Integer status;

        private String dbName;
        private String dmName;

        private Integer stopCode;

        private Long duration;

        private Integer drValue;

        /**
         * Items keep insertion order, and duplicates are kept as given.
         */
        private final List<SessionItem> items = new ArrayList<>();

        public SessionEntryBuilder addItem(SessionItem item) {
            items.add(item);
            return this;
        }

        public SessionEntry build() {
            Map<String, String> entries = new HashMap<>();

            if (status != null) {
                entries.put("st", String.valueOf(status));
            }

            if (!Strings.isNullOrEmpty(dbName)) {
                entries.put("db", dbName);
            }

            if (!Strings.isNullOrEmpty(dmName)) {
                entries.put("dm", dmName);
            }

            if (stopCode != null) {
                entries.put("stp", String.valueOf(stopCode));
            }

            // Duration is written as its plain long value under "d".
            if (duration != null) {
                entries.put("d", String.valueOf(duration));
            }

            if (drValue != null) {
                entries.put("dr", String.valueOf(drValue));
            }

            // The join is flat: items [kind 2, type 3] give "1,2,2,3". Items are told apart only
            // by reading the values two at a time.
            if (!items.isEmpty()) {
                List<String> formatItems = new ArrayList<>();
                for (SessionItem item : items) {
                    formatItems.add(item.format());
                }
                entries.put("tf", String.join(",", formatItems));
            }

            return new SessionEntry(entries);
        }

        public SessionEntryBuilder setStatus(int status) {
            this.status = status;
            return this;
        }

        public SessionEntryBuilder setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public SessionEntryBuilder setDmName(String dmName) {
            this.dmName = dmName;
            return this;
        }

        public SessionEntryBuilder setStopCode(Integer stopCode) {
            this.stopCode = stopCode;
            return this;
        }

        /**
         * Takes a primitive long, so once set the duration cannot be reset to null. setStopCode
         * and setDrValue accept null.
         */
        public SessionEntryBuilder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public SessionEntryBuilder setDrValue(Integer drValue) {
            this.drValue = drValue;
            return this;
        }
    }
}
