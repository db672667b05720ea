package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * A header a deployment asks the client to send with its requests.
 */
public class FulongCustomHttpHeader {
    @SerializedName("name")
    private String name;
    @SerializedName("value")
    private String value;

    /** This header as JSON text. */
    public String toJson() {
        return com.galsario.lookup.utils.GsonHolder.getGson().toJson(this);
    }
}
