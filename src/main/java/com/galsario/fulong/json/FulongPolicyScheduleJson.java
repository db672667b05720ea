package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One scheduled policy item (reboot, APK, file, command or smart action): its action id, its
 * setting (the schedule), the notification shown when it runs, its schedules and the md5 the
 * device reports back for it.
 */
public class FulongPolicyScheduleJson {
    @SerializedName("action_id")
    private String actionId;
    @SerializedName("setting")
    private String setting;
    @SerializedName("notification")
    private String notification;
    @SerializedName("md5")
    private String md5;
    @SerializedName("schedules")
    private List<FulongScheduleJson> schedules;

    public String getActionId() {
        return actionId;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public List<FulongScheduleJson> getSchedules() {
        return schedules;
    }
}
