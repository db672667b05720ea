/*
 * Stand-in for the vendor's SRS device endpoints of the Fulong API (<server>/api/fulong/v3/srs/...):
 * server init, heartbeat, network change, policy, policy map, relay lookup, preference and EMM
 * policies, session logs, inventory results and disconnect. Part of the loopback CloudServer.
 */
package com.galsario.stubs.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, per device UUID (the X-SP-DevUUID header), what the device registered, the policies and
 * network interfaces it sent, its heartbeats, session logs and inventory results; answers with the
 * intervals, relay and policies set on it (heartbeats also with the Fulong API's notices). All
 * answers use the {result, msg, data} envelope.
 */
public final class SrsDevices {

    private final Map<String, JsonObject> inits = new LinkedHashMap<>();
    private final Map<String, JsonElement> networks = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> policies = new LinkedHashMap<>();
    private final Map<String, Integer> heartbeats = new LinkedHashMap<>();
    private final Map<String, String> policyMaps = new LinkedHashMap<>();
    private final List<Map<String, String>> sessionLogs = new ArrayList<>();
    private final List<JsonElement> inventoryResults = new ArrayList<>();
    private final Map<String, Boolean> online = new LinkedHashMap<>();
    private Map<String, Object> intervals = Map.of("default", 60, "relay", 60, "session", 60);
    private Map<String, Object> relay;
    private Map<String, Object> serverPolicy;
    private Map<String, Object> preferencePolicy;
    private Map<String, Object> emmPolicy;
    private String uploadUrl;
    private long nextLogId = 1000;
    private int retryAfter;
    private final FulongApi api;

    SrsDevices(CloudServer cloud, FulongApi api) {
        this.api = api;
        String p = FulongApi.PATH + "srs/";
        cloud.route("PUT", p + "init", call -> api.authorised(call, () -> init(device(call), call.body)));
        cloud.route("PUT", p + "heartbeat", call -> api.authorised(call, () -> heartbeat(device(call))));
        cloud.route("PUT", p + "network", call -> api.authorised(call, () -> network(device(call), call.body)));
        cloud.route("PUT", p + "policy", call -> api.authorised(call, () -> policy(device(call), call.body)));
        cloud.route("PUT", p + "policy_map", call -> api.authorised(call, () -> policyMap(device(call), call.form)));
        cloud.route("PUT", p + "disconnect", call -> api.authorised(call, () -> disconnect(device(call))));
        cloud.route("GET", p + "relay", call -> api.authorised(call, this::relay));
        cloud.route("GET", p + "preference_policy", call -> api.authorised(call, () -> stored(preferencePolicy, "preference policy")));
        cloud.route("GET", p + "emm_policy", call -> api.authorised(call, () -> stored(emmPolicy, "EMM policy")));
        cloud.route("POST", p + "session_log", call -> api.authorised(call, () -> sessionLog(call.form)));
        cloud.route("PUT", p + "inventory", call -> api.authorised(call, () -> inventory(call.body)));
    }

    private static String device(CloudServer.Call call) {
        return String.valueOf(call.header("X-SP-DevUUID"));
    }

    private static CloudServer.Reply ok(int result, Object data, String... messages) {
        return CloudServer.Reply.json(200, CloudServer.envelope(result, data, messages));
    }

    /** Intervals (seconds) heartbeats answer with. */
    public synchronized void setIntervals(int heartbeat, int relay, int session) {
        intervals = Map.of("default", heartbeat, "relay", relay, "session", session);
    }

    /** The next heartbeat is answered 503 (server busy) with Retry-After of that many seconds. */
    public synchronized void setRetryAfter(int seconds) {
        retryAfter = seconds;
    }

    /** The relay relay lookups answer with (host, port, keys and the enforced relay URL, or null). */
    public synchronized void setRelay(String fqdn, int port, String keySrs, String keySrc, String enforceSrs) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("fqdn", fqdn);
        info.put("port", port);
        info.put("relay_key_srs", keySrs);
        info.put("relay_key_src", keySrc);
        info.put("enforce_srs_relay", enforceSrs);
        relay = Map.of("relay_info", info);
    }

    /** The policy answers carry (FulongPolicysJson fields); null answers with the device's own, read-only. */
    public synchronized void setServerPolicy(Map<String, Object> policy) {
        serverPolicy = policy;
    }

    public synchronized void setPreferencePolicy(Map<String, Object> policy) {
        preferencePolicy = policy;
    }

    public synchronized void setEmmPolicy(Map<String, Object> policy) {
        emmPolicy = policy;
    }

    /** The upload URL session log answers hand the session (for its transcript), or null for none. */
    public synchronized void setUploadUrl(String url) {
        uploadUrl = url;
    }

    /** What each device registered with (parsed server init). */
    public synchronized Map<String, JsonObject> inits() {
        return new LinkedHashMap<>(inits);
    }

    public synchronized Map<String, JsonElement> networks() {
        return new LinkedHashMap<>(networks);
    }

    /** The policies each device sent, oldest first. */
    public synchronized Map<String, List<JsonObject>> policies() {
        return new LinkedHashMap<>(policies);
    }

    public synchronized Map<String, Integer> heartbeats() {
        return new LinkedHashMap<>(heartbeats);
    }

    public synchronized Map<String, String> policyMaps() {
        return new LinkedHashMap<>(policyMaps);
    }

    /** Online state per device: true after init or a heartbeat, false after disconnect. */
    public synchronized Map<String, Boolean> online() {
        return new LinkedHashMap<>(online);
    }

    /** The form of each session log received. */
    public synchronized List<Map<String, String>> sessionLogs() {
        return new ArrayList<>(sessionLogs);
    }

    public synchronized List<JsonElement> inventoryResults() {
        return new ArrayList<>(inventoryResults);
    }

    private synchronized CloudServer.Reply init(String device, String body) {
        JsonObject init;
        try {
            init = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return ok(40400, null, "body is no JSON object");
        }
        inits.put(device, init);
        online.put(device, true);
        return ok(FulongApi.OK, null);
    }

    private synchronized CloudServer.Reply heartbeat(String device) {
        if (!inits.containsKey(device)) {
            return ok(FulongApi.NOT_FOUND, null, "device not registered");
        }
        if (retryAfter > 0) {
            CloudServer.Reply busy = CloudServer.Reply.text(503, "busy").withHeader("Retry-After", String.valueOf(retryAfter));
            retryAfter = 0;
            return busy;
        }
        heartbeats.merge(device, 1, Integer::sum);
        online.put(device, true);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("intervals", intervals);
        data.put("notifications", api.notifications());
        return ok(FulongApi.OK, data);
    }

    private synchronized CloudServer.Reply network(String device, String body) {
        try {
            networks.put(device, JsonParser.parseString(body).getAsJsonObject().get("network_interfaces"));
        } catch (RuntimeException e) {
            return ok(40400, null, "body is no JSON object");
        }
        return ok(FulongApi.OK, null);
    }

    private synchronized CloudServer.Reply policy(String device, String body) {
        JsonObject sent;
        try {
            sent = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return ok(40400, null, "body is no JSON object");
        }
        policies.computeIfAbsent(device, d -> new ArrayList<>()).add(sent);
        if (serverPolicy != null) {
            return ok(FulongApi.OK, serverPolicy);
        }
        JsonObject own = sent.deepCopy();
        own.addProperty("readonly", true);
        return ok(FulongApi.OK, own);
    }

    private synchronized CloudServer.Reply policyMap(String device, Map<String, String> form) {
        policyMaps.put(device, form.get("policy_map"));
        return ok(FulongApi.OK, null);
    }

    private synchronized CloudServer.Reply disconnect(String device) {
        online.put(device, false);
        return ok(FulongApi.OK, null);
    }

    private synchronized CloudServer.Reply relay() {
        return relay == null ? ok(FulongApi.NOT_FOUND, null, "no relay") : ok(FulongApi.OK, relay);
    }

    private synchronized CloudServer.Reply stored(Map<String, Object> policy, String what) {
        return policy == null ? ok(FulongApi.NOT_FOUND, null, "no " + what) : ok(FulongApi.OK, policy);
    }

    /** Start logs (type 1) get a new log id; the others must name one given before. */
    private synchronized CloudServer.Reply sessionLog(Map<String, String> form) {
        sessionLogs.add(form);
        long id;
        if ("1".equals(form.get("type"))) {
            id = nextLogId++;
        } else {
            try {
                id = Long.parseLong(form.get("log_id"));
            } catch (RuntimeException e) {
                return ok(40400, null, "log_id is required");
            }
        }
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("id", id);
        session.put("interval", intervals.get("session"));
        if (uploadUrl != null) {
            session.put("upload_url", uploadUrl);
        }
        return ok(FulongApi.OK, Map.of("session", session));
    }

    private synchronized CloudServer.Reply inventory(String body) {
        try {
            inventoryResults.add(JsonParser.parseString(body));
        } catch (RuntimeException e) {
            return ok(40400, null, "body is no JSON");
        }
        return ok(FulongApi.OK, null);
    }
}
