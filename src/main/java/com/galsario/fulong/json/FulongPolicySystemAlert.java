package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * System-alert section of the server policy: API and event quotas and the upload interval
 * (seconds). JSON names are snake_case. Equal policies compare equal.
 */
public class FulongPolicySystemAlert {
    @SerializedName("api_max")
    private int apiMax;
    @SerializedName("queue_max")
    private int queueMax;
    @SerializedName("api_interval")
    private int apiInterval;
    @SerializedName("capacity")
    private Capacity capacity;
    /** "1" when alerts are on; with the profile md5, what the device reports back. */
    @SerializedName("setting")
    private String setting;
    @SerializedName("profile_md5")
    private String profileMD5;

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public String getProfileMD5() {
        return profileMD5;
    }

    public void setProfileMD5(String profileMD5) {
        this.profileMD5 = profileMD5;
    }

    public int getApiMax() {
        return apiMax;
    }

    public int getQueueMax() {
        return queueMax;
    }

    public int getApiInterval() {
        return apiInterval;
    }

    public Capacity getCapacity() {
        return capacity;
    }

    /** Daily and monthly event caps; null leaves the current cap. */
    public static class Capacity {
        @SerializedName("event_d")
        private Integer eventD;
        @SerializedName("event_m")
        private Integer eventM;

        public Integer getEventD() {
            return eventD;
        }

        public Integer getEventM() {
            return eventM;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Capacity && Objects.equals(eventD, ((Capacity) o).eventD)
                    && Objects.equals(eventM, ((Capacity) o).eventM);
        }

        @Override
        public int hashCode() {
            return Objects.hash(eventD, eventM);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FulongPolicySystemAlert)) {
            return false;
        }
        FulongPolicySystemAlert other = (FulongPolicySystemAlert) o;
        return apiMax == other.apiMax && queueMax == other.queueMax && apiInterval == other.apiInterval
                && Objects.equals(capacity, other.capacity) && Objects.equals(setting, other.setting)
                && Objects.equals(profileMD5, other.profileMD5);
    }

    @Override
    public int hashCode() {
        return Objects.hash(apiMax, queueMax, apiInterval, capacity, setting, profileMD5);
    }
}
