package com.galsario.proxy;

import android.util.Base64;

import com.galsario.utils.network.HttpProxyServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;

/**
 * The engine's loopback proxy: HttpProxyServer's CONNECT tunnel on the config's address. With a
 * username set, a client must send the matching Basic Proxy-Authorization; with an upstream
 * httpProxy set, each tunnel goes through it. TLS towards the clients is not offered.
 */
public class ProxyServer {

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
    private HttpProxyServer server;

    /** Opens the tunnels' sockets, through the upstream proxy the config names when a tunnel starts. */
    private final SocketFactory tunnelSockets = new SocketFactory() {
        @Override
        public Socket createSocket() {
            final Proxy upstream = config.httpProxy;
            return upstream != null ? new UpstreamSocket((InetSocketAddress) upstream.address()) : new Socket();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return connected(new InetSocketAddress(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return connected(new InetSocketAddress(host, port));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return connected(new InetSocketAddress(host, port));
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
            return connected(new InetSocketAddress(host, port));
        }

        private Socket connected(InetSocketAddress target) throws IOException {
            final Socket socket = createSocket();
            socket.connect(target);
            return socket;
        }
    };

    public ProxyServer setConfig(Config config) {
        this.config = config;
        return this;
    }

    public Config getConfig() {
        return config;
    }

    /** Binds and starts accepting; a failed bind is logged and leaves the port at -1. */
    public synchronized ProxyServer start() {
        if (server == null) {
            String authorization = null;
            if (config.username != null) {
                authorization = "Basic " + Base64.encodeToString(
                        (config.username + ":" + config.password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            }
            server = new HttpProxyServer()
                    .setSocketFactory(tunnelSockets)
                    .setProxyAuthorization(authorization)
                    .start(config.host, config.port);
        }
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public synchronized int getPort() {
        return server != null ? server.getLocalPort() : -1;
    }

    /**
     * A socket whose connect reaches the target through an HTTP proxy's CONNECT tunnel; one the
     * proxy refuses is closed and no longer counts as connected.
     */
    private static final class UpstreamSocket extends Socket {
        private final InetSocketAddress proxy;
        private volatile boolean refused;

        UpstreamSocket(InetSocketAddress proxy) {
            this.proxy = proxy;
        }

        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            final InetSocketAddress target = (InetSocketAddress) endpoint;
            final String authority = target.getHostString() + ":" + target.getPort();
            super.connect(proxy, timeout);
            try {
                getOutputStream().write(("CONNECT " + authority + " HTTP/1.1\r\nHost: " + authority + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                // The answer's head, read a byte at a time so nothing of the tunnel is taken from it.
                final InputStream in = getInputStream();
                final StringBuilder head = new StringBuilder();
                while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
                    final int b = in.read();
                    if (b < 0) {
                        throw new IOException("upstream closed before answering CONNECT " + authority);
                    }
                    head.append((char) b);
                }
                final String[] status = head.toString().split(" ", 3);
                if (status.length < 2 || !status[1].startsWith("2")) {
                    throw new IOException("upstream refused CONNECT " + authority + ": " + head.toString().trim());
                }
            } catch (IOException e) {
                refused = true;
                close();
                throw e;
            }
        }

        @Override
        public boolean isConnected() {
            return !refused && super.isConnected();
        }
    }
}
