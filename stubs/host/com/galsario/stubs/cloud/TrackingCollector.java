/*
 * Stand-in for the vendor's usage-tracking collector (CAS): takes GET hits whose payload is the
 * Referer header; part of the loopback CloudServer.
 */
package com.galsario.stubs.cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every hit for inspection: path, user agent and the Referer's comma-separated key=value
 * fields (values decoded).
 */
public final class TrackingCollector {

    /** The path tracking URLs handed out by the lookup start with. */
    public static final String PATH = "/tracking";

    /** One hit as received. */
    public static final class Hit {
        public final String path;
        public final String userAgent;
        public final String referer;
        /** Referer fields in order; a key that repeats keeps its last value. */
        public final Map<String, String> fields;

        Hit(String path, String userAgent, String referer, Map<String, String> fields) {
            this.path = path;
            this.userAgent = userAgent;
            this.referer = referer;
            this.fields = fields;
        }
    }

    private final List<Hit> hits = new ArrayList<>();

    TrackingCollector(CloudServer cloud) {
        cloud.route("GET", PATH + "(/.*)?", this::collect);
    }

    public synchronized List<Hit> hits() {
        return new ArrayList<>(hits);
    }

    /** A hit without a Referer carries nothing and is refused with 400. */
    private synchronized CloudServer.Reply collect(CloudServer.Call call) {
        String referer = call.header("Referer");
        if (referer == null || referer.isEmpty()) {
            return CloudServer.Reply.text(400, "no payload");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : referer.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), CloudServer.Call.decode(pair.substring(eq + 1)));
            }
        }
        hits.add(new Hit(call.path, call.header("User-Agent"), referer, fields));
        return CloudServer.Reply.text(204, "");
    }
}
