package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The device's answer to the inventory reports the server asked for: one result per day.
 */
public class FulongInventoryResultJson {
    @SerializedName("dev_uuid")
    private String devUuid;
    @SerializedName("results")
    private List<Result> results;

    public void setDevUuid(String devUuid) {
        this.devUuid = devUuid;
    }

    public void setResults(List<Result> results) {
        this.results = results;
    }

    public static class Result {
        public static final int RESULT_COMMPLETE = 1;
        public static final int RESULT_FAILED = 2;
        public static final int RESULT_NO_DATA = 3;

        @SerializedName("date")
        private String date;
        @SerializedName("status")
        private int status;

        public void setDate(String date) {
            this.date = date;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
