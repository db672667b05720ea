/*
 * Stand-in for the vendor's session event endpoint of the Fulong API (POST
 * <server>/api/fulong/v3/srs/event): what a device reports during a support session (start,
 * commands, permission durations, result). Part of the loopback CloudServer.
 */
package com.galsario.stubs.cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each event's form (log_id, category, type, value, command, result, peer_uuid, dev_uuid,
 * duration, uptime) under its session log id, in the order received. An event without log_id is
 * refused with 40400.
 */
public final class SessionEvents {

    private final Map<String, List<Map<String, String>>> events = new LinkedHashMap<>();

    SessionEvents(CloudServer cloud, FulongApi api) {
        cloud.route("POST", FulongApi.PATH + "srs/event", call -> api.authorised(call, () -> event(call.form)));
    }

    /** The events of each session log id, oldest first. */
    public synchronized Map<String, List<Map<String, String>>> events() {
        Map<String, List<Map<String, String>>> copy = new LinkedHashMap<>();
        events.forEach((logId, list) -> copy.put(logId, new ArrayList<>(list)));
        return copy;
    }

    private synchronized CloudServer.Reply event(Map<String, String> form) {
        String logId = form.get("log_id");
        if (logId == null || logId.isEmpty()) {
            return CloudServer.Reply.json(200, CloudServer.envelope(40400, null, "log_id is required"));
        }
        events.computeIfAbsent(logId, id -> new ArrayList<>()).add(form);
        return CloudServer.Reply.json(200, CloudServer.envelope(FulongApi.OK, null));
    }
}
