/*
 * Holds one tracking record as a map of string fields and turns it into a single comma-separated
 * line of key=value pairs. Subclasses read fields through getParam in their validate checks, and
 * toString builds the line.
 */
package com.galsario.streamer.tracking;

import androidx.annotation.NonNull;

import com.galsario.remote.tracking.TrackingEntry;
import com.galsario.remote.tracking.TrackingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EntryBase implements TrackingEntry {
    private final Map<String, String> entries;

    public EntryBase(Map<String, String> entries) {
        this.entries = entries;
    }

    @Override
    public boolean validate() throws IllegalArgumentException {
        if (entries == null) {
            throw new IllegalArgumentException("EntryBase missing entry");
        }
        return true;
    }

    /**
     * Returns null for a null key, a null map or an absent field; subclasses treat null as
     * missing.
     */
    protected final String getParam(String key) {
        if (key == null || entries == null) {
            return null;
        }
        return entries.get(key);
    }

    /**
     * Skips fields whose value is null and encodes each value. It sorts whole "key=value" strings,
     * so the output does not depend on HashMap order: fields t and d always come out as "d=…,t=…".
     */
    @NonNull
    @Override
    public final String toString() {
        List<String> params = new ArrayList<>();
        for (Map.Entry<String, String> e: entries.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            if (value != null) {
                params.add(key + "=" + TrackingUtils.encode(value));
            }
        }
        Collections.sort(params);
        return String.join(",", params);
    }
}
