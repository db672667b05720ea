package com.galsario.remote.tracking;

/**
 * The custom id the user gave this device (settings), sent with every hit when set.
 */
public class CustomIdTracking {

    private volatile String customId;

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public String getCustomId() {
        return customId;
    }
}
