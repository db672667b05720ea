/*
 * Stand-in for the vendor's log upload endpoints of the Fulong API (POST and PUT
 * <server>/api/fulong/v3/upload_log): hands a device an upload URL on FileUploads and a session
 * code, then takes the upload's result. Part of the loopback CloudServer.
 */
package com.galsario.stubs.cloud;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps each upload session by its session code: the device, the reason it gave and, once
 * reported, the result. Files go to FileUploads under "<session code>/<file name>". A result for
 * a session code it did not hand out answers 40404.
 */
public final class LogUploads {

    private final CloudServer cloud;
    private final FileUploads uploads;
    private final Map<String, Map<String, String>> sessions = new LinkedHashMap<>();
    private int nextCode = 10000001;

    LogUploads(CloudServer cloud, FulongApi api, FileUploads uploads) {
        this.cloud = cloud;
        this.uploads = uploads;
        String path = FulongApi.PATH + "upload_log";
        cloud.route("POST", path, call -> api.authorised(call, () -> open(call.form)));
        cloud.route("PUT", path, call -> api.authorised(call, () -> result(call.form)));
    }

    /** Each session by its code: dev_uuid, reason and, once reported, result. */
    public synchronized Map<String, Map<String, String>> sessions() {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        sessions.forEach((code, session) -> copy.put(code, new LinkedHashMap<>(session)));
        return copy;
    }

    /** The files uploaded under the session code, by file name. */
    public Map<String, String> files(String sessionCode) {
        Map<String, String> files = new LinkedHashMap<>();
        String prefix = sessionCode + "/";
        uploads.files().forEach((name, content) -> {
            if (name.startsWith(prefix)) {
                files.put(name.substring(prefix.length()), content);
            }
        });
        return files;
    }

    private synchronized CloudServer.Reply open(Map<String, String> form) {
        String device = form.get("dev_uuid");
        if (device == null || device.isEmpty()) {
            return CloudServer.Reply.json(200, CloudServer.envelope(40400, null, "dev_uuid is required"));
        }
        String code = String.valueOf(nextCode++);
        Map<String, String> session = new LinkedHashMap<>();
        session.put("dev_uuid", device);
        session.put("reason", form.get("reason"));
        sessions.put(code, session);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("upload_url", cloud.url() + FileUploads.PATH + code + "/");
        data.put("session_code", code);
        return CloudServer.Reply.json(200, CloudServer.envelope(FulongApi.OK, data));
    }

    private synchronized CloudServer.Reply result(Map<String, String> form) {
        Map<String, String> session = sessions.get(form.get("session_code"));
        if (session == null) {
            return CloudServer.Reply.json(200, CloudServer.envelope(FulongApi.NOT_FOUND, null, "no session " + form.get("session_code")));
        }
        session.put("result", form.get("result"));
        return CloudServer.Reply.json(200, CloudServer.envelope(FulongApi.OK, null));
    }
}
