/*
 * Builds general tracking records, with the type 7 added under "t" by the private constructor. The
 * builder writes its key under "d" and its three names under db, dm and tc, skipping any that are
 * null or empty. validate requires t, d and tc, so db and dm are optional.
 */
package com.galsario.streamer.tracking;

import androidx.annotation.IntDef;

import com.google.common.base.Strings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public class GeneralEntry extends EntryBase {
    public static final int GENERAL_TYPE = 7;

    public interface GeneralType {
        int TYPE_1 = 1;
        int TYPE_2 = 2;
        int TYPE_3 = 3;
        int TYPE_4 = 4;
        int TYPE_5 = 5;
        int TYPE_6 = 6;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                GeneralType.TYPE_1,
                GeneralType.TYPE_2,
                GeneralType.TYPE_3,
                GeneralType.TYPE_4,
                GeneralType.TYPE_5,
                GeneralType.TYPE_6,
        })
        public @interface GeneralTypeDef {
        }
    }

    /**
     * Adds "t" after super stores the same map, so the type is seen by validate and toString.
     */
    private GeneralEntry(Map<String, String> entries) {
        super(entries);
        entries.put("t", String.valueOf(GENERAL_TYPE));
    }

    @Override
    public boolean validate() throws IllegalArgumentException {
        if (getParam("t") == null) {
            throw new IllegalArgumentException("EntryGeneral missing the field \"t\"");
        }
        if (getParam("d") == null) {
            throw new IllegalArgumentException("EntryGeneral missing the field \"d\"");
        }
        if (getParam("tc") == null) {
            throw new IllegalArgumentException("EntryGeneral missing the field \"tc\"");
        }
        return true;
    }

    /**
     * setKey takes a boxed Integer, so passing null clears an earlier key and leaves "d" out.
     */
    public static class GeneralEntryBuilder {
        private Integer key;
        private String dbName;
        private String dmName;
        private String tcName;

        public GeneralEntryBuilder() {
        }

        public GeneralEntryBuilder setKey(Integer key) {
            this.key = key;
            return this;
        }

        public GeneralEntryBuilder setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public GeneralEntryBuilder setDmName(String dmName) {
            this.dmName = dmName;
            return this;
        }

        public GeneralEntryBuilder setTcName(String tcName) {
            this.tcName = tcName;
            return this;
        }

        public GeneralEntry build() {
            Map<String, String> entries = new HashMap<>();

            // The key is stored under "d", not "key", unlike in event entries.
            if (key != null) {
                entries.put("d", String.valueOf(key));
            }

            if (!Strings.isNullOrEmpty(dbName)) {
                entries.put("db", dbName);
            }

            if (!Strings.isNullOrEmpty(dmName)) {
                entries.put("dm", dmName);
            }

            // An empty or null tcName leaves "tc" out, and validate then throws for "tc".
            if (!Strings.isNullOrEmpty(tcName)) {
                entries.put("tc", tcName);
            }

            return new GeneralEntry(entries);
        }
    }
}
