/*
 * Declares a key-value store keyed by strings. It has typed getters, string and long puts, and
 * removal, plus presence, definition and enabled checks and an integer comparison of a stored
 * value against a given string. The nested Kind constants are the values that getObject's
 * annotated kind argument takes.
 */
package com.galsario.streamer.device;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface PropertyStore {
    interface Kind {
        int KIND_0 = 0;
        int KIND_1 = 1;
        int KIND_2 = 2;
        int KIND_3 = 3;
        int KIND_4 = 4;

        @Retention(RetentionPolicy.SOURCE)
        @interface KindDef {
        }
    }

    String[] getStringArray(String key);

    boolean isPresent(String key);

    boolean putLong(String key, long value);

    Object getObject(String key, @Kind.KindDef int kind);

    boolean isDefined(String key);

    int compareValues(String key, String value);

    boolean isEnabled(String key);

    boolean remove(String key);

    boolean putString(String key, String value);
}
