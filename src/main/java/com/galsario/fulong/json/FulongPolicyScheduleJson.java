package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * One scheduled policy item (reboot, APK, file, command or smart action): its action id, its
 * setting (the schedule) and the notification shown when it runs.
 */
public class FulongPolicyScheduleJson {
    @SerializedName("action_id")
    private String actionId;
    @SerializedName("setting")
    private String setting;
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
