/*
 * Stand-in for the vendor's status host that serves the be-status (system crisis) document, GET
 * be-status/<model>/<lang>/be-status.xml; part of the loopback CloudServer.
 */
package com.galsario.stubs.cloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the crisis notices posted for a device model (or "*" for every model) and serves the
 * latest one that applies as XML; 404 while none does. Each fetch is kept as "model/lang".
 *
 * <pre>
 * &lt;be-status&gt;
 *   &lt;info id="…" kind="…" severity="…" until="…" link="…"&gt;text&lt;/info&gt;
 * &lt;/be-status&gt;
 * </pre>
 */
public final class BeStatusHost {

    private final Map<String, String> notices = new HashMap<>();
    private final List<String> fetches = new ArrayList<>();
    private int nextId = 1;

    BeStatusHost(CloudServer cloud) {
        cloud.route("GET", "/be-status/([^/]+)/([^/]+)/be-status\\.xml", call -> fetch(call.group(1), call.group(2)));
    }

    /**
     * Posts a notice for one model ("*" = all); it replaces the model's earlier one.
     *
     * @return the notice id
     */
    public synchronized int post(String model, String kind, String severity, String until, String link, String text) {
        int id = nextId++;
        notices.put(model.toLowerCase(Locale.US), "<be-status>\n  <info id=\"" + id + "\" kind=\"" + escape(kind)
                + "\" severity=\"" + escape(severity) + "\" until=\"" + escape(until) + "\" link=\"" + escape(link)
                + "\">" + escape(text) + "</info>\n</be-status>\n");
        return id;
    }

    /** Ends the crisis for one model ("*" = the notice for all). */
    public synchronized void clear(String model) {
        notices.remove(model.toLowerCase(Locale.US));
    }

    public synchronized List<String> fetches() {
        return new ArrayList<>(fetches);
    }

    private synchronized CloudServer.Reply fetch(String model, String lang) {
        fetches.add(model + "/" + lang);
        String xml = notices.getOrDefault(model.toLowerCase(Locale.US), notices.get("*"));
        return xml == null ? CloudServer.Reply.text(404, "no crisis") : CloudServer.Reply.xml(200, xml);
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
