/*
 * Stand-in for the vendor's cloud (lookup servers, tracking collector, be-status host and the
 * Fulong API): one small HTTP server on the loopback address that the tests and
 * the start command run. Each service keeps state from the requests it gets and answers from it.
 */
package com.galsario.stubs.cloud;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The loopback server and its route table. A service registers its endpoints with
 * {@link #route(String, String, Handler)}: method plus a regular expression over the path; the
 * first route that matches answers, an unmatched request gets 404.
 */
public final class CloudServer implements AutoCloseable {

    /** One endpoint's code: reads the call, answers with a reply. */
    public interface Handler {
        Reply handle(Call call) throws IOException;
    }

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final RegionLookup lookup;
    private final TrackingCollector tracking;
    private final BeStatusHost beStatus;
    private final FulongApi fulong;
    private final FileUploads uploads;
    private final FileDownloads downloads;
    private final UpdateOffers updates;
    private final SessionEvents events;
    private final LogUploads logUploads;

    private CloudServer(HttpServer server) throws IOException {
        this.server = server;
        server.createContext("/", this::dispatch);
        lookup = new RegionLookup(this);
        tracking = new TrackingCollector(this);
        beStatus = new BeStatusHost(this);
        fulong = new FulongApi(this);
        uploads = new FileUploads(this);
        downloads = new FileDownloads(this);
        updates = new UpdateOffers(this, fulong, downloads);
        events = new SessionEvents(this, fulong);
        logUploads = new LogUploads(this, fulong, uploads);
    }

    /** Starts a server with the lookup, tracking, be-status, Fulong API, upload and download services on a free port. */
    public static CloudServer start() throws IOException {
        CloudServer cloud = new CloudServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        cloud.server.start();
        return cloud;
    }

    /** The same services over HTTPS, with a self-signed certificate no client trusts at first. */
    public static CloudServer startHttps() throws Exception {
        return startHttps(0);
    }

    /** Over HTTPS on the given loopback port (0: a free one). */
    public static CloudServer startHttps(int port) throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SelfSignedTls.context()));
        CloudServer cloud = new CloudServer(https);
        cloud.server.start();
        return cloud;
    }

    /** "http://127.0.0.1:port", the base every service URL starts with. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        String scheme = server instanceof HttpsServer ? "https://" : "http://";
        return scheme + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public RegionLookup lookup() {
        return lookup;
    }

    public TrackingCollector tracking() {
        return tracking;
    }

    public BeStatusHost beStatus() {
        return beStatus;
    }

    public FulongApi fulong() {
        return fulong;
    }

    public FileUploads uploads() {
        return uploads;
    }

    public FileDownloads downloads() {
        return downloads;
    }

    /** The update checks (GET check_update) and the builds offered per product code. */
    public UpdateOffers updates() {
        return updates;
    }

    /** Session events (POST srs/event) by session log id. */
    public SessionEvents events() {
        return events;
    }

    /** Log upload sessions (POST/PUT upload_log); their files go to uploads(). */
    public LogUploads logUploads() {
        return logUploads;
    }

    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = Reply.text(404, "no route");
            String path = exchange.getRequestURI().getRawPath();
            for (Route route : routes) {
                Matcher m = route.path.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && m.matches()) {
                    reply = route.handler.handle(new Call(exchange, m));
                    break;
                }
            }
        } catch (RuntimeException e) {
            reply = Reply.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    /** One request as a handler sees it: path groups, query, form body and headers. */
    public static final class Call {
        public final String method;
        public final String path;
        /** Decoded query parameters. */
        public final Map<String, String> query;
        /** Decoded form parameters of a form-urlencoded body; empty otherwise. */
        public final Map<String, String> form;
        /** The body as text. */
        public final String body;
        private final HttpExchange exchange;
        private final Matcher match;

        Call(HttpExchange exchange, Matcher match) throws IOException {
            this.exchange = exchange;
            this.match = match;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = parse(exchange.getRequestURI().getRawQuery());
            body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parse(body) : Collections.emptyMap();
        }

        /** A capture group of the route's path expression, decoded; null when the group matched nothing. */
        public String group(int index) {
            return match.group(index) == null ? null : decode(match.group(index));
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        private static Map<String, String> parse(String encoded) {
            Map<String, String> map = new LinkedHashMap<>();
            if (encoded != null && !encoded.isEmpty()) {
                for (String pair : encoded.split("&")) {
                    int eq = pair.indexOf('=');
                    map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            return map;
        }

        /** Decodes one URL-encoded value. */
        public static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Status, content type and body of an answer. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Reply(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        private Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public Reply withHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public static Reply bytes(int status, byte[] body) {
            return new Reply(status, "application/octet-stream", body);
        }

        public static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(value));
        }

        public static Reply xml(int status, String xml) {
            return new Reply(status, "application/xml; charset=utf-8", xml);
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text);
        }
    }

    /** Builds the {"result", "msg", "data"} body the vendor's JSON APIs answer with. */
    public static Map<String, Object> envelope(int result, Object data, String... messages) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("result", result);
        body.put("msg", new ArrayList<>(List.of(messages)));
        body.put("data", data);
        return body;
    }
}
