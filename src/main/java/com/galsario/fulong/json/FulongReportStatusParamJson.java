package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Body of a status report: the device, the account and the status updates.
 */
public class FulongReportStatusParamJson {
    @SerializedName("dev_uuid")
    private String devUuid;
    @SerializedName("email")
    private String email;
    @SerializedName("status_update")
    private List<Status> statusUpdate;

    public void setDevUUID(String devUuid) {
        this.devUuid = devUuid;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setStatusUpdate(List<Status> statusUpdate) {
        this.statusUpdate = statusUpdate;
    }

    /** One status update: its code, when it happened and its data. */
    public static class Status {
        @SerializedName("status_code")
        private String statusCode;
        @SerializedName("timestamp")
        private String timestamp;
        @SerializedName("data")
        private DataObject data;

        public void setStatusCode(String statusCode) {
            this.statusCode = statusCode;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public void setData(DataObject data) {
            this.data = data;
        }

        /** What a credential check found. */
        public static class DataObject {
            @SerializedName("check_session_id")
            private String checkSessionId;
            @SerializedName("result")
            private Integer result;
            /** Why an update failed, e.g. 201 when its download failed. */
            @SerializedName("reason_code")
            private Integer reasonCode;

            public void setCheckSessionId(String checkSessionId) {
                this.checkSessionId = checkSessionId;
            }

            public void setResult(Integer result) {
                this.result = result;
            }

            public void setReasonCode(Integer reasonCode) {
                this.reasonCode = reasonCode;
            }
        }
    }
}
