package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A schedule policy item (reboot, APK, file or shell): its schedules and the md5 the device
 * reports back for it.
 */
public class FulongPolicyScheduleJson {
    @SerializedName("md5")
    private String md5;
    @SerializedName("schedules")
    private List<FulongScheduleJson> schedules;

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public List<FulongScheduleJson> getSchedules() {
        return schedules;
    }
}
