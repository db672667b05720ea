/*
 * Stand-in for the vendor's download host (APKs, scripts and dispatched files the server's actions
 * point at): serves GET /download/<name>; part of the loopback CloudServer.
 */
package com.galsario.stubs.cloud;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves the files put on it by name and counts the downloads of each.
 */
public final class FileDownloads {

    public static final String PATH = "/download/";

    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();

    FileDownloads(CloudServer cloud) {
        cloud.route("GET", PATH + "(.+)", call -> serve(call.group(1)));
    }

    public synchronized void put(String name, byte[] content) {
        files.put(name, content.clone());
    }

    /** How often the file was fetched. */
    public synchronized int hits(String name) {
        return hits.getOrDefault(name, 0);
    }

    private synchronized CloudServer.Reply serve(String name) {
        byte[] content = files.get(name);
        if (content == null) {
            return CloudServer.Reply.text(404, "no file " + name);
        }
        hits.merge(name, 1, Integer::sum);
        return CloudServer.Reply.bytes(200, content);
    }
}
