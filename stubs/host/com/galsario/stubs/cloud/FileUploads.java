/*
 * Stand-in for the vendor's upload host (log and result files go to an upload URL the server
 * hands out): takes PUT /upload/<name> with a multipart "file" part or the file as the body; part of the loopback
 * CloudServer.
 */
package com.galsario.stubs.cloud;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps each uploaded file's content by name. While busy, it refuses uploads with 503.
 */
public final class FileUploads {

    public static final String PATH = "/upload/";

    private final Map<String, String> files = new LinkedHashMap<>();
    private int busy;

    FileUploads(CloudServer cloud) {
        cloud.route("PUT", PATH + "(.+)", call -> receive(call.group(1), call));
    }

    /** The next count uploads are refused with 503. */
    public synchronized void setBusy(int count) {
        busy = count;
    }

    public synchronized Map<String, String> files() {
        return new LinkedHashMap<>(files);
    }

    private synchronized CloudServer.Reply receive(String name, CloudServer.Call call) {
        if (busy > 0) {
            busy--;
            return CloudServer.Reply.text(503, "busy");
        }
        String type = call.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            // a plain body is the file itself
            files.put(name, call.body);
            return CloudServer.Reply.text(201, "stored");
        }
        String boundary = "--" + type.substring(at + "boundary=".length());
        int start = call.body.indexOf(boundary);
        int head = call.body.indexOf("\r\n\r\n", start);
        int end = call.body.indexOf("\r\n" + boundary + "--", head);
        if (start < 0 || head < 0 || end < 0 || !call.body.substring(start, head).contains("name=\"file\"")) {
            return CloudServer.Reply.text(400, "no file part");
        }
        files.put(name, call.body.substring(head + 4, end));
        return CloudServer.Reply.text(201, "stored");
    }
}
