package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * One schedule of a policy: its action and when it runs, as "min hour day month dow year" ("*"
 * year for a repeating cron rule).
 */
public class FulongScheduleJson {
    @SerializedName("action_id")
    private String actionId;
    @SerializedName("setting")
    private String setting;
    /** Seconds of warning before a scheduled reboot. */
    @SerializedName("notification")
    private String notification;

    public String getActionId() {
        return actionId;
    }

    public String getSetting() {
        return setting;
    }

    public String getNotification() {
        return notification;
    }
}
