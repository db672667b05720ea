/*
 * Stand-in for the vendor's lookup servers (GET /api/v1/lookup, /api/v1/region, /api/v1/regions),
 * part of the loopback CloudServer.
 */
package com.galsario.stubs.cloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the regions, the one it recommends to new accounts, and the region each account was
 * given. A region's servers point back at this CloudServer (or the base it was added with), so
 * the app's next calls (API, tracking, logs) come there too.
 */
public final class RegionLookup {

    /** Result code of a successful lookup answer. */
    public static final int OK = 20200;
    /** Result code when a region code or a request parameter is unknown or missing. */
    public static final int NOT_FOUND = 40404;

    private final CloudServer cloud;
    private final Map<String, Map<String, String>> regions = new LinkedHashMap<>();
    private final Map<String, String> accountRegions = new HashMap<>();
    private final List<Map<String, String>> requests = new ArrayList<>();
    private String recommended;

    RegionLookup(CloudServer cloud) {
        this.cloud = cloud;
        cloud.route("GET", "/api/v1/lookup", call -> lookup(call.query));
        cloud.route("GET", "/api/v1/region", call -> region(call.query));
        cloud.route("GET", "/api/v1/regions", call -> regions(call.query));
    }

    /** Adds (or renews) a region served by this CloudServer; the first one added is recommended. */
    public synchronized void addRegion(String code) {
        addRegion(code, cloud.url());
    }

    /** Adds (or renews) a region whose servers are at base (e.g. another CloudServer's url()). */
    public synchronized void addRegion(String code, String base) {
        Map<String, String> fqdn = new LinkedHashMap<>();
        fqdn.put("region_code", code);
        fqdn.put("api", base);
        fqdn.put("api_relay", base);
        fqdn.put("api_premium", base);
        fqdn.put("tracking_api", base + TrackingCollector.PATH);
        fqdn.put("tracking_cas", base + TrackingCollector.PATH);
        fqdn.put("log", base);
        regions.put(code.toUpperCase(Locale.US), fqdn);
        if (recommended == null) {
            recommended = code.toUpperCase(Locale.US);
        }
    }

    /** The region given to accounts that have none yet; it must have been added. */
    public synchronized void setRecommended(String code) {
        String key = code.toUpperCase(Locale.US);
        if (!regions.containsKey(key)) {
            throw new IllegalArgumentException("unknown region " + code);
        }
        recommended = key;
    }

    /** The query parameters of every request so far, oldest first. */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * An account (email) keeps the region it got first; a request without an email gets the
     * recommended region.
     */
    private synchronized CloudServer.Reply lookup(Map<String, String> query) {
        requests.add(query);
        if (!query.containsKey("dev_uuid") || !query.containsKey("version")) {
            return CloudServer.Reply.json(400, CloudServer.envelope(NOT_FOUND, null, "dev_uuid and version are required"));
        }
        if (recommended == null) {
            return CloudServer.Reply.json(200, CloudServer.envelope(NOT_FOUND, null, "no region"));
        }
        String email = query.get("email");
        String code = recommended;
        if (email != null) {
            code = accountRegions.computeIfAbsent(email.toLowerCase(Locale.US), k -> recommended);
        }
        return CloudServer.Reply.json(200, CloudServer.envelope(OK, regions.get(code)));
    }

    private synchronized CloudServer.Reply region(Map<String, String> query) {
        requests.add(query);
        String code = query.get("region_code");
        Map<String, String> fqdn = code == null ? null : regions.get(code.toUpperCase(Locale.US));
        if (fqdn == null) {
            return CloudServer.Reply.json(200, CloudServer.envelope(NOT_FOUND, null, "unknown region " + code));
        }
        return CloudServer.Reply.json(200, CloudServer.envelope(OK, fqdn));
    }

    private synchronized CloudServer.Reply regions(Map<String, String> query) {
        requests.add(query);
        return CloudServer.Reply.json(200, CloudServer.envelope(OK, new ArrayList<>(regions.values())));
    }
}
