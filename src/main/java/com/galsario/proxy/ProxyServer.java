package com.galsario.proxy;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small HTTP proxy: CONNECT tunnels and plain absolute-URI requests, each on its own thread.
 * With a username set, every request must carry matching Basic Proxy-Authorization or gets 407.
 * With an upstream httpProxy set, connections go through it instead of straight to the target.
 * TLS towards the clients is not offered.
 */
public class ProxyServer {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Proxy");

    private static final int MAX_HEAD = 64 * 1024;

    public static class Config {
        public final String host;
        public final int port;
        public boolean enableTls;
        public String username;
        public String password;
        /** Upstream proxy, or null to connect to targets directly. */
        public Proxy httpProxy;

        public Config(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    private volatile Config config;
    private ServerSocket serverSocket;
    private ExecutorService executor;

    public ProxyServer setConfig(Config config) {
        this.config = config;
        return this;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Binds and starts accepting; a failed bind is logged and leaves the port at -1.
     */
    public synchronized ProxyServer start() {
        if (serverSocket != null) {
            return this;
        }
        try {
            serverSocket = new ServerSocket(config.port, 50, InetAddress.getByName(config.host));
        } catch (IOException e) {
            LOG.error("Failed to bind proxy on {}:{} - {}", config.host, config.port, e.getMessage());
            serverSocket = null;
            return this;
        }
        executor = Executors.newCachedThreadPool();
        final ServerSocket server = serverSocket;
        executor.execute(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket client = server.accept();
                    executor.execute(() -> serve(client));
                } catch (IOException e) {
                    LOG.trace("accept ended - {}", e.getMessage());
                }
            }
        });
        LOG.debug("Proxy listening on {}:{}", config.host, serverSocket.getLocalPort());
        return this;
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public synchronized int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : -1;
    }

    private void serve(Socket client) {
        final Config cfg = config;
        Socket target = null;
        try {
            final InputStream in = client.getInputStream();
            final OutputStream out = client.getOutputStream();
            final String head = readHead(in);
            if (head == null) {
                return;
            }
            final String[] lines = head.split("\r\n");
            final String[] request = lines[0].split(" ");
            if (request.length < 3) {
                reply(out, "400 Bad Request");
                return;
            }
            if (cfg.username != null && !authorized(lines, cfg)) {
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
                        + "Proxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }

            if ("CONNECT".equalsIgnoreCase(request[0])) {
                target = openTunnel(request[1], cfg.httpProxy);
                reply(out, "200 Connection established");
            } else if (cfg.httpProxy != null) {
                target = connect((InetSocketAddress) cfg.httpProxy.address());
                target.getOutputStream().write(rewriteHead(lines, lines[0])
                        .getBytes(StandardCharsets.ISO_8859_1));
            } else {
                final URI uri = URI.create(request[1]);
                final int port = uri.getPort() != -1 ? uri.getPort() : 80;
                target = connect(new InetSocketAddress(uri.getHost(), port));
                final String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                final String query = uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "";
                target.getOutputStream().write(rewriteHead(lines, request[0] + " " + path + query + " " + request[2])
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
            final Socket upstream = target;
            executor.execute(() -> pipe(client, upstream));
            pipe(upstream, client);
        } catch (Exception e) {
            LOG.debug("Proxy connection failed - {}", e.getMessage());
            if (target == null) {
                try {
                    reply(client.getOutputStream(), "502 Bad Gateway");
                } catch (IOException ignored) {
                }
            }
        } finally {
            close(client);
            close(target);
        }
    }

    private static boolean authorized(String[] lines, Config cfg) {
        final String expected = "Basic " + Base64.encodeToString(
                (cfg.username + ":" + cfg.password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        for (String line : lines) {
            final int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Proxy-Authorization")) {
                return expected.equals(line.substring(colon + 1).trim());
            }
        }
        return false;
    }

    /**
     * The request head for the next hop: the given request line, the headers without this
     * proxy's own ones, and a close after the one exchange.
     */
    private static String rewriteHead(String[] lines, String requestLine) {
        final StringBuilder sb = new StringBuilder(requestLine).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            final String name = lines[i].split(":", 2)[0].trim();
            if (!name.equalsIgnoreCase("Proxy-Authorization") && !name.equalsIgnoreCase("Proxy-Connection")
                    && !name.equalsIgnoreCase("Connection")) {
                sb.append(lines[i]).append("\r\n");
            }
        }
        return sb.append("Connection: close\r\n\r\n").toString();
    }

    private static Socket openTunnel(String authority, Proxy upstream) throws IOException {
        final int colon = authority.lastIndexOf(':');
        final String host = authority.substring(0, colon);
        final int port = Integer.parseInt(authority.substring(colon + 1));
        if (upstream == null) {
            return connect(new InetSocketAddress(host, port));
        }
        final Socket socket = connect((InetSocketAddress) upstream.address());
        socket.getOutputStream().write(("CONNECT " + authority + " HTTP/1.1\r\nHost: " + authority + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        final String answer = readHead(socket.getInputStream());
        if (answer == null || !answer.split(" ", 3)[1].startsWith("2")) {
            close(socket);
            throw new IOException("upstream refused tunnel: " + answer);
        }
        return socket;
    }

    private static Socket connect(InetSocketAddress address) throws IOException {
        final Socket socket = new Socket();
        socket.connect(address, 10000);
        return socket;
    }

    /**
     * Reads up to the blank line that ends an HTTP head; null when the stream ends first.
     */
    private static String readHead(InputStream in) throws IOException {
        final ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4 && head.size() < MAX_HEAD) {
            final int b = in.read();
            if (b < 0) {
                return null;
            }
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        final String text = head.toString("ISO-8859-1");
        return text.substring(0, text.length() - 4);
    }

    private static void reply(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void pipe(Socket from, Socket to) {
        final byte[] buffer = new byte[8192];
        try {
            final InputStream in = from.getInputStream();
            final OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            LOG.trace("pipe ended - {}", e.getMessage());
        }
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
