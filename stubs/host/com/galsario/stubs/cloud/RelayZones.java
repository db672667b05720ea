/*
 * Stand-in for the vendor's relay zones: each zone's echo host (POST https://<ip>:<port>/echo,
 * the address the relay hands out for latency probes), on the loopback address with a
 * self-signed certificate.
 */
package com.galsario.stubs.cloud;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Zones added with {@link #addZone(String, long)}: each gets its own echo host answering after
 * the zone's latency, and counts the pings it got. {@link #zonal()} is the zone list the relay
 * hands out (zone, ip, port per zone).
 */
public final class RelayZones implements AutoCloseable {

    private final SSLContext ssl;
    private final Map<String, HttpsServer> hosts = new LinkedHashMap<>();
    private final Map<String, Integer> pings = new LinkedHashMap<>();

    public RelayZones() throws Exception {
        ssl = SelfSignedTls.context();
    }

    /** Starts the zone's echo host; each echo answers after latencyMillis. */
    public synchronized void addZone(String zone, long latencyMillis) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/echo", exchange -> {
            exchange.getRequestBody().readAllBytes();
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post) {
                synchronized (RelayZones.this) {
                    pings.merge(zone, 1, Integer::sum);
                }
                try {
                    Thread.sleep(latencyMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.sendResponseHeaders(post ? 200 : 405, -1);
            exchange.close();
        });
        server.start();
        hosts.put(zone, server);
    }

    /** The zone list as the relay hands it out. */
    public synchronized List<Map<String, Object>> zonal() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, HttpsServer> e : hosts.entrySet()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("zone", e.getKey());
            item.put("ip", e.getValue().getAddress().getAddress().getHostAddress());
            item.put("port", e.getValue().getAddress().getPort());
            list.add(item);
        }
        return list;
    }

    /** Echo requests each zone got. */
    public synchronized Map<String, Integer> pings() {
        return new LinkedHashMap<>(pings);
    }

    @Override
    public synchronized void close() {
        for (HttpsServer server : hosts.values()) {
            server.stop(0);
        }
    }
}
