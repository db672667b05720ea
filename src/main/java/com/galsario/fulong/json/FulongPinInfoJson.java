package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * Data of a PIN lookup: the token the PIN stands for and its kind (0 for none).
 */
public class FulongPinInfoJson {
    @SerializedName("target")
    private String target;
    @SerializedName("kind")
    private int kind;

    public String getTarget() {
        return target;
    }

    public int getKind() {
        return kind;
    }
}
