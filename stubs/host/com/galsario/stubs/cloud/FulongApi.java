/*
 * Stand-in for the vendor's Fulong API (<server>/api/fulong/v3/...), part of the loopback
 * CloudServer: sign-in, deploy with a code, teams, device unlink, service tokens, push tokens,
 * status reports, support sessions, system alerts and schedule actions.
 */
package com.galsario.stubs.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps accounts, the tokens it issued, teams, deployed devices, service tokens, push tokens,
 * status reports and support sessions, and answers from them with the {result, msg, data}
 * envelope (fields snake_case, as the app's beans in com.galsario.fulong.json name them). A
 * request that needs a session token sends it as "Authorization: Bearer <token>"; one the server
 * did not issue gets 41401.
 */
public final class FulongApi {

    public static final String PATH = "/api/fulong/v3/";
    public static final int OK = 20200;
    public static final int NOT_FOUND = 40404;
    /** Wrong password, or a session token the server did not issue. */
    public static final int AUTH_FAILED = 41401;
    public static final int NO_ACCOUNT = 40402;

    private final Map<String, String> passwords = new HashMap<>();
    /** Account email to the team code and membership (spid, role, status) of it. */
    private final Map<String, Map<String, Object>> members = new HashMap<>();
    /** Issued session token to the account email. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Map<String, Object>> teams = new HashMap<>();
    private final Map<String, Map<String, Object>> serviceTokens = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> pushTokens = new HashMap<>();
    private final List<Object> reports = new ArrayList<>();
    private final Map<String, Map<String, Object>> supportSessions = new HashMap<>();
    /** Service-desk token or card code to the support session ("team/id") its service tokens belong to. */
    private final Map<String, String> sessionCodes = new HashMap<>();
    /** Notices every sign-in and heartbeat answer carries (fields as FulongNotificationJson names them). */
    private final List<Map<String, Object>> notifications = new ArrayList<>();
    /** Deploy code to the team code and deployment settings it hands out. */
    private final Map<String, Map<String, Object>> deployCodes = new HashMap<>();
    /** Device UUID to the team code it was deployed to with a deploy code (until unlinked). */
    private final Map<String, String> deployedDevices = new LinkedHashMap<>();
    private final List<Map<String, String>> signIns = new ArrayList<>();
    /** Support PIN to the token ("target") and kind it stands for. */
    private final Map<String, Map<String, Object>> pins = new HashMap<>();
    /** Support session ("team/id") to the permission result the device granted (decoded). */
    private final Map<String, Object> grants = new LinkedHashMap<>();
    private final Map<String, String> surveys = new HashMap<>();
    /** Device UUID to the commands it gets with its next answer. */
    private final Map<String, Map<String, Object>> commands = new HashMap<>();
    /** Uploaded alert events by the alert log id given to each. */
    private final Map<String, Map<String, Object>> alerts = new LinkedHashMap<>();
    /** Scheduled actions by action id, handed out when a due schedule is confirmed. */
    private final Map<String, Map<String, Object>> actions = new HashMap<>();
    private final List<Map<String, Object>> scheduleResults = new ArrayList<>();
    private boolean down;
    private final SrsDevices srs;

    FulongApi(CloudServer cloud) {
        String p = PATH;
        cloud.route("PUT", p + "user/verify", this::verify);
        cloud.route("POST", p + "srs/deploy", call -> deployWithCode(call.form));
        cloud.route("GET", p + "team(?:/([^/]+))?", call -> deployedTo(call, call.group(1))
                ? team(call.group(1)) : authorised(call, () -> call.group(1) == null ? ownTeam(call) : team(call.group(1))));
        cloud.route("DELETE", p + "unlink_srs/([^/]+)", call -> authorised(call, () -> unlink(call.group(1))));
        cloud.route("POST", p + "service", call -> authorised(call, () -> newToken(call.form)));
        cloud.route("PUT", p + "service", call -> authorised(call, () -> updateToken(call.form)));
        cloud.route("DELETE", p + "service/([^/]+)", call -> authorised(call, () -> removeToken(call.group(1))));
        cloud.route("POST", p + "fcm/token", call -> authorised(call, () -> pushToken(call)));
        cloud.route("PUT", p + "report_status", call -> authorised(call, () -> report(call.body)));
        cloud.route("GET", p + "teams/([^/]+)/service_desk/support_sessions/([^/]+)",
                call -> authorised(call, () -> supportSession(call.group(1), call.group(2))));
        cloud.route("GET", p + "pin/([^/]+)", call -> authorised(call, () -> pin(call.group(1))));
        cloud.route("PUT", p + "teams/([^/]+)/service_desk/support_sessions/([^/]+)/permission",
                call -> authorised(call, () -> grant(call.group(1) + "/" + call.group(2), call.body)));
        cloud.route("DELETE", p + "teams/([^/]+)/service_desk/support_sessions/([^/]+)/permission",
                call -> authorised(call, () -> revoke(call.group(1) + "/" + call.group(2))));
        cloud.route("GET", p + "teams/([^/]+)/service_desk/support_sessions/([^/]+)/survey",
                call -> authorised(call, () -> survey(call.group(1) + "/" + call.group(2))));
        cloud.route("POST", p + "system_alert", call -> authorised(call, () -> alerts(call.body)));
        cloud.route("PUT", p + "system_alert/bk2normal", call -> authorised(call, () -> solve(call.body)));
        cloud.route("GET", p + "schedule/([^/]+)", call -> authorised(call, () -> confirm(call.group(1))));
        cloud.route("PUT", p + "schedule/result", call -> authorised(call, () -> scheduleResult(call.body)));
        srs = new SrsDevices(cloud, this);
    }

    /** The action a confirmed schedule of that id runs (fields as FulongActionJson names them). */
    public synchronized void addAction(String actionId, Map<String, Object> action) {
        actions.put(actionId, action);
    }

    /** Withdraws a scheduled action: confirming its schedule fails from now on. */
    public synchronized void withdrawAction(String actionId) {
        actions.remove(actionId);
    }

    /** The schedule result reports received, as parsed JSON objects. */
    public synchronized List<Map<String, Object>> scheduleResults() {
        return new ArrayList<>(scheduleResults);
    }

    /**
     * The alert events received, by alert log id: the uploaded fields plus "dev_uuid" and, once
     * back to normal, "solved_timestamp" and "solved_result".
     */
    public synchronized Map<String, Map<String, Object>> alerts() {
        return new LinkedHashMap<>(alerts);
    }

    /** An account that can sign in. */
    public synchronized void addAccount(String email, String password) {
        passwords.put(email, password);
    }

    public synchronized void addTeam(String code, String id, String name, String owner) {
        Map<String, Object> team = new LinkedHashMap<>();
        team.put("id", id);
        team.put("name", name);
        team.put("owner", owner);
        teams.put(code, team);
    }

    /**
     * A deploy code that deploys devices to a team (added with addTeam) with the given tag, alert
     * profile and preference policy ids (a null profile or policy id leaves its node out); blocked
     * codes are refused with 41409.
     */
    public synchronized void addDeployCode(String code, String teamCode, String tagId, String alertProfileId,
                                           String prefPolicyId, boolean blocked) {
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("tag_id", Map.of("setting", tagId));
        if (alertProfileId != null) {
            settings.put("alert_profile_id", Map.of("setting", alertProfileId));
        }
        // The team's screen-sharing setting (off), which a device reads when its server starts.
        settings.put("sharing", Map.of("setting", "0", "mode", "0"));
        if (prefPolicyId != null) {
            settings.put("preference_policy_id", Map.of("setting", prefPolicyId));
        }
        Map<String, Object> deploy = new LinkedHashMap<>();
        deploy.put("team_code", teamCode);
        deploy.put("deployment_settings", settings);
        deploy.put("blocked", blocked);
        deployCodes.put(code, deploy);
    }

    /** Device UUID to the team code each device was deployed to. */
    public synchronized Map<String, String> deployedDevices() {
        return new LinkedHashMap<>(deployedDevices);
    }

    public synchronized void addSupportSession(String team, String id, String status, String subject) {
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("id", id);
        session.put("status", status);
        session.put("subject", subject);
        supportSessions.put(team + "/" + id, session);
    }

    /**
     * Service tokens made with this code (the service-desk token, or the card code) belong to the
     * support session added with addSupportSession (team and id numeric): POST service answers it.
     */
    public synchronized void addSessionCode(String code, String team, String id) {
        sessionCodes.put(code, team + "/" + id);
    }

    /** A notice (id, kind, severity, until, text, link) that sign-in and heartbeat answers carry from now on. */
    public synchronized void addNotification(Map<String, Object> notification) {
        notifications.add(notification);
    }

    synchronized List<Map<String, Object>> notifications() {
        return new ArrayList<>(notifications);
    }

    /** A support PIN that stands for target (kind 0 for none). */
    public synchronized void addPin(String pin, String target, int kind) {
        pins.put(pin, Map.of("target", target, "kind", kind));
    }

    public synchronized void setSurvey(String team, String id, String url) {
        surveys.put(team + "/" + id, url);
    }

    /**
     * A command for a device, as the answers' "command" names it with its value (e.g. "log_off"
     * with the server's warnings, "upload_log" true, "request_permission" with its id and flags):
     * it goes with the next answer the device gets.
     */
    public synchronized void command(String devUuid, String name, Object value) {
        commands.computeIfAbsent(devUuid, d -> new LinkedHashMap<>()).put(name, value);
    }

    /** The permission results devices granted, by "team/session id" (parsed JSON trees). */
    public synchronized Map<String, Object> grants() {
        return new LinkedHashMap<>(grants);
    }

    /** While down, sign-in answers HTTP 500 (the backend's crisis). */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    /** The service tokens held, by token. */
    public synchronized Map<String, Map<String, Object>> serviceTokens() {
        return new LinkedHashMap<>(serviceTokens);
    }

    /** Push token and ttl per device UUID. */
    public synchronized Map<String, Map<String, String>> pushTokens() {
        return new HashMap<>(pushTokens);
    }

    /** The status reports received, as parsed JSON trees (Gson). */
    public synchronized List<Object> reports() {
        return new ArrayList<>(reports);
    }

    /** The form of each sign-in request. */
    public synchronized List<Map<String, String>> signIns() {
        return new ArrayList<>(signIns);
    }

    /** The SRS device endpoints (server init, heartbeat, policy, relay, session logs ...). */
    public SrsDevices srs() {
        return srs;
    }

    /** A member of a team (by code) with a role: a team lookup without code by that account finds it. */
    public synchronized void addTeamMember(String code, String email, String role) {
        members.put(email, Map.of("code", code, "user", Map.of("spid", email, "role", role, "status", true)));
    }

    interface Answer {
        CloudServer.Reply get();
    }

    synchronized CloudServer.Reply authorised(CloudServer.Call call, Answer answer) {
        String auth = call.header("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        if (token == null || !sessions.containsKey(token)) {
            return ok(AUTH_FAILED, null, "invalid token");
        }
        CloudServer.Reply reply = answer.get();
        Map<String, Object> command = commands.remove(String.valueOf(call.header("X-SP-DevUUID")));
        if (command == null) {
            return reply;
        }
        com.google.gson.JsonObject body = JsonParser.parseString(new String(reply.body, java.nio.charset.StandardCharsets.UTF_8))
                .getAsJsonObject();
        body.add("command", new com.google.gson.Gson().toJsonTree(command));
        return CloudServer.Reply.json(reply.status, body);
    }

    private static CloudServer.Reply ok(int result, Object data, String... messages) {
        return CloudServer.Reply.json(200, CloudServer.envelope(result, data, messages));
    }

    private synchronized CloudServer.Reply verify(CloudServer.Call call) {
        Map<String, String> form = call.form;
        signIns.add(form);
        if (down) {
            return CloudServer.Reply.text(500, "backend unavailable");
        }
        String password = passwords.get(form.get("email"));
        if (password == null) {
            return ok(NO_ACCOUNT, null, "no such account");
        }
        if (!password.equals(form.get("password"))) {
            return ok(AUTH_FAILED, null, "wrong password");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, form.get("email"));
        Map<String, Object> jwt = new LinkedHashMap<>();
        jwt.put("access_token", token);
        jwt.put("access_token_ttl", 3600);
        jwt.put("refresh_token", UUID.randomUUID().toString());
        jwt.put("refresh_token_ttl", 86400);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("auth_token", token);
        user.put("jwt_tokens", jwt);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user", user);
        data.put("notifications", notifications());
        return ok(OK, data);
    }

    private synchronized CloudServer.Reply deployWithCode(Map<String, String> form) {
        if (down) {
            return CloudServer.Reply.text(500, "backend unavailable");
        }
        Map<String, Object> deploy = deployCodes.get(form.get("deploy_code"));
        if (deploy == null) {
            return ok(NOT_FOUND, null, "no deploy code " + form.get("deploy_code"));
        }
        if (Boolean.TRUE.equals(deploy.get("blocked"))) {
            return ok(41409, null, "deploy code blocked");
        }
        String device = form.get("dev_uuid");
        if (device == null || device.isEmpty()) {
            return ok(40400, null, "dev_uuid is required");
        }
        deployedDevices.put(device, (String) deploy.get("team_code"));
        Map<String, Object> data = new LinkedHashMap<>(deploy);
        data.remove("blocked");
        return ok(OK, data);
    }

    /**
     * A device asks for the team a deploy code put devices in, by the team code it kept from the
     * deploy (its id may have been regenerated since).
     */
    private synchronized boolean deployedTo(CloudServer.Call call, String teamCode) {
        return teamCode != null && call.header("X-SP-DevUUID") != null && deployedDevices.containsValue(teamCode);
    }

    private CloudServer.Reply team(String code) {
        Map<String, Object> team = code == null ? null : teams.get(code);
        if (team == null) {
            return ok(NOT_FOUND, null, "no team " + code);
        }
        return ok(OK, Map.of("business_team", team));
    }

    /** The team of the signed-in account: one it owns, else one it is a member of (with "user"). */
    private CloudServer.Reply ownTeam(CloudServer.Call call) {
        String email = sessions.get(call.header("Authorization").substring(7));
        for (Map.Entry<String, Map<String, Object>> team : teams.entrySet()) {
            if (email != null && email.equalsIgnoreCase(String.valueOf(team.getValue().get("owner")))) {
                return team(team.getKey());
            }
        }
        Map<String, Object> member = members.get(email);
        Map<String, Object> team = member == null ? null : teams.get((String) member.get("code"));
        if (team == null) {
            return ok(NOT_FOUND, null, "no team for " + email);
        }
        Map<String, Object> withUser = new LinkedHashMap<>(team);
        withUser.put("user", member.get("user"));
        return ok(OK, Map.of("business_team", withUser));
    }

    private CloudServer.Reply unlink(String id) {
        return deployedDevices.remove(id) == null ? ok(NOT_FOUND, null, "no device " + id) : ok(OK, null);
    }

    private CloudServer.Reply newToken(Map<String, String> form) {
        for (String required : new String[]{"dev_uuid", "category", "kind", "mode", "status"}) {
            if (!form.containsKey(required)) {
                return ok(40400, null, required + " is required");
            }
        }
        Map<String, Object> token = new LinkedHashMap<>();
        String value = form.getOrDefault("token", UUID.randomUUID().toString());
        token.put("token", value);
        for (String field : new String[]{"category", "kind", "mode"}) {
            token.put(field, Integer.valueOf(form.get(field)));
        }
        token.put("status", form.get("status"));
        token.put("dev_uuid", form.get("dev_uuid"));
        serviceTokens.put(value, token);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", token);
        String session = sessionCodes.get(form.containsKey("card") ? form.get("card") : value);
        if (session != null) {
            Map<String, Object> support = new LinkedHashMap<>();
            support.put("id", Integer.valueOf(session.split("/")[1]));
            support.put("team_id", Integer.valueOf(session.split("/")[0]));
            JsonObject grant = (JsonObject) grants.get(session);
            support.put("acquired_permission", grant == null ? null : grant.get("grant_permission").getAsString());
            data.put("support_session", support);
        }
        return ok(OK, data);
    }

    private CloudServer.Reply updateToken(Map<String, String> form) {
        Map<String, Object> token = serviceTokens.get(form.get("token"));
        if (token == null) {
            return ok(NOT_FOUND, null, "no token " + form.get("token"));
        }
        for (String field : new String[]{"kind", "status", "name", "desc", "duration", "start_time"}) {
            if (form.containsKey(field)) {
                token.put(field, field.equals("kind") ? (Object) Integer.valueOf(form.get(field)) : form.get(field));
            }
        }
        return ok(OK, Map.of("token", token));
    }

    private CloudServer.Reply removeToken(String value) {
        return serviceTokens.remove(value) == null ? ok(NOT_FOUND, null, "no token " + value) : ok(OK, null);
    }

    private CloudServer.Reply pushToken(CloudServer.Call call) {
        String device = call.header("X-SP-DevUUID");
        String token = call.form.get("token");
        if (device == null || token == null || token.isEmpty()) {
            return ok(40400, null, "device and token are required");
        }
        Map<String, String> entry = new HashMap<>();
        entry.put("token", token);
        entry.put("ttl", call.form.get("ttl"));
        pushTokens.put(device, entry);
        return ok(OK, null);
    }

    private CloudServer.Reply report(String body) {
        Object report;
        try {
            report = JsonParser.parseString(body);
        } catch (RuntimeException e) {
            return ok(40400, null, "body is no JSON");
        }
        reports.add(report);
        return ok(OK, null);
    }

    private CloudServer.Reply supportSession(String team, String id) {
        Map<String, Object> session = supportSessions.get(team + "/" + id);
        return session == null ? ok(NOT_FOUND, null, "no session " + id) : ok(OK, session);
    }

    private CloudServer.Reply pin(String pin) {
        Map<String, Object> target = pins.get(pin);
        return target == null ? ok(NOT_FOUND, null, "no pin") : ok(OK, target);
    }

    /** Takes the device's permission result: Base64 JSON with its checksum. */
    private CloudServer.Reply grant(String session, String body) {
        if (!supportSessions.containsKey(session)) {
            return ok(NOT_FOUND, null, "no session " + session);
        }
        com.google.gson.JsonObject param = JsonParser.parseString(body).getAsJsonObject();
        if (!param.has("base64_request_permission_result")) {
            return ok(40400, null, "base64_request_permission_result is required");
        }
        String result = new String(java.util.Base64.getDecoder().decode(
                param.get("base64_request_permission_result").getAsString()), java.nio.charset.StandardCharsets.UTF_8);
        grants.put(session, JsonParser.parseString(result));
        return ok(OK, null);
    }

    private CloudServer.Reply revoke(String session) {
        return grants.remove(session) == null ? ok(NOT_FOUND, null, "nothing granted") : ok(OK, null);
    }

    private CloudServer.Reply survey(String session) {
        String url = surveys.get(session);
        return url == null ? ok(NOT_FOUND, null, "no survey") : ok(OK, Map.of("survey_url", url));
    }

    /** Stores each uploaded event under a new alert log id and answers the ids. */
    private CloudServer.Reply alerts(String body) {
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        if (!json.has("dev_uuid") || !json.has("alerts")) {
            return ok(40400, null, "dev_uuid and alerts are required");
        }
        List<Map<String, String>> ids = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray("alerts")) {
            Map<String, Object> alert = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet()) {
                alert.put(field.getKey(), field.getValue().getAsString());
            }
            alert.put("dev_uuid", json.get("dev_uuid").getAsString());
            String logId = "log-" + (alerts.size() + 1);
            alerts.put(logId, alert);
            ids.add(Map.of("id", (String) alert.get("id"), "alert_log_id", logId));
        }
        return ok(OK, Map.of("ids", ids));
    }

    /** Marks the named alerts as back to normal; an unknown log id fails the request. */
    private CloudServer.Reply solve(String body) {
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        for (JsonElement e : json.getAsJsonArray("bk2normal")) {
            JsonObject item = e.getAsJsonObject();
            Map<String, Object> alert = item.has("alert_log_id") ? alerts.get(item.get("alert_log_id").getAsString()) : null;
            if (alert == null) {
                return ok(NOT_FOUND, null, "no alert " + item.get("alert_log_id"));
            }
            alert.put("solved_timestamp", item.get("timestamp").getAsString());
            alert.put("solved_result", item.get("result").getAsInt());
        }
        return ok(OK, null);
    }

    private CloudServer.Reply confirm(String actionId) {
        Map<String, Object> action = actions.get(actionId);
        return action == null ? ok(NOT_FOUND, null, "no action " + actionId) : ok(OK, action);
    }

    @SuppressWarnings("unchecked")
    private CloudServer.Reply scheduleResult(String body) {
        Map<String, Object> report = new com.google.gson.Gson().fromJson(body, Map.class);
        if (report == null || report.get("action_id") == null) {
            return ok(40400, null, "action_id is required");
        }
        scheduleResults.add(report);
        return ok(OK, null);
    }
}
