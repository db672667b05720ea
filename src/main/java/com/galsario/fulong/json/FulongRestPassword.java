package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * A password-reset order the server sent with a sign-in answer.
 */
public class FulongRestPassword {
    @SerializedName("token")
    private String token;
    @SerializedName("expire_time")
    private String expireTime;

    /** Forgets the order once it is used or no longer valid. */
    public void clear() {
        token = null;
        expireTime = null;
    }
}
