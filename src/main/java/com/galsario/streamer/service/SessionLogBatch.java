/*
 * Gson payload that wraps EventLog records in one list under the key support_session_logs. add
 * appends in order and keeps duplicates.
 */
package com.galsario.streamer.service;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SessionLogBatch {
    @SerializedName(value = "support_session_logs")
    private final List<EventLog> logs;

    public SessionLogBatch() {
        logs = new ArrayList<>();
    }

    public void add(EventLog bean) {
        logs.add(bean);
    }


}
