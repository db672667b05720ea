/*
 * Gson model of the clip label and MIME type list carried in format 128 entries, serialized under
 * the shown field names; instances made by the constructor have version 1.
 */
package com.galsario.streamer.clipboard;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MimeDescription {
    @SerializedName("label")
    private String label;

    @SerializedName("mimeTypes")
    private List<String> mimeTypes;

    @SerializedName("version")
    private final int version;

    public MimeDescription() {
        version = 1;
    }

    /**
     * Null or empty types are skipped, and the list is created on first add, so getMimeTypes
     * returns null until a type has been added.
     */
    public MimeDescription addMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return this;
        }
        if (mimeTypes == null) {
            mimeTypes = new ArrayList<>();
        }
        mimeTypes.add(mimeType);

        return this;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getMimeTypes() {
        return mimeTypes;
    }

    public int getVersion() {
        return version;
    }

    public MimeDescription setLabel(String label) {
        this.label = label;
        return this;
    }
}
